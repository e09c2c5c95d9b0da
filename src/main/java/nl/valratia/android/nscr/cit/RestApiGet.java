/*
 * Performs one authenticated HTTP GET against an endpoint under a base address and returns the
 * response body as a string. The constructor joins the base, which the tbo.server system property
 * can override, with one of the endpoint names. doInBackground builds an Authorization header from
 * the first parameter array: indexes 0 to 2 are username, password and phone key, and an optional
 * fourth is sent as extra. A non-JSON body is replaced by a small JSON error object, and a network
 * failure leaves an empty string; subclasses handle the result in onPostExecute.
 */
package nl.valratia.android.nscr.cit;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiGet extends AsyncTask<CharSequence[], Integer, String> {

	private String url;
	private Context context;
	public final static String REGISTER = "put_phonekey.json";
	public final static String GETFIELDWORK = "get_fieldworks.json";
	public final static String GETRESPONDENT = "get_respondent.json";
	public final static String GETACTIVITY = "get_activities.json";

	public RestApiGet(String url, Context context) {
		// The endpoint is appended directly, so any overriding base must end with a slash.
		this.url = System.getProperty("tbo.server", "https://api.example/tbo/apis/") + url;
		this.context = context;
	}

	@Override
	protected String doInBackground(CharSequence[]... param) {
		String line = "";
		try {

			// Set up http client with connection and read timeouts
			DefaultHttpClient httpClient = new SecureHttpClient(context);
			HttpParams httpParameters = new BasicHttpParams();
			// The same 5000 ms limit applies to connecting and to waiting for data.
			int timeout = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);

			httpClient.setParams(httpParameters);

			HttpGet httpGet = new HttpGet(url);

			StringBuffer header = new StringBuffer();
			// Only the first array of the varargs is used. The apikey comes from
			// RegisterActivity's static field, which isRegisterd fills.
			header.append("TBOREST username=" + param[0][0].toString() + "&password=" + param[0][1].toString() + "&apikey="
					+ RegisterActivity.getapikey() + "&phonekey=" + param[0][2].toString());
			if (param[0].length == 4) {
				header.append("&extra=" + param[0][3].toString());
			}

			httpGet.addHeader("Authorization", header.toString());

			HttpResponse httpResponse = httpClient.execute(httpGet);
			line = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			try {
				// Parsed only to check that the body is JSON; the object is discarded.
				new JSONObject(line);
			} catch (JSONException e) {
				// no json returned: build an error response from the http status
				StatusLine httpstatus = httpResponse.getStatusLine();
				JSONObject errorObject = new JSONObject();
				JSONObject meta = new JSONObject();
				try {
					// A 401 with an HTML body, for example, becomes meta error "Unauthorized" with
					// status "error", which checkloginresult maps to the phone key message.
					meta.put("error", httpstatus.getReasonPhrase());
					meta.put("status", "error");
					errorObject.putOpt("meta", meta);
					line = errorObject.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (UnknownHostException e) {

		} catch (UnsupportedEncodingException e) {

		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}
		// On any caught network exception, line is still the empty string, since every exception
		// that can be thrown happens before the body is assigned.
		return line;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}
}
