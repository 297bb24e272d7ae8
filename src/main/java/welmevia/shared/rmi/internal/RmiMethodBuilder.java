/*
 * Fluent holder for one method's request template and result model: every method returns the same
 * builder so calls can be chained. The String overload of setTemplate parses the text into an
 * HttpRequestTemplate and delegates to the other overload.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.template.HttpRequestTemplate;

import java.lang.reflect.Method;

public class RmiMethodBuilder {
  private final Method method;
  private HttpRequestTemplate template;
  private RmiResultModel resultModel;

  public RmiMethodBuilder(Method method) {
    this.method = method;
  }

  public RmiMethodBuilder setTemplate(HttpRequestTemplate template) {
    this.template = template;
    return this;
  }

  public RmiMethodBuilder setTemplate(String template) {
    setTemplate(new HttpRequestTemplate(template));
    return this;
  }

  public RmiMethodBuilder setResultModel(RmiResultModel model) {
    this.resultModel = model;
    return this;
  }

  public RmiMethodBuilder addRequestNamedParameter(String requestName) {

    return this;
  }

  public RmiMethodBuilder addRequestMessageParameter() {
    return this;
  }

  public RmiMethodBuilder addResponseMessageParameter() {
    return this;
  }
}
