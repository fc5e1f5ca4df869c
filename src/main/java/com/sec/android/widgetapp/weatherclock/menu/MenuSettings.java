/*
 * Settings screen for a weather clock widget. It shows four preferences (temperature unit, use of
 * current location, auto-scroll interval and auto-refresh interval), loads their labels and
 * current values from DBHelper, and writes each change back through DBHelper before setting the
 * preference value itself. init(), which runs setView, setEntries and setValues, is run again
 * after creation, resume, a configuration change, a request-0 activity result and most successful
 * edits. A DB write returning -1 ends the activity with that code as its result. On pause it
 * reports a changed location setting and broadcasts a widget update, and a volume-key sequence
 * opens a dialog that switches SLog on or off.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.common.CommonDialog;
import com.sec.android.widgetapp.weatherclock.common.DialogInteraction;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

public class MenuSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, IActivityVisibleState {
	private ListPreference autorefresh_preferences;
	private ListPreference autoscroll_preferences;
	private CheckBoxPreference location_preferences;
	private ListPreference unit_preferences;
	private int mAppWidgetId;
	boolean mIsVisible;
	int location;
	private DBHelper mDbHelper;
	/**
	 * Parallel arrays: entry value "i" is the index stored in the DB, refreshTimes[i] is the
	 * number shown for it, and refreshItems[i] is filled in setEntries.
	 */
	private String[] refreshItems = new String[6];
	private String[] refreshItemsValue = { "0", "1", "2", "3", "4", "5" };
	private int[] refreshTimes = { 0, 1, 3, 6, 12, 24 };
	/**
	 * Same scheme as the refresh arrays: the stored index selects scrollTimes[i], so index 2 shows
	 * 10.
	 */
	private String[] scrollItems = new String[3];
	private String[] scrollItemsValue = { "0", "1", "2" };
	private int[] scrollTimes = { 0, 5, 10 };
	/**
	 * Static, so the keys typed so far are shared by every instance of this activity and survive
	 * its recreation.
	 */
	private static String keyBuf = "";
	// Key sequence VOL_UP VOL_UP VOL_DOWN VOL_DOWN VOL_UP VOL_DOWN opens the hidden SLog dialog
	private static final String mappingKey = String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
	private static Boolean mSlogState = false;
	private TextView mSlogText = null;
	private EditText mSlogEdit = null;

	/**
	 * 99 means the location preference has not been changed on this screen; otherwise it holds the
	 * 0 or 1 last written to the DB.
	 */
	int changedLocation = 99;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		SLog.d("Tag", ">>>>> key down <<<<<<<< : " + keyCode);

		// The code is appended as decimal text, so a VOLUME_UP press (keycode 24) adds "24". A
		// match needs the whole buffer to equal the sequence, so an earlier stray key prevents a
		// match until the length check in setKeyBuffer clears the buffer.
		setKeyBuffer(String.valueOf(keyCode), true);

		if (getKeyBuffer().equals(mappingKey)) {
			showDialog(999);
			setKeyBuffer("", false);
		}

		// The key still goes to the superclass, so the volume keys keep their normal effect while
		// the sequence is typed.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 999:
			View slogView = LayoutInflater.from(this).inflate(
					R.layout.slog_dialog, null);

			mSlogText = (TextView) slogView.findViewById(R.id.username_view);
			mSlogEdit = (EditText) slogView.findViewById(R.id.username_edit);
			// The dialog starts from the live SLog flag, and the Ok handler toggles from this
			// copy.
			mSlogState = SLog.log_on;

			if (mSlogText != null) {
				if (true == mSlogState) {
					mSlogText.setText("SLog State : On");
				} else {
					mSlogText.setText("SLog State : Off");
				}
			}

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
							"SLog").setView(slogView).setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mSlogEdit != null && mSlogText != null) {
										// Only the exact expected code flips the state. Any other
										// text shows "Error" and leaves the state as it is.
										if (mSlogEdit.getText().toString()
												.equals("1234567890")) {
											if (false == mSlogState) {
												mSlogState = true;
												mSlogText
														.setText("SLog State : On");
												Toast.makeText(
														getBaseContext(),
														"Log On",
														Toast.LENGTH_SHORT)
														.show();
											} else if (true == mSlogState) {
												mSlogState = false;
												mSlogText
														.setText("SLog State : Off");
												Toast.makeText(
														getBaseContext(),
														"Log Off",
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(getBaseContext(),
													"Error", Toast.LENGTH_SHORT)
													.show();
										}

										// This runs on both match and mismatch, so a wrong code
										// persists the unchanged state again and clears the field.
										setSLog(mSlogState);
										mSlogEdit.setText("");
									}
									dialog.dismiss();
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void setKeyBuffer(String key, boolean isAdd) {
		if (true == isAdd) {
			keyBuf += key;
		} else {
			keyBuf = key;
		}

		// mappingKey is six two-digit codes, 12 characters, so the buffer is emptied once it grows
		// past 13, for example on the seventh key press.
		if (keyBuf.length() > mappingKey.length() + 1) {
			keyBuf = "";
		}
	}

	private String getKeyBuffer() {
		return keyBuf;
	}

	private void setSLog(boolean set) {
		// Persisting to "prefs_slog" keeps the choice, and SLog.log_on changes logging for the
		// running process at once.
		SharedPreferences settings = getSharedPreferences("prefs_slog", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("slog_on", set);
		editor.commit();

		SLog.log_on = set;
	}

	/**
	 * Set by onCreate so the first onResume skips a second init(). Later resumes reload values
	 * from the DB.
	 */
	boolean creating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without the extra, mAppWidgetId stays 0, and that id is what onPause broadcasts.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		addPreferencesFromResource(R.layout.menusettings);
		setActivityVisibleState(true);
		mDbHelper = new DBHelper(this);
		init();
		creating = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This nulls the preference fields and arrays, so init() must not run after onDestroy.
		cleanResource();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!creating) {
			init();
		}
		creating = false;
		setActivityVisibleState(true);
		SLog.setContext(this);
	}

	// Releases the DB helper and the preference references
	public void cleanResource() {
		mDbHelper.close();
		mDbHelper = null;

		unit_preferences = null;
		location_preferences = null;
		autoscroll_preferences = null;
		autorefresh_preferences = null;

		scrollItems = null;
		scrollItemsValue = null;
		scrollTimes = null;
		refreshItems = null;
		refreshItemsValue = null;
		refreshTimes = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		init();
	}

	@Override
	public boolean isActivityVisible() {
		return mIsVisible;
	}

	public void setActivityVisibleState(boolean onoff) {
		mIsVisible = onoff;
	}

	@Override
	protected void onPause() {
		super.onPause();		
		// A result is set only when the location was edited and now differs from the value loaded
		// by the last setValues, e.g. loaded 1 and unchecked to 0 gives result 19200 with flags=0.
		if (changedLocation != 99 && location != changedLocation) {
			SLog.e("", "location setting changed in menusettings");
			Intent intent = new Intent();
			intent.putExtra("flags", changedLocation);
			setResult(19200, intent);
		}

		setActivityVisibleState(false);

		// Sent on every pause, whether or not anything changed, so the widget redraws with the
		// current settings.
		Intent intent = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK from a child activity is passed on and closes this screen too.
		if (resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}

		if (requestCode == 0)
			init();
	}

	private void init() {

		setView();
		setEntries();
		setValues();
	}

	private void setView() {
		unit_preferences = (ListPreference) findPreference("unit");
		location_preferences = (CheckBoxPreference) findPreference("location");
		autoscroll_preferences = (ListPreference) findPreference("autoscroll");
		autorefresh_preferences = (ListPreference) findPreference("autorefresh");

		unit_preferences.setOnPreferenceChangeListener(this);
		location_preferences.setOnPreferenceChangeListener(this);
		autoscroll_preferences.setOnPreferenceChangeListener(this);
		autorefresh_preferences.setOnPreferenceChangeListener(this);
	}

	private void setEntries() {

		for (int i = 0; i < refreshTimes.length; i++) {
			if (i == 0) {
				refreshItems[i] = getString(R.string.refresh_time_none);
			} else {
				// Index 0 is labelled "none". Every other index formats its refreshTimes value,
				// e.g. index 3 shows 6, into the refresh_time_3h string.
				refreshItems[i] = String.format(
						getString(R.string.refresh_time_3h), refreshTimes[i]);
			}
		}

		autorefresh_preferences.setEntries(refreshItems);
		autorefresh_preferences.setEntryValues(refreshItemsValue);

		for (int i = 0; i < scrollTimes.length; i++) {
			if (i == 0) {
				scrollItems[i] = getString(R.string.refresh_time_none);
			} else {
				scrollItems[i] = String.format(getString(R.string.seconds),
						scrollTimes[i]);
			}
		}

		autoscroll_preferences.setEntries(scrollItems);
		autoscroll_preferences.setEntryValues(scrollItemsValue);

		unit_preferences
				.setEntries(new String[] { getString(R.string.centigrade),
						getString(R.string.farenheit) });
		unit_preferences.setEntryValues(new String[] { "0", "1" });
	}

	private void setValues() {
		int unit = mDbHelper.getTempScaleSetting();
		location = mDbHelper.getCurrentLocationSettings(); 
		int autoscroll = mDbHelper.getAutoscrollSettings();
		int autorefresh = mDbHelper.getAutoRefreshTime();

		unit_preferences
				.setSummary(unit == 1 ? getString(R.string.centigrade)
						: getString(R.string.farenheit));
		// DB value 1 means centigrade and list index 0 is centigrade, so the DB value and list
		// index are inverse: DB 1 gives index 0, DB 0 gives index 1.
		unit_preferences.setValueIndex(unit == 1 ? 0 : 1);

		location_preferences.setChecked(location == 1);
		location_preferences.setSummary(R.string.inform_enable_current_location);

		// The stored indexes select into the arrays, so autoscroll must be 0 to 2 and autorefresh
		// 0 to 5.
		autoscroll_preferences
				.setSummary(autoscroll == 0 ? getString(R.string.refresh_time_none)
						: getString(R.string.seconds, scrollTimes[autoscroll]));
		autoscroll_preferences.setValueIndex(autoscroll);

		autorefresh_preferences
				.setSummary(autorefresh == 0 ? getString(R.string.refresh_time_none)
						: getString(R.string.refresh_time_3h,
								refreshTimes[autorefresh]));
		autorefresh_preferences.setValueIndex(autorefresh);
	}

	
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		if (preference.getKey().equals("unit")) {
			SLog.e("", "unit setting"+((ListPreference) preference).getValue()+" "+newValue.toString());
			// For every key this method returns false at the end, so the framework never applies
			// newValue itself and each branch sets the value through setValueIndex.
			if (((ListPreference) preference).getValue()
					.equals(newValue.toString())) {				
				return false;
			}

			// Converts list index to DB value, e.g. picking "1" (farenheit) stores 0 and picking
			// "0" stores 1.
			final int retVal = mDbHelper
					.updateTempScale(Integer.parseInt(newValue.toString()) == 0 ? 1
							: 0);

			if (retVal == -1) {
				setResult(retVal);
				finish();

			} else {
				((ListPreference) preference).setValueIndex(Integer.parseInt(newValue
								.toString()));
				setValues();
			}

		} else if (preference.getKey().equals("location")) {
			int enable = 0;

			// The listener runs before the checkbox toggles, so isChecked is still the old state
			// and enable is its opposite: checked becomes 0, unchecked becomes 1.
			if (((CheckBoxPreference) preference).isChecked()) {
				enable = 0;
			} else {
				enable = 1;
			}

			final int retVal = mDbHelper
					.updateCurrentLocationSettings(enable);

			if (retVal == -1) {
				setResult(retVal);
				finish();

			} else {

				if (enable == 1) {
					((CheckBoxPreference) preference).setChecked(true);
				} else {
					((CheckBoxPreference) preference).setChecked(false);
				}
				// Recorded for onPause, which compares it with the value loaded at init.
				changedLocation = enable;
			}

		} else if (preference.getKey().equals("autoscroll")) {
			if (((ListPreference) preference).getValue()
					.equals(newValue.toString())) {
				return true;
			}

			final int retVal = mDbHelper
					.updateAutoScrollSettings(Integer.parseInt(newValue
							.toString()));

			if (retVal == -1) {
				setResult(retVal);
				finish();
			} else {
				// init() rebuilds entries and summaries before the new index is set, and setValues
				// then reloads everything from the DB.
				init();
				((ListPreference) preference).setValueIndex(Integer
						.parseInt(newValue.toString()));
				setValues();
			}

		} else if (preference.getKey().equals("autorefresh")) {
			if (((ListPreference) preference).getValue()
					.equals(newValue.toString())) {
				return true;
			}

			// A confirmation is offered only when the device has a SIM and refresh goes from off
			// ("0") to any nonzero interval.
			if (Util.simEnabled(this)
					&& ((ListPreference) preference).getValue().equals("0")
					&& Integer.parseInt(newValue.toString()) != 0) {

				// Defaults to true, so the dialog shows until the user ticks "dontshow" once.
				if (getSharedPreferences("config", MODE_PRIVATE).getBoolean(
						"CONFIRM_AUTOREFRESH", true)) {
					final Dialog confirm = CommonDialog.showDialog(this,
							1012, new DialogInteraction() {

								@Override
								public void click(int buttonType) {
									// Only button type 10 applies the change. Any other button
									// leaves the DB and the preference untouched.
									if (buttonType == 10) {
										final int retVal = mDbHelper
										.updateAutoRefreshTime(Integer
												.parseInt(newValue
														.toString()));

										if (retVal == -1) {
											setResult(retVal);
											finish();
										} else {
											Util.setAutorefreshSetting(MenuSettings.this,
													Integer.parseInt(newValue
															.toString()));

											// After the DB and Util settings are stored, this
											// reschedules the next refresh with the new interval.
											Util.getNextTime(getApplicationContext(), true, false);

											init();
											((ListPreference) preference).setValueIndex(Integer
													.parseInt(newValue.toString()));
											setValues();

										} 
									}

								}
							});

					// The checkbox is read on every dismissal, whichever button closed the dialog.
					confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							CheckBox chk = (CheckBox) confirm
									.findViewById(R.id.dontshow);
							if (chk.isChecked()) {
								SLog.e("", "on dismiss");
								SharedPreferences settings = getSharedPreferences(
										"config", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();

								editor.putBoolean(
										"CONFIRM_AUTOREFRESH",
										false);

								editor.commit();
							}
						}
					});

				} else {
					final int retVal = mDbHelper
					.updateAutoRefreshTime(Integer
							.parseInt(newValue
									.toString()));

					if (retVal == -1) {
						setResult(retVal);
						finish();
					} else {
						Util.setAutorefreshSetting(MenuSettings.this,
								Integer.parseInt(newValue
										.toString()));

						Util.getNextTime(getApplicationContext(), true, false);

						init();
						((ListPreference) preference).setValueIndex(Integer
								.parseInt(newValue.toString()));
						setValues();

					} 
				}

			} else if (Integer.parseInt(newValue.toString()) == 0) {	

				// Turning refresh off skips the getNextTime call and does not check the DB result.
				mDbHelper.updateAutoRefreshTime(Integer.parseInt(newValue.toString()));

				Util.setAutorefreshSetting(MenuSettings.this,
						Integer.parseInt(newValue.toString()));

				init();
				
				((ListPreference) preference).setValueIndex(Integer
						.parseInt(newValue.toString()));
				setValues();

			} else {
				// Covers a nonzero change that needs no confirmation: no SIM, or moving between
				// two nonzero intervals.
				final int retVal = mDbHelper
				.updateAutoRefreshTime(Integer
						.parseInt(newValue
								.toString()));

				if (retVal == -1) {
					setResult(retVal);
					finish();
				} else {
					Util.setAutorefreshSetting(MenuSettings.this,
							Integer.parseInt(newValue
									.toString()));

					Util.getNextTime(getApplicationContext(), true, false);

					init();
					((ListPreference) preference).setValueIndex(Integer
							.parseInt(newValue.toString()));
					setValues();

				} 
				}
		}
		return false;
	}
}
