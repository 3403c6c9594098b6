package com.ellelia.api;

import com.ellelia.api.internal.DefaultComParasoftFacade;
import com.ellelia.api.internal.IComParasoftFacade;

/**
 * Entry point of the extension API. Calls go to the default facade, so messages reach standard
 * output and the context is the default scripting context.
 */
public final class Application {

	private static final IComParasoftFacade FACADE = new DefaultComParasoftFacade();

	private Application() {
	}

	public static void showMessage(String message) {
		FACADE.showMessage(message);
	}

	public static ScriptingContext getContext() {
		return FACADE.getContext();
	}
}
