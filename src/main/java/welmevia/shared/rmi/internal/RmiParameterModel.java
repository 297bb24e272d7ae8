/*
 * Base for how one method argument, at a fixed position, crosses the wire. On the client, a
 * subclass either contributes named request parameters or changes the outgoing request. On the
 * server, it rebuilds the argument value, and cleanupServerParameterValue, empty by default, lets
 * a subclass release that value after the call.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.DeserializeException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public abstract class RmiParameterModel implements Serializable {
  private final int pos;

  protected RmiParameterModel(int pos) {
    this.pos = pos;
  }

  public int getPosition() {
    return pos;
  }

  public abstract void clientToRequestParameter(Object[] args, Map<String, String> parameterMap);

  public abstract void clientAugmentRequest(Object[] args, HttpMethodRequest request) throws IOException;

  public abstract Object serverGetMethodParameterValue(RmiRequest request, RmiResponse response) throws IOException, DeserializeException;

  public void cleanupServerParameterValue(Object value) {
  }
}
