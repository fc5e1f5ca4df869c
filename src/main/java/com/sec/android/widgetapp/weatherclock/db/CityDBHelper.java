/*
 * Supplies a city database that ships as an app asset. The file is copied into the app's database
 * directory when it is missing or too small, or after onUpgrade has requested a fresh copy. It is
 * then opened directly and queried for cities or a region code. Each query method runs the same
 * sequence: createDataBase, openDataBase, query, then close in a finally block. The static
 * directory path is set once by the constructor, and the copy streams are kept in fields so a
 * query method's catch block can close them after a failed copy.
 */
package com.sec.android.widgetapp.weatherclock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CityDBHelper extends SQLiteOpenHelper {

    /**
     * Directory only, ending in a slash. It is static, so it is shared by every instance and stays
     * "" until a constructor succeeds.
     */
    private static String mStrDBPath = "";
    private static String DB_NAME = "worldcity.db";
    /**
     * Passed to SQLiteOpenHelper. When the installed file's version is lower, the helper calls
     * onUpgrade while the database is being opened.
     */
    private static int mVersion = 1;
    /**
     * Held as fields rather than locals so a copy that throws part way leaves them reachable for
     * the callers' catch blocks to close.
     */
    InputStream myInput;
    OutputStream myOutput;
    private final Context mContext;
    private SQLiteDatabase mCityDatabase;

    /**
     * Set to 0 when the constructor finds the path and to -1 on disk-full, disk I/O or copy
     * failure. Any other exception in the constructor leaves it unchanged.
     */
    private int mResultType = 0;
    private boolean mForceCopy = false;

    public CityDBHelper(Context context) {
        super(context, DB_NAME, null, mVersion);
        mContext = context;
        try {
            // Opening through the helper creates the file and its directory if needed, and applies
            // the version check. The path is read only to learn the directory. Closing right away
            // leaves no helper connection open.
            String strPath = getReadableDatabase().getPath();
            close();
            // For example, "/x/databases/worldcity.db" becomes "/x/databases/", because the last
            // slash is kept.
            mStrDBPath = strPath.substring(0, strPath.lastIndexOf("/") + 1);
            mResultType = 0;
        } catch (SQLiteFullException e) {
            mResultType = -1;
            Util.Debug("CityDBHelper()" + e);
        } catch (SQLiteDiskIOException e) {
            mResultType = -1;
            Util.Debug("CityDBHelper()" + e);
        } catch (Exception e1) {
            Util.Debug("CityDBHelper()" + e1);
        }
    }

    public String getDBFilePath() {
        return mStrDBPath + DB_NAME;
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();

        if (!dbExist || mForceCopy) {
            // Lets the helper create the databases directory and an empty file before the copy
            // writes over it.
            getReadableDatabase().close();
            try {
                // A failed copy is recorded in mResultType, its partial file removed so the next
                // call copies again, and rethrown so callers close the streams and open nothing.
                copyDataBase();
            } catch (IOException e) {
                mResultType = -1;
                Util.Debug("CityDBHelper()" + e);
                new File(getDBFilePath()).delete();
                throw e;
            }
        }
    }

    // A database file smaller than this has not been copied from the assets yet.
    private boolean checkDataBase() {
        // File.length returns 0 for a file that does not exist, so a missing file also fails the
        // size test below.
        long size = new File(getDBFilePath()).length();

        boolean result = false;
        if (size >= 50000) {
            result = true;
        }
        return result;
    }


    /**
     * Streams the asset into the path that getDBFilePath reports, in 1024-byte chunks, until read
     * returns no more bytes. It overwrites any existing file.
     */
    private void copyDataBase() throws IOException {

        myInput = mContext.getAssets().open(DB_NAME);
        myOutput = new FileOutputStream(mStrDBPath + DB_NAME);

        byte[] buffer = new byte[1024];
        int length;

        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        // The connection is opened outside the helper, so the close override below must close it
        // separately.
        mCityDatabase = SQLiteDatabase.openDatabase(mStrDBPath + DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    }

    /**
     * whereClause is used as the raw WHERE clause. Null selects every row. Rows come back in _id
     * order.
     */
    public ArrayList<CityInfo> searchCity(String whereClause) {
        ArrayList<CityInfo> cityInfoList = new ArrayList<CityInfo>();
        Cursor searchCityCursor = null;
        try {
            createDataBase();
            openDataBase();

            // Rows are returned in _id order.
            searchCityCursor = mCityDatabase.query(false,
                    "INFOALARM_WEATHER_CITY",
                    new String[]{"CITYNAME",
                            "COUNTRYNAME", "STATE", "LOCCODE", "_id"},
                    whereClause, null, null, null, "_id ASC", null);

            if (searchCityCursor != null) {
                searchCityCursor.moveToFirst();
                while (!searchCityCursor.isAfterLast()) {
                    // The second value is built as "STATE, COUNTRYNAME", for example "Ontario,
                    // Canada".
                    CityInfo info = new CityInfo(
                            searchCityCursor.getString(searchCityCursor
                                    .getColumnIndex("CITYNAME")),
                            searchCityCursor.getString(searchCityCursor
                                    .getColumnIndex("STATE"))
                                    + ", "
                                    + searchCityCursor.getString(searchCityCursor
                                    .getColumnIndex("COUNTRYNAME")),
                            searchCityCursor.getString(searchCityCursor
                                    .getColumnIndex("LOCCODE")),
                            null,
                            null,
                            0
                    );
                    cityInfoList.add(info);
                    searchCityCursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Util.Debug("CityDBHelper.searchCity()" + e);
            try {
                if (myInput != null) {
                    myInput.close();
                    myInput = null;
                }
                if (myOutput != null) {
                    myOutput.close();
                    myOutput = null;
                }
            } catch (IOException e1) {
                Util.Debug("CityDBHelper.searchCity() FileStream close Exception"
                        + e);
            }
        } finally {
            if (searchCityCursor != null) {
                searchCityCursor.close();
                searchCityCursor = null;
            }
            close();
        }
        return cityInfoList;

    }

    @Override
    public synchronized void close() {

        if (mCityDatabase != null){
            mCityDatabase.close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Makes the next createDataBase copy the asset even when the existing file passes the size
        // check.
        mForceCopy = true;
    }

    public ArrayList<CityInfo> getRegionCities(int regioncode) {
        ArrayList<CityInfo> cityInfoList = new ArrayList<CityInfo>();
        Cursor regionCur = null;
        try {
            createDataBase();
            openDataBase();
            // BETWEEN is inclusive, so zoom levels 5, 6, 7, 8 and 9 all match. Column indexes
            // below follow this projection: 0 LOCCODE, 1 CITYNAME, 2 STATE, 3 COUNTRYNAME, 4
            // ZOOMLV.
            regionCur = mCityDatabase.query(false,
                    "INFOALARM_WEATHER_CITY",
                    new String[]{"LOCCODE", "CITYNAME", "STATE",
                            "COUNTRYNAME", "ZOOMLV"},
                    "ZOOMLV between 5 and 9", null, null, null,
                    null, null);
            // An empty result returns null, while an exception returns the possibly empty list.
            // Callers must handle both.
            if (regionCur == null || !regionCur.moveToFirst()) {
                return null;
            }
            do {
                // Here the label is "COUNTRYNAME, STATE", the reverse of the order searchCity
                // uses, and the zoom level is passed as an extra argument.
                CityInfo info = new CityInfo(
                        regionCur.getString(1),
                        regionCur.getString(3)
                                + ", " + regionCur.getString(2),
                        regionCur.getString(0),
                        null,
                        null,
                        0,
                        regionCur.getInt(4)
                );
                cityInfoList.add(info);
            } while (regionCur.moveToNext());
        } catch (Exception e) {
            Util.Debug("CityDBHelper.searchCity()" + e);
            try {
                if (myInput != null) {
                    myInput.close();
                    myInput = null;
                }
                if (myOutput != null) {
                    myOutput.close();
                    myOutput = null;
                }
            } catch (IOException e1) {
                Util.Debug("CityDBHelper.searchCity() FileStream close Exception"
                        + e);
            }
        } finally {
            if (regionCur != null)
                regionCur.close();
            close();
        }
        return cityInfoList;
    }

    public int getRegionByMCC(String mcc) {
        // Returned unchanged when no country or region row is found, or when any step throws.
        int regionIntValue = 7;
        Cursor countryCursor = null;
        Cursor regionIdCursor = null;
        String country = null;
        try {
            createDataBase();
            openDataBase();
            // Takes at most one country whose MCC1 equals the given text.
            countryCursor = mCityDatabase.query(
                    false,
                    "mcc_code",
                    new String[]{"COUNTRYNAME"},
                    "MCC1="
                            + mcc,
                    null,
                    null, null, null, "1");
            if ((countryCursor != null)
                    && (countryCursor.moveToFirst())) {
                country = countryCursor.getString(0);
                SLog.e("", "found country " + country);
            }
            countryCursor.close();
            // Set to null so the finally block does not close this cursor a second time.
            countryCursor = null;
            // When no country was found, String.valueOf(null) binds the text "null". The query
            // then matches only a country stored under that name, so the default normally stands.
            regionIdCursor = mCityDatabase.query(
                    false,
                    "INFOALARM_WEATHER_CITY",
                    new String[]{"REGION_id"},
                    "COUNTRYNAME=?",
                    new String[]{String.valueOf(country)},
                    null, null, null, "1");
            if ((regionIdCursor != null)
                    && (regionIdCursor.moveToFirst())) {
                regionIntValue = regionIdCursor.getInt(0);
                SLog.e("", "found region code " + regionIntValue);

            }

        } catch (Exception e) {
            Util.Debug("CityDBHelper.searchCity()" + e);
            try {
                if (myInput != null) {
                    myInput.close();
                    myInput = null;
                }
                if (myOutput != null) {
                    myOutput.close();
                    myOutput = null;
                }
            } catch (IOException e1) {
                Util.Debug("CityDBHelper.searchCity() FileStream close Exception"
                        + e);
            }
        } finally {
            if (countryCursor != null)
                countryCursor.close();
            if (regionIdCursor != null)
                regionIdCursor.close();
            close();
        }
        return regionIntValue;
    }
}
