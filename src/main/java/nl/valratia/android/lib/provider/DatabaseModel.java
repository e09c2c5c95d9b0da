/*
 * Column names shared by the provider tables: local _id, server id, sync flag and insert times.
 */
package nl.valratia.android.lib.provider;

public class DatabaseModel {
	public static final String TABLE_ROW_ID = "_id";
	public static final String SERVER_ROW_ID = "id";
	public static final String SYNC = "sync";
	public static final String INSERT = "insert_timestamp";
	public static final String INSERT_DATE_LONG = "insert_date_long";
}
