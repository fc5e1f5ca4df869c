/*
 * Manages the "WeatherClock" SQLite database behind the widget, which has four tables: saved
 * locations, a per-location forecast summary, a per-location detailed forecast, and a single
 * settings row. The first time the database is created, onCreate builds all four tables inside one
 * transaction. It then seeds the settings row from constant and resource flags, and passes a
 * non-zero auto-refresh choice to Util. On upgrade every table is dropped and onCreate rebuilds
 * them, so stored locations and forecasts do not survive a version change.
 */
package com.sec.android.widgetapp.weatherclock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.common.Constants;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

public class OpenHelper extends SQLiteOpenHelper
{
	/**
	 * Kept so that onCreate can read resource flags and pass a context to Util.
	 */
	private Context context;

	public final String WEATHER_LIST_TABLE = "MY_WEATHER_LIST";

	public final String WEATHER_MAIN_INFO_TABLE = "MY_WEATHER_MAIN_INFO";

	public final String WEATHER_SETTING_INFO_TABLE = "MY_WEATHER_SETTING_INFO";

	public final String WEATHER_DETAIL_INFO_TABLE = "MY_WEATHER_DETAIL_INFO";

	/**
	 * LOCATION is UNIQUE, so a plain insert of a location already in the list fails with a
	 * constraint error.
	 */
	public final String CREATE_WEATHER_LIST_TABLE = "create table " + WEATHER_LIST_TABLE + "(NAME varchar(128),STATE varchar(128),LOCATION varchar(128) UNIQUE,MAIN_DISPLAY integer,SUMMER_TIME integer,LATITUDE varchar(128),LONGITUDE varchar(128),PROVIDER integer);";

	/**
	 * Holds one row per LOCATION, with current, high and low readings and then high, low and icon
	 * number for days one to six.
	 */
	public final String CREATE_WEATHER_MAIN_INFO_TABLE = "create table "
			+ WEATHER_MAIN_INFO_TABLE
			+ "(LOCATION varchar(128) UNIQUE,TEMP_SCALE integer,CURRENTTEMP double,HIGHTEMP double,LOWTEMP double,ICON_NUM integer,UPDATE_DATE varchar(30),TIMEZONE varchar(128),DATE varchar(128),"
			+ "ONEDAY_HIGH_TEMP double, ONEDAY_LOW_TEMP double, ONEDAY_ICON_NUM integer,"
			+ "TWODAY_HIGH_TEMP double, TWODAY_LOW_TEMP double, TWODAY_ICON_NUM integer,"
			+ "FOURDAY_HIGH_TEMP double, FOURDAY_LOW_TEMP double, THREEDAY_ICON_NUM integer,"
			+ "THREEDAY_HIGH_TEMP double, THREEDAY_LOW_TEMP double, FOURDAY_ICON_NUM integer,"				
			+ "FIVEDAY_HIGH_TEMP double, FIVEDAY_LOW_TEMP double, FIVEDAY_ICON_NUM integer,"
			+ "SIXDAY_HIGH_TEMP double, SIXDAY_LOW_TEMP double, SIXDAY_ICON_NUM integer);";
	/**
	 * This table has no key and onCreate inserts exactly one row, so readers can treat it as a
	 * single settings record.
	 */
	public final String CREATE_SETTING_INFO_TABLE = "create table " + WEATHER_SETTING_INFO_TABLE + "(TEMP_SCALE integer, AUTO_REFRESH_TIME integer, DB_CHECK integer,ENABLE_CURRENT_LOCATION integer,AUTO_SCROLL integer);";

	/**
	 * Holds one row per LOCATION, with today's text, wind and URL columns and then a high, low,
	 * icon and URL for each of days one to six.
	 */
	public final String CREATE_WEATHER_DETAIL_INFO_TABLE = "create table "+ WEATHER_DETAIL_INFO_TABLE 
			+ "(LOCATION varchar(128) UNIQUE,TEMP_SCALE integer,TODAY_DATE varchar(20),TODAY_TEMP double,TODAY_HIGH_TEMP double,"
			+ "TODAY_LOW_TEMP double,TODAY_ICON_NUM integer,TODAY_WIND_DIRECTION integer,TODAY_WIND_SPEED integer," 
			+ "TODAY_WEATHER_TEXT varchar(128),TODAY_WEATHER_URL varchar(128),"
			+ "ONEDAY_HIGH_TEMP double, ONEDAY_LOW_TEMP double, ONEDAY_ICON_NUM integer, ONEDAY_URL varchar(128),"
			+ "TWODAY_HIGH_TEMP double, TWODAY_LOW_TEMP double, TWODAY_ICON_NUM integer, TWODAY_URL varchar(128),"
			+ "THREEDAY_HIGH_TEMP double, THREEDAY_LOW_TEMP double, THREEDAY_ICON_NUM integer, THREEDAY_URL varchar(128),"				
			+ "FOURDAY_HIGH_TEMP double, FOURDAY_LOW_TEMP double, FOURDAY_ICON_NUM integer, FOURDAY_URL varchar(128),"
			+ "FIVEDAY_HIGH_TEMP double, FIVEDAY_LOW_TEMP double, FIVEDAY_ICON_NUM integer, FIVEDAY_URL varchar(128),"
			+ "SIXDAY_HIGH_TEMP double, SIXDAY_LOW_TEMP double, SIXDAY_ICON_NUM integer, SIXDAY_URL varchar(128),"
			+ "UPDATE_DATE varchar(30));";

