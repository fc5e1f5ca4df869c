/*
 * Keeps a broadcast receiver and a settings observer registered for as long as the service lives.
 * DateFormatObserver turns a change to the system date_format setting into a
 * "clock.date_format_changed" broadcast, which the receiver handles by refreshing the widgets and
 * resetting the applied flag. Time, date and time-zone changes send the widget update action, and
 * screen off and on stop or restart the widget's scrolling. onDestroy undoes both registrations
 * made in onCreate.
 */
package com.sec.android.widgetapp.weatherclock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

public class WeatherService extends Service {
	private DateFormatObserver mDateFormatObserver;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SLog.e("ClockWeather", "action");
			if(intent != null) {
				String action = intent.getAction();
				SLog.e("ClockWeather", "action : "+action.toString());
				if(action.equals("clock.date_format_changed")) {
					// The widgets are redrawn first, and the applied flag is reset to false only
					// after that.
					WeatherWidgetProvider.updateWeather(context, AppWidgetManager.getInstance(context), 0, false);
					Util.setDateFormatApplied(context, false);
				}else if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)
						|| action.equals(Intent.ACTION_DATE_CHANGED)
						|| action.equals(Intent.ACTION_TIME_CHANGED)) {
					// Date change
				
					WeatherService.this.sendBroadcast(new Intent(
							"com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE"));
				}else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
					WeatherWidgetProvider.DisableHandler();
				} else if(action.equals(Intent.ACTION_SCREEN_ON)) {
					WeatherWidgetProvider.startScroll();
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("clock.date_format_changed");
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);		
		
		registerReceiver(mReceiver, filter);
		mDateFormatObserver = new DateFormatObserver();
		getContentResolver().registerContentObserver(
				Uri.parse("content://settings/system/date_format"), true, mDateFormatObserver);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		SLog.e("ClockWeather", "Serviece Start");
		// START_STICKY asks the system to recreate the service after it is killed, which restores
		// the registrations made in onCreate.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(mDateFormatObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private class DateFormatObserver extends ContentObserver {
		public DateFormatObserver() {
			// The Handler is created in onCreate on the service's main thread, so onChange runs
			// there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Sending a broadcast instead of acting here routes observer changes through the same
			// receiver branch as external date-format broadcasts.
			sendBroadcast(new Intent("clock.date_format_changed"));
		}
	}
}
