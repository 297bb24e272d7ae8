/*
 * Writes a value of type T into an instance of type I.
 */
package welmevia.shared.reflect;

public interface Setter<I, T>
{
   void setProperty(I instance, T arg);
}
