/*
 * Turns an interface's @RmiMethod methods into RmiMethodModel descriptions that RmiInterfaceModel
 * then indexes by Method. build wraps the interface in an RmiInterfaceModel, whose constructor
 * calls back into buildMethodModelsFor on this builder. For each annotated method, the annotation
 * value is parsed into an HttpRequestTemplate. Parameter, result and exception models are then
 * resolved against that template and the shared RmiContext. Methods without @RmiMethod are
 * skipped. An unannotated parameter, a parameter name the template lacks, or a thrown type with no
 * handler aborts the whole build with IllegalArgumentException.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.template.HttpRequestTemplate;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.io.stream.InputStreamFile;
import welmevia.shared.io.stream.OutputStreamFile;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.rmi.RmiParam;
import welmevia.shared.rmi.RmiResponseObject;
import welmevia.shared.rmi.RmiSecure;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Serializable because RmiInterfaceModel keeps this builder as its factory and calls it again
 * after deserialization to rebuild its method map.
 */
public class RmiAnnotatedBuilder implements Serializable, RmiMethodModelFactory {
  private final RmiContext context;

  public RmiAnnotatedBuilder(RmiContext context) {
    this.context = context;
  }

  /**
   * The returned model builds its method map in its constructor, so annotation errors surface here
   * rather than at first use.
   */
  public <T> RmiInterfaceModel<T> build(Class<T> rmiInterface) {
    return new RmiInterfaceModel<T>(this, rmiInterface);
  }

  @Override
  public Iterable<RmiMethodModel> buildMethodModelsFor(Class rmiInterface) {
    // @RmiSecure on the interface makes every @RmiMethod method secure; otherwise each method opts
    // in with its own @RmiSecure.
    boolean isSecureClass = rmiInterface.isAnnotationPresent(RmiSecure.class);
    List<RmiMethodModel> methodModels = new LinkedList<RmiMethodModel>();

    // getMethods yields public methods, including inherited ones, in no guaranteed order, so the
    // model list follows reflection order.
    for (Method method : rmiInterface.getMethods()) {
      RmiMethod methodAnn = method.getAnnotation(RmiMethod.class);
      if (methodAnn != null) {
        boolean isSecureMethod = isSecureClass || method.isAnnotationPresent(RmiSecure.class);
        String templateStr = methodAnn.value();
        HttpRequestTemplate template = new HttpRequestTemplate(templateStr);

        // Secure methods get the extra _ua query parameter defined on their template; non-secure
        // methods keep the template exactly as parsed.
        if (isSecureMethod) {
          template.defineQueryParameter("_ua");
        }

        List<RmiParameterModel> parameters = resolveParameters(method, template);
        RmiResultModel resultModel = resolveResultModel(method);
        List<RmiExceptionModel> exceptions = resolveExceptions(method);

        RmiMethodModel methodModel = new RmiMethodModel(template, method, parameters, resultModel, exceptions, isSecureMethod);
        methodModels.add(methodModel);
      }
    }

    return methodModels;
  }

  private List<RmiParameterModel> resolveParameters(Method method, HttpRequestTemplate template) {
    Set<String> paramsAvailable = template.getOutputParameterNames();
    List<RmiParameterModel> params = new ArrayList<RmiParameterModel>(method.getParameterTypes().length);

    for (Parameter parameter : Parameter.getParameters(method)) {
      RmiParam paramNameAnn = parameter.getAnnotation(RmiParam.class);
      if (paramNameAnn != null) {
        String requestParamName = paramNameAnn.value();

        if (!paramsAvailable.contains(requestParamName)) {
          throw new IllegalArgumentException("Template does not have parameter of name:" + requestParamName);
        } else {
          RmiParameterModel param = new RmiRequestParamSerializedParameterModel(context, method, parameter.position, requestParamName);
          params.add(param);
        }
      } else if (parameter.isAnnotationPresent(RmiMessage.class)) {
        RmiParameterModel param;
        if (InputStreamMessage.class.equals(parameter.getType())) {
          param = new RmiRequestMessageStreamParameterModel(context, method, parameter.position);
        } else if (InputStreamFile.class.equals(parameter.getType())) {
          param = new RmiRequestInputStreamFileParameterModel(context, method, parameter.position);
        } else if (OutputStreamMessage.class.equals(parameter.getType())) {
          param = new RmiResponseMessageStreamParameterModel(context, method, parameter.position);
        } else if (OutputStreamFile.class.equals(parameter.getType())) {
          param = new RmiResponseOutputStreamFileParameterModel(context, method, parameter.position);
        } else {
          param = new RmiRequestMessageSerializedParameterModel(context, method, parameter.position);
        }
        params.add(param);
      } else {
        throw new IllegalArgumentException("Parameter not annotated, " + parameter);
      }
    }
    return params;
  }

  /**
   * Shared static matcher that recognizes void-returning methods.
   */
  private static final MethodFinder METHOD_RETURN_VOID_TEST = new MethodFinder().whereReturnVoid();

  private RmiResultModel resolveResultModel(Method method) {
    Class returnType = method.getReturnType();

    if (METHOD_RETURN_VOID_TEST.matches(method)) {
      return new RmiVoidResultModel(returnType);
    } else if (returnType.isAnnotationPresent(RmiResponseObject.class)) {
      return new RmiResponseObjectResultModel(context, returnType);
    } else {
      return new RmiSerializedResultModel(context, method);
    }
  }

  private List<RmiExceptionModel> resolveExceptions(Method method) {
    Class[] exceptionTypes = method.getExceptionTypes();
    List<RmiExceptionModel> exceptionModels = new ArrayList<RmiExceptionModel>(exceptionTypes.length);

    for (Class type : exceptionTypes) {
      RmiExceptionModel model = context.getExceptionHandler(type);
      if (model != null) {
        exceptionModels.add(model);
      } else {
        if (!type.isAnnotationPresent(RmiResponseObject.class)) {
          throw new IllegalArgumentException(String.format("RMI Method %s Thrown Exception <%s> must be annotated with @%s or add to context as custom model",
                  ReflectUtil.toString(method),
                  type.getSimpleName(),
                  RmiResponseObject.class.getSimpleName()
          ));
        } else {
          exceptionModels.add(new RmiResponseObjectExceptionModel(context, type));
        }
      }
    }
    return exceptionModels;
  }
}
