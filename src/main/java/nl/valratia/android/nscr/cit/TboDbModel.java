/*
 * SQLite helper for tbo.db that defines the table and column names shared with the providers and
 * activities. On first open it creates every table of the current schema, and on upgrade it adds
 * later tables and the parent index one version step at a time. getInstance hands out one lazily
 * created helper. onCreate builds version 4 directly, while onUpgrade runs only the steps between
 * the old and the new version. A schema change therefore needs a raised DB_VERSION, a new step in
 * onUpgrade and the same statement in onCreate.
 */
package nl.valratia.android.nscr.cit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.valratia.android.lib.provider.FieldWork;
import nl.valratia.android.lib.provider.GPS;
import nl.valratia.android.nscr.cit.provider.Observation;

public class TboDbModel extends SQLiteOpenHelper {
	// The index (key) column name for use in where clauses.
	public static final String	TABLE_ROW_ID				= "_id";

	/* Tables */
	public static final String	ACTIVITY					= "activities";
	/**
	 * A plain integer column named id, separate from the _id row key.
	 */
	public static final String	ACT_ID						= "id";
	public static final String	ACT_NAME					= "name";
	public static final String	ACT_DESCRIPTION				= "description";
	/**
	 * Written as 1 for common activities and 0 for personal ones by TboActivity.saveactivity.
	 */
	public static final String	ACT_STANDARD				= "standard";
	public static final String	ACT_SINGULAR				= "singular";
	/**
	 * TboActivity finds children by comparing this column with a top-level row's _id value.
	 */
	public static final String	ACT_PARENT					= "parent_id";
	public static final String	ACT_RESPONDENT				= "respondent_id";
	public static final String	ACT_SKIPWITHWHOM			= "skipwithwhom";
	public static final String	ACT_MODIFYENDTIME			= "modifyendtime";
	public static final String	ACT_SYNC					= "sync";

	public static final String	NOTIFICATION				= "notifications";
	public static final String	NT_FIELDWORK				= "fieldwork_id";
	public static final String	NT_LABEL					= "label";
	public static final String	NT_INSERT					= "insert_timestamp";
	public static final String	NT_SYNC						= "sync";

	public static final String	DAY_QUESTIONS				= "day_questions";
	public static final String	DQ_FIELDWORK				= "fieldwork_id";
	public static final String	DQ_1						= "question_1";
	public static final String	DQ_2						= "question_2";
	public static final String	DQ_3						= "question_3";
	public static final String	DQ_4						= "question_4";
	public static final String	DQ_5						= "question_5";
	public static final String	DQ_6						= "question_6";
	public static final String	DQ_7						= "question_7";
	public static final String	DQ_SYNC						= "sync";

	public static final String	SOCIALMEDIA_QUESTIONS		= "socialmedia_questions";
	public static final String	SMQ_FIELDWORK				= "fieldwork_id";
	public static final String	SMQ_INSERT					= "insert_timestamp";
	/**
	 * The five answer columns hold spinner positions from SocialmediaQuestionsActivity, in SMQ_1
	 * to SMQ_5 order.
	 */
	public static final String	SMQ_1						= "answer_tweets_read";
	public static final String	SMQ_2						= "answer_tweets_sent";
	public static final String	SMQ_3						= "answer_socialmedia_used";
	public static final String	SMQ_4						= "answer_sms_sent";
	public static final String	SMQ_5						= "answer_sms_web_sent";
	public static final String	SMQ_SYNC					= "sync";

	public static final String	EXPERIENCE					= "experience";
	public static final String	EXP_FIELDWORK				= "fieldwork_id";
	public static final String	EXP_INSERT					= "insert_timestamp";
	public static final String	EXP_ORIENTATION				= "orientation";
	public static final String	EXP_ANSWER_HAPPY			= "answer_happy";
	public static final String	EXP_ANSWER_RELAXED			= "answer_relaxed";
	public static final String	EXP_ANSWER_AWAKE			= "answer_awake";
	public static final String	EXP_SYNC					= "sync";

	// overview values used to keep track of updates inserts / deletes
	public static final int		OV_ACTION_INSERT			= 1;
	public static final int		OV_ACTION_DELETE			= 2;

	private static final String	DB_NAME						= "tbo.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade for databases that already exist.
	 */
	private static final int	DB_VERSION					= 4;

	private static TboDbModel	instance;