	public OpenHelper(Context context)
	{
		// Schema version 20; opening a database stored under a lower version triggers onUpgrade,
		// which wipes every table.
		super(context, "WeatherClock", null, 20);
		this.context = context;
	}

	public OpenHelper(Context context, int version)
	{
		super(context, "WeatherClock", null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		SLog.e("", "db helper on create");
		if (db != null)
		{
			db.beginTransaction();
			try
			{
				SLog.e("SQL excuted...", "DB------>onCreate()");

				db.execSQL(CREATE_WEATHER_LIST_TABLE);
				db.execSQL(CREATE_WEATHER_MAIN_INFO_TABLE);
				db.execSQL(CREATE_WEATHER_DETAIL_INFO_TABLE);
				db.execSQL(CREATE_SETTING_INFO_TABLE);
				int tempScale;

				// Scale 0 is chosen when either Fahrenheit flag is set, otherwise 1; the value
				// becomes TEMP_SCALE in the settings row.
				if (Constants.USE_FAHRENHEIT || context.getResources().getBoolean(R.bool.cts_use_fahrenheit))
				{
					tempScale = 0;
				}
				else
				{
					tempScale = 1;
				}

				int autoRefreshIndex = 0;
				if (Constants.USE_THREE_HOURS_AUTO_REFRESH || context.getResources().getBoolean(R.bool.cts_use_three_hours_auto_refresh))
				{
					autoRefreshIndex = 1;
				}
				// This check runs last, so the six-hour flag overrides the three-hour one; with
				// both flags true the index ends as 2.
				if (context.getResources().getBoolean(R.bool.cts_use_six_hours_auto_refresh))
				{
					autoRefreshIndex = 2;
				}
				if (autoRefreshIndex != 0)
				{
					Util.setAutorefreshSetting(context, autoRefreshIndex);
					Util.getNextTime(context, true, false);
				}
				// Values follow the column order: TEMP_SCALE, AUTO_REFRESH_TIME, DB_CHECK 0,
				// ENABLE_CURRENT_LOCATION 0, AUTO_SCROLL 2; for example, Fahrenheit with six-hour
				// refresh gives (0, 2, 0, 0, 2).
				db.execSQL("insert into " + WEATHER_SETTING_INFO_TABLE + " values (" + tempScale + "," + autoRefreshIndex + ", 0, 0, 2);");

				// Without this mark, endTransaction rolls back the tables and the settings row
				// together.
				db.setTransactionSuccessful();

				Util.Debug("SQL excuted..." + CREATE_WEATHER_LIST_TABLE);
				Util.Debug("SQL excuted..." + CREATE_WEATHER_MAIN_INFO_TABLE);
				Util.Debug("SQL excuted..." + CREATE_WEATHER_DETAIL_INFO_TABLE);
				Util.Debug("SQL excuted..." + CREATE_SETTING_INFO_TABLE);
			}
			catch (Exception ex)
			{
				// Errors are only logged, so the transaction stays unmarked and the whole creation
				// is rolled back without reaching the caller.
				Util.Debug("DbHelper.onCreate()" + ex.getMessage());
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// oldVersion and newVersion are not read; every upgrade takes the same drop-and-recreate
		// path.
		db.beginTransaction();
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + WEATHER_LIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WEATHER_MAIN_INFO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WEATHER_DETAIL_INFO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WEATHER_SETTING_INFO_TABLE);

			db.setTransactionSuccessful();

			Util.Debug("SQL excuted...DROP TABLE IF EXISTS " + WEATHER_LIST_TABLE);
			Util.Debug("SQL excuted...DROP TABLE IF EXISTS " + WEATHER_MAIN_INFO_TABLE);
			Util.Debug("SQL excuted...DROP TABLE IF EXISTS " + WEATHER_DETAIL_INFO_TABLE);
			Util.Debug("SQL excuted...DROP TABLE IF EXISTS " + WEATHER_SETTING_INFO_TABLE);
		}
		catch (Exception ex)
		{
			Util.Debug("DbHelper.onUpgrade()" + ex.getMessage());
		}
		finally
		{
			db.endTransaction();
			// Runs in finally after the drop transaction has ended, so the rebuild is attempted
			// even when a drop failed.
			onCreate(db);
		}
	}
}
