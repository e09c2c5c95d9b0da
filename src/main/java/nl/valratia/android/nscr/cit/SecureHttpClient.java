package nl.valratia.android.nscr.cit;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The http client of the REST calls. It keeps the default https scheme, so the context (which may
 * be null) is not needed.
 */
public class SecureHttpClient extends DefaultHttpClient {

	public SecureHttpClient(Context context) {
		// Only the default setup of DefaultHttpClient; the context is never used.
		super();
	}
}
