/*
 * Serializable so RmiInterfaceModel can rebuild its methods after deserialization.
 */
package welmevia.shared.rmi.internal;

import java.io.Serializable;

public interface RmiMethodModelFactory extends Serializable {
  public Iterable<RmiMethodModel> buildMethodModelsFor(Class rmiInterface);
}
