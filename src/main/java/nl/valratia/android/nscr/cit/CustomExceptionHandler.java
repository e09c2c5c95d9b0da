package nl.valratia.android.nscr.cit;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before, so a
 * crash is reported as before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previous;

	/**
	 * The previous handler is read once, here, so it must already be installed when this is made.
	 */
	public CustomExceptionHandler() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		// Every activity installs a new handler: hand on to the first one, not to a chain.
		if (previous instanceof CustomExceptionHandler) {
			previous = ((CustomExceptionHandler) previous).previous;
		}
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("tbo", "uncaught exception", ex);
		// Null when no default handler was set; then the exception is only logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
