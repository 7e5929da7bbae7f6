package org.freehep.application.studio;

/**
 * Stand-in for the host's plug-in base class (the host program is served by no registry).
 * Studio.main creates each plug-in, hands it the application and calls init().
 */
public abstract class Plugin {
	Studio application;

	protected abstract void init() throws Throwable;

	public Studio getApplication() {
		return application;
	}
}
