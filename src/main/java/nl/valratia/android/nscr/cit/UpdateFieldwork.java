/*
 * Fetches the list of fieldwork records from the server and merges it into the local fieldwork
 * table. run performs the whole sequence: a GET with a credentials header, then an insert or
 * update for each record keyed by id. Network failures yield an empty body, which fails JSON
 * parsing. In that case the merge is skipped, but the day check at the end still runs.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.IOException;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFieldwork implements Runnable {

	Context context;

	public UpdateFieldwork(Context c){
		context=c;
	}

	public void run(){
		Updatedatabase(getFieldwork());
	}

	public String getFieldwork (){

		String line="";
		DefaultHttpClient httpClient = new SecureHttpClient(context);
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect and the read timeouts are 5 seconds.
		int timeoutConnection = 5000 ;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpClient.setParams(httpParameters);
	    // The base address can be replaced through the tbo.server system property.
	    HttpGet httpGet = new HttpGet(System.getProperty("tbo.server", "https://fieldwork-api.example/tbo/apis/") + RestApiGet.GETFIELDWORK);
	    CharSequence[] credentials = RegisterActivity.getCredentials();
	    // The header carries username, password, api key and phone key as query-style pairs;
	    // credentials must hold at least three entries.
	    httpGet.addHeader("Authorization", "TBOREST " + "username="+credentials[0].toString() 
	    		+ "&password=" + credentials[1].toString() 
	    		+ "&apikey="+RegisterActivity.getapikey()
	    		+"&phonekey="+credentials[2].toString());

	    try {
	    	HttpResponse httpResponse = httpClient.execute(httpGet);
	    	// The body is returned whatever the status code; errors leave line empty.
	    	line = EntityUtils.toString(httpResponse.getEntity(),"UTF-8") ;

	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
	    return line;
	}
	
	public String Updatedatabase (String jsonstring)
	{
		try {
			JSONObject jObject;
			jObject = new JSONObject(jsonstring);
			JSONObject data = jObject.getJSONObject("data");
			JSONArray fieldworks = data.getJSONArray("fieldworks");
	
			for (int i=0; i<fieldworks.length();i++) {
				JSONObject fieldwork = fieldworks.getJSONObject(i);
	
				ContentValues newFieldworkValues = CitFieldWork.getContentValues(fieldwork);
				
				// The id taken from the server record decides whether a local row exists.
				String where = "id=" + newFieldworkValues.getAsString("id");
				Cursor c = context.getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(),
						where, null, null);
				if (c.moveToFirst()) {
					// Existing rows keep their local state column; only new rows take state from
					// the server values.
					newFieldworkValues.remove("state");
					context.getContentResolver().update(CitFieldWork.CONTENT_URI, newFieldworkValues, where, null);
				} else {
					context.getContentResolver().insert(CitFieldWork.CONTENT_URI, newFieldworkValues);
				}
				c.close();
			}
			
		} catch (JSONException e) {
		}
		
		// Runs whether or not the merge succeeded.
		if (!Settings.isCurrentDay(context))
			Settings.checkfieldwork(context.getApplicationContext());
		
		return jsonstring;
	}

}
