/*
 * A checked exception that rejects a location arriving too soon after the stored one.
 */
package nl.valratia.android.lib.gps;

public class OldLocationException extends Exception {

	private static final long serialVersionUID = 3096904268999543959L;

}
