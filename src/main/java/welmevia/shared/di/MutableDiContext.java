/*
 * Context subclass that adds only constructors, each delegating to the full form, with a null
 * subname when none is given.
 */
package welmevia.shared.di;

public class MutableDiContext extends DiContext {

  public MutableDiContext(Class definedIn) {
    this(definedIn, (String) null);
  }

  public MutableDiContext(Class definedIn, DiContext... dependsOnArr) {
    this(definedIn, null, dependsOnArr);
  }

  public MutableDiContext(Class definedIn, String subname, DiContext... dependsOnArr) {
    super(definedIn, subname, dependsOnArr);
  }
}
