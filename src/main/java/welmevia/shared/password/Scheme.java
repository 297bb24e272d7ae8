/*
 * Contract every password scheme follows: recognise, create and check tokens.
 */
package welmevia.shared.password;

public interface Scheme {

    boolean matches(String token);

    String encode(String plaintextPassword);

    boolean verify(String plaintextPassword, String token);

}
