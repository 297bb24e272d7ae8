/*
 * Callback given a namespace, value type, factory source and hint at registration.
 */
package welmevia.shared.di;

import welmevia.shared.util.FactorySource;

public interface DiRegistrationListener<T, H> {

    public void onDiRegistration(String namespace, Class<T> valueType, FactorySource<T> factory, H hint);
}