	/**
	 * The constructor is public, so constructing a helper directly gives one that is separate from
	 * the shared instance.
	 */
	public TboDbModel(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that two threads calling it at once cannot each create a helper.
	 */
	public static synchronized TboDbModel getInstance(Context context) {
		if (instance == null) {
			instance = new TboDbModel(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The fieldwork, observation and GPS tables take their CREATE statements from their
			// own classes.
			String CITFIELDWORK_CREATE = FieldWork.getCreateQuery();
			String OBSERVATION_CREATE = Observation.getCreateQuery();
			String CREATE_GPS = GPS.getCreateQuery();

			String activity_create = "CREATE TABLE " + ACTIVITY + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + ACT_ID + " integer," + ACT_NAME + " text," + ACT_DESCRIPTION + " text,"
					+ ACT_STANDARD + " integer," + ACT_PARENT + " integer," + ACT_RESPONDENT + " integer," + ACT_SYNC + " integer," + ACT_MODIFYENDTIME + " integer," + ACT_SINGULAR + " integer," + ACT_SKIPWITHWHOM
					+ " integer)";
			// The index serves the per-parent child queries that TboActivity's startapp task runs
			// once for each top-level activity.
			String parent_index = "CREATE INDEX " + ACT_PARENT + "_index ON  " + ACTIVITY + "(" + ACT_PARENT + ");";

			String notifications_create = "CREATE TABLE " + NOTIFICATION + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + NT_FIELDWORK + " integer," + NT_INSERT + " text," + NT_LABEL
					+ " text," + NT_SYNC + " integer)";
			String dayquestions_create = "CREATE TABLE " + DAY_QUESTIONS + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + DQ_FIELDWORK + " integer," + DQ_1 + " integer," + DQ_2
					+ " integer," + DQ_3 + " integer," + DQ_4 + " integer," + DQ_5 + " integer," + DQ_6 + " integer," + DQ_7 + " integer," + DQ_SYNC + " integer)";

			String experience_create = "CREATE TABLE " + EXPERIENCE + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + EXP_FIELDWORK + " integer," + EXP_INSERT + " TEXT," + EXP_ORIENTATION
					+ " integer," + EXP_ANSWER_HAPPY + " integer," + EXP_ANSWER_RELAXED + " integer," + EXP_ANSWER_AWAKE + " integer," + EXP_SYNC + " integer)";

			String socialmedia_create = "CREATE TABLE " + SOCIALMEDIA_QUESTIONS + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + SMQ_FIELDWORK + " integer," + SMQ_INSERT + " text, " + SMQ_1
					+ " integer," + SMQ_2 + " integer," + SMQ_3 + " integer," + SMQ_4 + " integer," + SMQ_5 + " integer," + SMQ_SYNC + " integer)";

			// The statements run in order inside one try, so a failing statement stops the ones
			// after it.
			db.execSQL(CITFIELDWORK_CREATE);
			db.execSQL(OBSERVATION_CREATE);
			db.execSQL(CREATE_GPS);

			db.execSQL(activity_create);
			// Must run after activity_create, because the index needs the activities table.
			db.execSQL(parent_index);
			db.execSQL(notifications_create);
			db.execSQL(dayquestions_create);

			db.execSQL(experience_create);
			db.execSQL(socialmedia_create);

		} catch (Exception e) {
			e.getMessage();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		try {
			// Each step runs when the upgrade passes its version, so a jump across several versions,
			// for example 1 to 4, runs every step on the way.
			if (oldversion < 2 && newversion >= 2) {
				// Same definition as experience_create in onCreate; the two must stay identical.
				String experience_create = "CREATE TABLE " + EXPERIENCE + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + EXP_FIELDWORK + " integer," + EXP_INSERT + " TEXT," + EXP_ORIENTATION
						+ " integer," + EXP_ANSWER_HAPPY + " integer," + EXP_ANSWER_RELAXED + " integer," + EXP_ANSWER_AWAKE + " integer," + EXP_SYNC + " integer)";
				db.execSQL(experience_create);
			}
			if (oldversion < 3 && newversion >= 3) {
				// Same index as in onCreate, added for databases created before version 3.
				String parent_index = "CREATE INDEX " + ACT_PARENT + "_index ON  " + ACTIVITY + "(" + ACT_PARENT + ");";
				db.execSQL(parent_index);
			}
			if (oldversion < 4 && newversion >= 4) {
				// Matches socialmedia_create in onCreate for databases created before version 4.
				String questions_create = "CREATE TABLE " + SOCIALMEDIA_QUESTIONS + "(" + TABLE_ROW_ID + " integer primary key autoincrement not null," + SMQ_FIELDWORK + " integer," + SMQ_INSERT + " text, "
						+ SMQ_1 + " integer," + SMQ_2 + " integer," + SMQ_3 + " integer," + SMQ_4 + " integer," + SMQ_5 + " integer," + SMQ_SYNC + " integer)";
				db.execSQL(questions_create);
			}
		} catch (Exception e) {
			e.getMessage();
		}

	}
}
