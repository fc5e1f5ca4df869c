/*
 * Stores the saved city list, two weather snapshots per location (a main one and a detail one) and
 * a single settings row in SQLite, and converts them to and from the model objects. Database work
 * runs in synchronized methods on the instance, and each catches every exception, logs it through
 * Util.Debug and returns a neutral value (an empty list, null, 0, false, -1 or a default). Changes
 * that touch several rows (insertCity, deleteCitys, updateCityListOrder) run in one transaction
 * that is ended in finally, so a failure leaves the tables as they were. Weather is written by
 * mainValues and detailValues and read back by readForecasts; all three use the DAYS prefixes, so
 * they stay in step.
 */
package com.sec.android.widgetapp.weatherclock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads and writes the app's own tables (see OpenHelper). Every instance has its own OpenHelper,
 * so close() ends only this instance. Writes return -1 on error.
 */
public class DBHelper
{
	private static final String LIST_TABLE = "MY_WEATHER_LIST";

	private static final String MAIN_TABLE = "MY_WEATHER_MAIN_INFO";

	private static final String DETAIL_TABLE = "MY_WEATHER_DETAIL_INFO";

	private static final String SETTING_TABLE = "MY_WEATHER_SETTING_INFO";

	/**
	 * insertCity does not check this limit; callers check isMaxCityListAdded before adding a city.
	 */
	public static final int MAX_CITY_COUNT = 10;

	/** Column prefixes of the six forecast slots; forecast 0 is ONEDAY. */
	private static final String[] DAYS = { "ONEDAY", "TWODAY", "THREEDAY", "FOURDAY", "FIVEDAY", "SIXDAY" };

	private final OpenHelper mOpenHelper;

	/**
	 * Set only by the constructor and never reset, so it reports only whether the first open
	 * failed.
	 */
	private int mResultType = 0;

	public DBHelper(Context context)
	{
		mOpenHelper = new OpenHelper(context);
		try
		{
			// Opening here lets a full or failing disk show up in getResultType before any query
			// runs; later calls reach the database again through db().
			mOpenHelper.getWritableDatabase();
		}
		catch (SQLiteFullException e)
		{
			// -1 tells the callers that the storage is full.
			mResultType = -1;
			Util.Debug("DBHelper()" + e);
		}
		catch (SQLiteDiskIOException e)
		{
			mResultType = -1;
			Util.Debug("DBHelper()" + e);
		}
		catch (Exception e)
		{
			// Other errors are only logged and leave mResultType at 0, so only the two disk errors
			// read as -1.
			Util.Debug("DBHelper()" + e);
		}
	}

	/**
	 * -1 when opening the database failed for a full or failing disk, else 0.
	 */
	public int getResultType()
	{
		return mResultType;
	}

	/**
	 * Synchronized so the database cannot be closed in the middle of another synchronized call on
	 * this instance.
	 */
	public synchronized void close()
	{
		mOpenHelper.close();
	}

	private SQLiteDatabase db()
	{
		// Fetched on every call instead of being kept in a field.
		return mOpenHelper.getWritableDatabase();
	}

