/*
 * Describes one RMI method: its request template, parameter models, result model, declared
 * exception models and secure flag. The constructor derives two lookup structures. The first is a
 * client handler list ordered as response-mapped parameter, then result, then exceptions. The
 * second is a map from exception type to server handler, searched up the superclass chain. It also
 * requires that at most one parameter maps the response message, and that such a method returns
 * void.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.template.HttpRequestTemplate;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.FatalException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RmiMethodModel implements Serializable {
  private final HttpRequestTemplate template;
  private final Method method;
  private final List<RmiParameterModel> parameterModelList;
  private final RmiResultModel resultModel;
  private final List<RmiExceptionModel> exceptionModelList;
  private final boolean secure;
  private final Map<Class, RmiServerResponseHandler> serverExceptionHandlerMap = new HashMap<Class, RmiServerResponseHandler>(5);
  private final List<RmiClientResponseHandler> clientResponseHandlerList = new LinkedList<RmiClientResponseHandler>();

  public RmiMethodModel(
          HttpRequestTemplate template,
          Method method,
          List<RmiParameterModel> parameters,
          RmiResultModel resultModel,
          List<RmiExceptionModel> exceptionModels,
          boolean secure) {

    this.template = template;
    this.method = method;
    // Parameters and exceptions are copied into new lists, so later changes to the caller's lists
    // do not alter this model.
    this.parameterModelList = new ArrayList<RmiParameterModel>(parameters);
    this.resultModel = resultModel;
    this.exceptionModelList = new ArrayList<RmiExceptionModel>(exceptionModels);
    this.secure = secure;

    boolean foundResponeHandler = false;

    // A parameter maps the response when its model is also a client response handler; it is wired
    // into the void result model and listed before it. Example: a void method with such a
    // parameter at position 2 gets handlers [param #2, void result, exceptions...]. A second such
    // parameter, or a non-void return, throws FatalException.
    for (RmiParameterModel param : parameters) {
      if (param instanceof RmiClientResponseHandler) {
        if (foundResponeHandler) {
          throw new FatalException(String.format("Found more than one parameter mapped to Response, #%d in %s",
                  param.getPosition(), this));
        }

        RmiClientResponseHandler clientHandler = (RmiClientResponseHandler) param;
        foundResponeHandler = true;
        if (!(resultModel instanceof RmiVoidResultModel)) {
          throw new FatalException("Cannot both map the Response Message and return a value from a method, " + this);
        }
        RmiVoidResultModel voidResultModel = (RmiVoidResultModel) resultModel;
        voidResultModel.setResponseMessageHandler(clientHandler);
        clientResponseHandlerList.add(clientHandler);
      }
    }
    // The result model always sits after any response-mapped parameter and before every exception
    // model.
    clientResponseHandlerList.add(resultModel);

    for (RmiExceptionModel model : exceptionModels) {
      clientResponseHandlerList.add(model);
      // Two exception models for the same type leave only the later one in the server map, though
      // both stay in the client list.
      serverExceptionHandlerMap.put(model.getHandledType(), model);
    }
  }

  @Override
  public String toString() {
    return String.format("%s -> %s", ReflectUtil.toString(method), template);
  }

  public String printDefintion() {
    StringBuilder builder = new StringBuilder();
    builder
            .append("  ").append(template)
            .append(" -> ").append(ReflectUtil.toString(method))
            .append("\n");

    for (RmiParameterModel parameterModel : parameterModelList) {
      builder
              .append("    ").append(parameterModel)
              .append("\n");
    }
    builder
            .append("    RETURNS ").append(resultModel)
            .append("\n");

    for (RmiExceptionModel exceptionModel : exceptionModelList) {
      builder
              .append("    THROWS ").append(exceptionModel)
              .append("\n");
    }

    return builder.toString();
  }

  public Method getMethod() {
    return method;
  }

  public HttpRequestTemplate getTemplate() {
    return template;
  }

  public List<RmiParameterModel> getParameters() {
    return Collections.unmodifiableList(parameterModelList);
  }

  public RmiResultModel getResult() {
    return resultModel;
  }

  public List<RmiExceptionModel> getExceptions() {
    return Collections.unmodifiableList(exceptionModelList);
  }

  public boolean isSecure() {
    return secure;
  }

  /**
   * Walks from the given type up through its superclasses, so a handler for a base exception also
   * serves subclasses, and the nearest registered type wins. Example: with a handler for
   * IOException, a FileNotFoundException matches after one step. Interfaces are not searched. Null
   * is returned when nothing matches, including for a null argument.
   */
  public RmiServerResponseHandler getServerExceptionHandler(Class forType) {
    Class searchType = forType;
    while (searchType != null) {
      RmiServerResponseHandler handler = serverExceptionHandlerMap.get(searchType);
      if (handler != null) {
        return handler;
      }
      searchType = searchType.getSuperclass();
    }
    return null;
  }

  public Iterable<RmiClientResponseHandler> getClientResponseHandlers() {
    return clientResponseHandlerList;
  }
}
