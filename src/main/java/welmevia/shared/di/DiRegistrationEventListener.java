/*
 * Callback notified with a namespace, a type and a session at registration.
 */
package welmevia.shared.di;

public interface DiRegistrationEventListener {

    public void onDiRegistration(String namespace, Class type, DiSession session);
}