	/**
	 * The saved cities in display order (row order). Never null.
	 */
	public synchronized ArrayList<CityListItem> getAllCityList()
	{
		ArrayList<CityListItem> list = new ArrayList<CityListItem>();
		Cursor c = null;
		try
		{
			// Ordering by rowid gives display order, because updateCityListOrder reinserts the
			// rows in the wanted order and so gives them rising rowids; the five columns map by
			// index 0 to 4 onto the CityListItem constructor.
			c = db().query(LIST_TABLE, new String[] { "NAME", "STATE", "LOCATION", "LATITUDE", "LONGITUDE" },
					null, null, null, null, "rowid");
			while (c.moveToNext())
			{
				list.add(new CityListItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
			}
		}
		catch (Exception e)
		{
			// An error part-way leaves the rows read so far in the returned list.
			Util.Debug("DBHelper.getAllCityList()" + e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return list;
	}

	public synchronized int getRegisteredCityCount()
	{
		try
		{
			// queryNumEntries returns a long; on error 0 is returned, so isMaxCityListAdded then
			// answers false.
			return (int) DatabaseUtils.queryNumEntries(db(), LIST_TABLE);
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getRegisteredCityCount()" + e);
			return 0;
		}
	}

	public boolean isMaxCityListAdded()
	{
		return getRegisteredCityCount() >= MAX_CITY_COUNT;
	}

	public boolean isRegisteredToCityList(String location)
	{
		return hasLocation(LIST_TABLE, location);
	}

	public boolean isRegisterdToMainInfo(String location)
	{
		return hasLocation(MAIN_TABLE, location);
	}

	public boolean isRegisteredToDetailInfo(String location)
	{
		return hasLocation(DETAIL_TABLE, location);
	}

	private synchronized boolean hasLocation(String table, String location)
	{
		try
		{
			// The location is bound as an argument, so quotes in it need no escaping.
			return DatabaseUtils.queryNumEntries(db(), table, "LOCATION=?", new String[] { location }) > 0;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.hasLocation()" + e);
			return false;
		}
	}

	/**
	 * LOCATION of the city marked MAIN_DISPLAY, or null when none is.
	 */
	public synchronized String getMainDefaultLocation()
	{
		Cursor c = null;
		try
		{
			c = db().query(LIST_TABLE, new String[] { "LOCATION" }, "MAIN_DISPLAY=?", new String[] { "1" },
					null, null, "rowid", "1");
			// With the limit of one row and rowid order, the earliest flagged city is returned if
			// several carry the flag.
			return c.moveToFirst() ? c.getString(0) : null;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getMainDefaultLocation()" + e);
			return null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Appends the city to the list. With isMainDefault it becomes the only MAIN_DISPLAY row.
	 * Returns the new rowid, or -1 (e.g. when the location is already saved).
	 */
	public synchronized int insertCity(CityInfo info, boolean isMainDefault)
	{
		SQLiteDatabase db = null;
		try
		{
			db = db();
			db.beginTransaction();
			if (isMainDefault)
			{
				ContentValues off = new ContentValues();
				off.put("MAIN_DISPLAY", 0);
				// Clearing the flag on every row inside the same transaction means a failed insert
				// rolls this back too, and the old main city stays marked.
				db.update(LIST_TABLE, off, null, null);
			}
			ContentValues v = new ContentValues();
			v.put("NAME", info.getCity());
			v.put("STATE", info.getState());
			v.put("LOCATION", info.getLocation());
			v.put("MAIN_DISPLAY", isMainDefault ? 1 : 0);
			v.put("SUMMER_TIME", 0);
			v.put("LATITUDE", info.getLatitude());
			v.put("LONGITUDE", info.getLongitude());
			v.put("PROVIDER", info.getProvider());
			// insertOrThrow throws instead of returning -1, so the catch skips
			// setTransactionSuccessful and the MAIN_DISPLAY reset above is undone.
			int rowId = (int) db.insertOrThrow(LIST_TABLE, null, v);
			db.setTransactionSuccessful();
			return rowId;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.insertCity()" + e);
			return -1;
		}
		finally
		{
			// inTransaction guards the case where db() or beginTransaction threw before a
			// transaction started.
			if (db != null && db.inTransaction())
				db.endTransaction();
		}
	}

	/**
	 * Deletes the cities and their main and detail weather rows. Returns the number of list rows
	 * deleted, or -1.
	 */
	public synchronized int deleteCitys(ArrayList<String> locations)
	{
		SQLiteDatabase db = null;
		try
		{
			db = db();
			db.beginTransaction();
			int count = 0;
			for (String location : locations)
			{
				String[] args = new String[] { location };
				// Only list rows are counted; a location may have no weather rows. A duplicate
				// location deletes 0 the second time, and an empty list returns 0.
				count += db.delete(LIST_TABLE, "LOCATION=?", args);
				db.delete(MAIN_TABLE, "LOCATION=?", args);
				db.delete(DETAIL_TABLE, "LOCATION=?", args);
			}
			db.setTransactionSuccessful();
			return count;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.deleteCitys()" + e);
			return -1;
		}
		finally
		{
			if (db != null && db.inTransaction())
				db.endTransaction();
		}
	}

	/**
	 * Rewrites MY_WEATHER_LIST in the given order, keeping every column of each row. Saved rows
	 * missing from the list keep their relative order after the given ones. Returns the number of
	 * rows written, or -1.
	 */
	public synchronized int updateCityListOrder(ArrayList<CityListItem> ordered)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = db();
			db.beginTransaction();
			// A LinkedHashMap keyed by LOCATION keeps the rows in rowid order, so cities left out
			// of the new order are written back in their old order.
			LinkedHashMap<String, ContentValues> rows = new LinkedHashMap<String, ContentValues>();
			c = db.query(LIST_TABLE, null, null, null, null, null, "rowid");
			while (c.moveToNext())
			{
				ContentValues v = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, v);
				rows.put(v.getAsString("LOCATION"), v);
			}
			// The cursor is closed and cleared before the rows are deleted, so finally does not
			// close it a second time.
			c.close();
			c = null;
			// Deleting and reinserting inside the transaction means any failed insert restores the
			// old order and rows.
			db.delete(LIST_TABLE, null, null);
			int count = 0;
			for (CityListItem item : ordered)
			{
				// remove() ensures each saved row is written once: repeated or unknown locations
				// in the new order are skipped. Example: saved A, B, C and new order [C, A] give
				// C, A, B and a count of 3.
				ContentValues v = rows.remove(item.getLocation());
				if (v != null)
				{
					db.insertOrThrow(LIST_TABLE, null, v);
					count++;
				}
			}
			for (ContentValues v : rows.values())
			{
				db.insertOrThrow(LIST_TABLE, null, v);
				count++;
			}
			db.setTransactionSuccessful();
			return count;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.updateCityListOrder()" + e);
			return -1;
		}
		finally
		{
			if (c != null)
				c.close();
			if (db != null && db.inTransaction())
				db.endTransaction();
		}
	}

	public synchronized int insertWeatherMainInfo(String location, DetailWeatherInfo info)
	{
		try
		{
			// Returns the new rowid; the caller decides between insert and update, for example
			// with isRegisterdToMainInfo.
			return (int) db().insertOrThrow(MAIN_TABLE, null, mainValues(location, info));
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.insertWeatherMainInfo()" + e);
			return -1;
		}
	}

	public synchronized int updateWeatherMainInfo(String location, DetailWeatherInfo info)
	{
		try
		{
			// Returns the number of rows changed, so 0 means the location has no main row and an
			// insert is needed.
			return db().update(MAIN_TABLE, mainValues(location, info), "LOCATION=?", new String[] { location });
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.updateWeatherMainInfo()" + e);
			return -1;
		}
	}

	public synchronized int insertDetailInfo(String location, DetailWeatherInfo info)
	{
		try
		{
			return (int) db().insertOrThrow(DETAIL_TABLE, null, detailValues(location, info));
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.insertDetailInfo()" + e);
			return -1;
		}
	}

	public synchronized int updateDetailInfo(String location, DetailWeatherInfo info)
	{
		try
		{
			// As with the main info, 0 means there is no detail row for this location yet.
			return db().update(DETAIL_TABLE, detailValues(location, info), "LOCATION=?", new String[] { location });
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.updateDetailInfo()" + e);
			return -1;
		}
	}

	/**
	 * The main row holds no condition text and no URLs; detailValues adds both.
	 */
	private static ContentValues mainValues(String location, DetailWeatherInfo info)
	{
		TodayWeatherInfo today = info.getTodayWeatherInfo();
		ContentValues v = new ContentValues();
		v.put("LOCATION", location);
		v.put("TEMP_SCALE", today.getTempScale());
		v.put("CURRENTTEMP", today.getCurrentTemp());
		v.put("HIGHTEMP", today.getHighTemp());
		v.put("LOWTEMP", today.getLowTemp());
		v.put("ICON_NUM", today.getIconNum());
		v.put("UPDATE_DATE", today.getUpdateDate());
		v.put("TIMEZONE", today.getTimeZone());
		v.put("DATE", today.getDate());
		putForecasts(v, info, false);
		return v;
	}

	private static ContentValues detailValues(String location, DetailWeatherInfo info)
	{
		TodayWeatherInfo today = info.getTodayWeatherInfo();
		ContentValues v = new ContentValues();
		v.put("LOCATION", location);
		v.put("TEMP_SCALE", today.getTempScale());
		v.put("TODAY_DATE", today.getDate());
		v.put("TODAY_TEMP", today.getCurrentTemp());
		v.put("TODAY_HIGH_TEMP", today.getHighTemp());
		v.put("TODAY_LOW_TEMP", today.getLowTemp());
		v.put("TODAY_ICON_NUM", today.getIconNum());
		v.put("TODAY_WEATHER_TEXT", today.getWeatherText());
		v.put("TODAY_WEATHER_URL", today.getUrl());
		v.put("UPDATE_DATE", today.getUpdateDate());
		putForecasts(v, info, true);
		return v;
	}

	/**
	 * Fills all six forecast slots. Missing days repeat the last given forecast (today's values
	 * when there is none), so every stored icon is a real one.
	 */
	private static void putForecasts(ContentValues v, DetailWeatherInfo info, boolean withUrl)
	{
		TodayWeatherInfo today = info.getTodayWeatherInfo();
		int size = info.getForcastSize();
		for (int i = 0; i < DAYS.length; i++)
		{
			float high = today.getHighTemp();
			float low = today.getLowTemp();
			int icon = today.getIconNum();
			String url = today.getUrl();
			if (size > 0)
			{
				// Example: with two forecasts, slots 0 and 1 take forecasts 0 and 1, and slots 2
				// to 5 repeat forecast 1. With none, all six slots take today's high, low, icon
				// and URL.
				GeneralWeatherInfo forecast = info.getForecastInfo(Math.min(i, size - 1));
				high = forecast.getHighTemp();
				low = forecast.getLowTemp();
				icon = forecast.getIconNum();
				url = forecast.getUrl();
			}
			v.put(DAYS[i] + "_HIGH_TEMP", high);
			v.put(DAYS[i] + "_LOW_TEMP", low);
			v.put(DAYS[i] + "_ICON_NUM", icon);
			if (withUrl)
				v.put(DAYS[i] + "_URL", url);
		}
	}

	/**
	 * Today's weather from MY_WEATHER_MAIN_INFO with exactly six forecasts, or null when the
	 * location has no row.
	 */
	public synchronized DetailWeatherInfo getMainWeatherInfo(String location)
	{
		Cursor c = null;
		try
		{
			// Every column is read; getColumnIndexOrThrow throws for a missing column, and the
			// catch then returns null.
			c = db().query(MAIN_TABLE, null, "LOCATION=?", new String[] { location }, null, null, null);
			if (!c.moveToFirst())
				return null;
			TodayWeatherInfo today = new TodayWeatherInfo();
			today.setTempScale(getInt(c, "TEMP_SCALE"));
			today.setCurrentTemp(getFloat(c, "CURRENTTEMP"));
			today.setHighTemp(getFloat(c, "HIGHTEMP"));
			today.setLowTemp(getFloat(c, "LOWTEMP"));
			today.setIconNum(getInt(c, "ICON_NUM"));
			today.setUpdateDate(getString(c, "UPDATE_DATE"));
			today.setTimeZone(getString(c, "TIMEZONE"));
			today.setDate(getString(c, "DATE"));
			return readForecasts(c, today, false);
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getMainWeatherInfo()" + e);
			return null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Today's weather from MY_WEATHER_DETAIL_INFO with exactly six forecasts, or null when the
	 * location has no row. This table has no time zone; it is in the main info.
	 */
	public synchronized DetailWeatherInfo getDetailWeatherInfo(String location)
	{
		Cursor c = null;
		try
		{
			c = db().query(DETAIL_TABLE, null, "LOCATION=?", new String[] { location }, null, null, null);
			if (!c.moveToFirst())
				return null;
			TodayWeatherInfo today = new TodayWeatherInfo();
			today.setTempScale(getInt(c, "TEMP_SCALE"));
			today.setDate(getString(c, "TODAY_DATE"));
			today.setCurrentTemp(getFloat(c, "TODAY_TEMP"));
			today.setHighTemp(getFloat(c, "TODAY_HIGH_TEMP"));
			today.setLowTemp(getFloat(c, "TODAY_LOW_TEMP"));
			today.setIconNum(getInt(c, "TODAY_ICON_NUM"));
			today.setWeatherText(getString(c, "TODAY_WEATHER_TEXT"));
			today.setUrl(getString(c, "TODAY_WEATHER_URL"));
			today.setUpdateDate(getString(c, "UPDATE_DATE"));
			return readForecasts(c, today, true);
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getDetailWeatherInfo()" + e);
			return null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	private static DetailWeatherInfo readForecasts(Cursor c, TodayWeatherInfo today, boolean withUrl)
	{
		DetailWeatherInfo info = new DetailWeatherInfo();
		info.setTodayWeatherInfo(today);
		for (String day : DAYS)
		{
			// Every forecast takes today's scale because each row stores one TEMP_SCALE. Rows read
			// without URLs get null URLs.
			info.addForecastInfo(new GeneralWeatherInfo(today.getTempScale(), getFloat(c, day + "_HIGH_TEMP"),
					getFloat(c, day + "_LOW_TEMP"), getInt(c, day + "_ICON_NUM"), withUrl ? getString(c, day + "_URL") : null));
		}
		return info;
	}

	private static int getInt(Cursor c, String column)
	{
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static float getFloat(Cursor c, String column)
	{
		return c.getFloat(c.getColumnIndexOrThrow(column));
	}

	private static String getString(Cursor c, String column)
	{
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	public long getMainUpdateTimestamp(String location)
	{
		return getUpdateTimestamp(MAIN_TABLE, location);
	}

	public long getDetailUpdateTimestamp(String location)
	{
		return getUpdateTimestamp(DETAIL_TABLE, location);
	}

	/**
	 * UPDATE_DATE (epoch ms) of the location's row, or 0 when there is none.
	 */
	private synchronized long getUpdateTimestamp(String table, String location)
	{
		Cursor c = null;
		try
		{
			c = db().query(table, new String[] { "UPDATE_DATE" }, "LOCATION=?", new String[] { location }, null, null, null);
			// UPDATE_DATE is stored as decimal text (see Util.getTimestamp); text that does not
			// parse throws, and the catch returns 0.
			return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getUpdateTimestamp()" + e);
			return 0;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/** 1 = Celsius, 0 = Fahrenheit. */
	public int getTempScaleSetting()
	{
		// 1 is returned only when the settings row is missing or cannot be read.
		return getSetting("TEMP_SCALE", 1);
	}

	public int updateTempScale(int tempScale)
	{
		return updateSetting("TEMP_SCALE", tempScale);
	}

	public int getCurrentLocationSettings()
	{
		return getSetting("ENABLE_CURRENT_LOCATION", 0);
	}

	public int updateCurrentLocationSettings(int enable)
	{
		return updateSetting("ENABLE_CURRENT_LOCATION", enable);
	}

	/** Index: 0 off, 1 = 5 s, 2 = 10 s. */
	public int getAutoscrollSettings()
	{
		return getSetting("AUTO_SCROLL", 2);
	}

	public int updateAutoScrollSettings(int index)
	{
		return updateSetting("AUTO_SCROLL", index);
	}

	public int getAutoRefreshTime()
	{
		return getSetting("AUTO_REFRESH_TIME", 0);
	}

	public int updateAutoRefreshTime(int index)
	{
		return updateSetting("AUTO_REFRESH_TIME", index);
	}

	/**
	 * The column of the single settings row, or defValue when the row is missing.
	 */
	private synchronized int getSetting(String column, int defValue)
	{
		Cursor c = null;
		try
		{
			// No selection and a limit of 1: the first settings row is read.
			c = db().query(SETTING_TABLE, new String[] { column }, null, null, null, null, null, "1");
			return c.moveToFirst() ? c.getInt(0) : defValue;
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.getSetting()" + e);
			return defValue;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	private synchronized int updateSetting(String column, int value)
	{
		try
		{
			ContentValues v = new ContentValues();
			v.put(column, value);
			// With no where clause every settings row is updated; the count is 0 when the row is
			// missing, because update never creates it.
			return db().update(SETTING_TABLE, v, null, null);
		}
		catch (Exception e)
		{
			Util.Debug("DBHelper.updateSetting()" + e);
			return -1;
		}
	}
}
