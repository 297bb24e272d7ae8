/*
 * Holds the per-method models of one RMI interface, keyed by reflected Method in the order the
 * factory produced them. The constructor builds the map eagerly from the factory. The map is
 * transient, so only the factory and the interface class are serialized, and readObject rebuilds
 * the map by asking the same factory again.
 */
package welmevia.shared.rmi.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RmiInterfaceModel<T> implements Serializable {
  private final RmiMethodModelFactory factory;
  private final Class<T> interfaceType;
  private transient Map<Method, RmiMethodModel> methodMap;

  public RmiInterfaceModel(RmiMethodModelFactory factory, Class<T> interfaceType) {
    this.factory = factory;
    this.interfaceType = interfaceType;
    this.methodMap = buildMethodMap(factory, interfaceType);
  }

  private static Map<Method, RmiMethodModel> buildMethodMap(RmiMethodModelFactory factory, Class interfaceType) {
    // LinkedHashMap keeps the factory's order, which getMethods and printDefinition follow; a
    // later model for the same Method replaces an earlier one.
    Map<Method, RmiMethodModel> methodMap = new LinkedHashMap<Method, RmiMethodModel>();
    for (RmiMethodModel methodModel : factory.buildMethodModelsFor(interfaceType)) {
      methodMap.put(methodModel.getMethod(), methodModel);
    }
    return methodMap;
  }

  public Class<T> getInterfaceType() {
    return interfaceType;
  }

  /**
   * Live view of the map's values, not a copy.
   */
  public Collection<RmiMethodModel> getMethods() {
    return methodMap.values();
  }

  /**
   * Returns null for any method the factory produced no model for.
   */
  public RmiMethodModel getMethod(Method method) {
    return methodMap.get(method);
  }

  public String printDefinition() {
    StringBuilder builder = new StringBuilder();
    builder.append(String.format("%s:%n", interfaceType.getSimpleName()));
    for (RmiMethodModel methodModel : getMethods()) {
      builder.append(methodModel.printDefintion());
    }

    return builder.toString();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
    in.defaultReadObject();
    //methodMap is transient, rebuild it from the factory
    methodMap = buildMethodMap(factory, interfaceType);
  }
}
