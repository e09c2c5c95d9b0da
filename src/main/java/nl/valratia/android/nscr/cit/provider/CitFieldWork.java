/*
 * Binds the library's FieldWork provider to this app's fieldwork content uri by overriding
 * getContentUri.
 */
package nl.valratia.android.nscr.cit.provider;

import android.net.Uri;

import nl.valratia.android.lib.provider.FieldWork;

public class CitFieldWork extends FieldWork{
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.valratia.android.cit.fieldwork");
	
	private static final String AUTHORITY = "nl.valratia.android.cit.fieldwork";
	
	@Override
	public Uri getContentUri(){
		return CONTENT_URI;
	}
	
}
