package welmevia.shared.di;

/**
 * Every callback is empty, so subclasses override only the events they need.
 */
public class AbstractDiEventListener implements DiEventListener {

	@Override
	public void onRegistrationSelf() {

	}

	@Override
	public void onRegistration(DiSession session) throws DiTransientException {

	}

	@Override
	public void onStartup(DiSession session) throws DiTransientException {

	}

	@Override
	public void onShutdown(DiSession session) throws DiTransientException {

	}
}
