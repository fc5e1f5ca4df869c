/*
 * Finds the device position and then fetches the weather for it, posting the results to a caller's
 * Handler. A caller starts with performGetCurrentLocation or getLastLocation, which picks a
 * provider, may register the listener, and arms a 30-second timer. The first fix arrives in
 * updateWithNewLocation, which stops the search and starts addCityWeatherFromProvider on a
 * background thread. That thread makes two HTTP requests and posts what 200 with a Bundle on
 * success, or 1010 on any failure; 201 reports that no provider is enabled and 202 that the timer
 * expired. The coordinates, the cancel flag, cancelRequested and the worker thread in th are
 * shared by the caller, the listener, the timer thread and the worker thread.
 */
package com.sec.android.widgetapp.weatherclock;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherResponseParser;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.InputSource;

public class MyCurrentLocation {
	private boolean isLocation = false;
	/**
	 * Set by callers and by cancelGetLastLocation. The timeout fallback runs only when it is 1,
	 * and starting a search or calling performCurrentLocation resets it to 0.
	 */
	private int cancelFlag = 0;
	private boolean isNewLocationApplied = true;
	/**
	 * When true, getCurrentProvider considers only the network provider; each
	 * performGetCurrentLocation call overwrites it.
	 */
	boolean networkOnly = false;
	Handler currentLocationHandler;
	private LocationManager locationManager;

	private Thread mHttpThread = null;
	private Context ctx = null;
	Timer timer;
	private double latitude;
	private double longitude;
	boolean cancelRequested = false;
	private AccuWeatherUrlManager urlManager = null;
	private DBHelper dbHelper = null;

	public MyCurrentLocation(Context ctx) {
		this.ctx = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		urlManager = new AccuWeatherUrlManager(ctx);
		dbHelper = new DBHelper(ctx);
	}

	public void setCancelFlag(int flag) {
		cancelFlag = flag;
	}

	public int getCancelFlag() {
		return cancelFlag;
	}

	public boolean isGetLocation() {
		return isLocation;
	}

	private void setIsLocation(boolean isLoc) {
		isLocation = isLoc;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double lat) {
		latitude = lat;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double lon) {
		longitude = lon;
	}

	/**
	 * Filled by getCurrentProvider and read by getCurrentLocation, so a provider must be chosen
	 * before updates are requested.
	 */
	private String chosenProvider;

	/**
	 * Returns 1 when a usable provider was found and stored in chosenProvider, and 0 otherwise. In
	 * normal mode, any enabled GPS or network provider lets getBestProvider choose among the
	 * enabled ones.
	 */
	private int getCurrentProvider() {
		SLog.e("", "mcl getCurrentProvider");
		int resultProvider = 0;
		if (!networkOnly) {
			// normal case : use all provider
			boolean bGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean bNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (bGPS || bNetwork) {
				resultProvider = 1;
				chosenProvider = locationManager.getBestProvider(new Criteria(), true);
				SLog.e("", String.format("-- DEBUG GPS MCL -- getCurrentProvider provider : %s", chosenProvider));
			}
		} else {
			// use network provider only
			boolean bNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (bNetwork) {
				resultProvider = 1;
				chosenProvider = LocationManager.NETWORK_PROVIDER;
				SLog.e("", String.format("-- DEBUG GPS MCL -- getCurrentProvider provider : %s", chosenProvider));
			}
		}
		return resultProvider;
	}

	public void getCurrentLocation() {
		SLog.e("", "mcl getCurrentLocation");
		// Zero minimum time and zero minimum distance ask for every update; the listener is
		// removed on the first non-null fix through cancelGetLastLocation.
		locationManager.requestLocationUpdates(chosenProvider, 0, 0, locationListener);

	}

	public void performGetCurrentLocation(Handler handler, int useProvider, boolean bDetectTimer) {

		networkOnly = false;
		SLog.e("", "mcl performGetCurrentLocation - only use network provider:" + networkOnly);
		currentLocationHandler = handler;
		// A new search starts only if no weather thread is running, or if a nonzero cancel flag
		// shows the earlier one was abandoned; otherwise the call does nothing.
		if ((th == null || (!th.isAlive())) || getCancelFlag() != 0) {
			handler.removeCallbacks(null);
			setCancelFlag(0);
			getLastLocation(handler, useProvider, bDetectTimer);
		}
	}

	public void performGetCurrentLocation(Handler handler, int useProvider, boolean bDetectTimer, boolean manualOnly) {
		networkOnly = manualOnly;
		SLog.e("", "mcl performGetCurrentLocation - only use network provider:" + manualOnly);
		currentLocationHandler = handler;
		if ((th == null || (!th.isAlive())) || getCancelFlag() != 0) {
			handler.removeCallbacks(null);
			setCancelFlag(0);
			getLastLocation(handler, useProvider, bDetectTimer);
		}
	}

	/**
	 * Uses the stored latitude and longitude, which hold the last fix or setter values, or 0.0 if
	 * neither has happened. The weather fetch runs only when a URL can be built from them.
	 */
	public void performCurrentLocation(Handler handler) {
		SLog.e("", "mcl performCurrentLocation");
		setCancelFlag(0);
		URL url = urlManager.makeUrlForLocGetData(String.valueOf(latitude), String.valueOf(longitude));
		if (url != null) {
			addCityWeatherFromProvider(String.valueOf(latitude), String.valueOf(longitude), handler);
		}
	}

	public void stopHttpThread() {
		SLog.e("", "mcl stopHttpThread");
		if (mHttpThread != null) {
			if (mHttpThread.isAlive()) {
				mHttpThread.interrupt();
			}
			mHttpThread = null;
		}
	}

	/**
	 * Runs the fetch on a new daemon thread that replaces and interrupts any earlier one held in
	 * th. The first request only has to succeed. The second, keyed by the city's location and the
	 * stored temperature scale, supplies the forecast. Every failure posts 1010, while a cancelled
	 * run returns without posting anything.
	 */
	public void addCityWeatherFromProvider(final String latitude, final String longitude, final Handler handler) {
		SLog.e("", "mcl addCityWeatherFromProvider");
		cancelRequested = false;

		Thread t = new Thread() {
			@Override
			public void run() {
				URL url = urlManager.makeUrlForLocGetData(latitude, longitude);
				HttpURLConnection conn = null;
				String ip = Proxy.getHost(ctx);
				int port = Proxy.getPort(ctx);
				int statusCode;
				try {
					// A missing or empty system proxy host means a direct connection; otherwise
					// the request goes through an HTTP proxy at that host and port.
					if (ip == null || ip.isEmpty()) {
						conn = (HttpURLConnection) url.openConnection();
					} else {
						InetSocketAddress addr = new InetSocketAddress(ip, port);
						java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
						conn = (HttpURLConnection) url.openConnection(proxy);
					}
					// The 30-second connect and read limits bound how long the thread can block
					// before the failure path posts 1010.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					if (!conn.usingProxy()) {
						conn.connect();
					}
					statusCode = conn.getResponseCode();
				} catch (Exception e) {
					handler.sendEmptyMessage(1010);
					return;
				}

				// Any status other than 200, like a missing city further down, ends in a 1010
				// message.
				switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
					// cancelRequested is checked after each network step, because
					// cancelGetLastLocation sets it while this thread may be blocked.
					if (cancelRequested) {
						return;
					}

					AccuWeatherResponseParser parser = new AccuWeatherResponseParser();
					String timeStamp = Util.getTimestamp();
					InputSource input;
					CityInfo info;
					try {
						input = new InputSource(conn.getInputStream());
						info = LiveWeatherSource.cityFromCoordsStr(LiveWeatherSource.d2s(getLatitudeD()),
								LiveWeatherSource.d2s(getLongitudeD()));

					} catch (IOException e) {
						handler.sendEmptyMessage(1010);
						return;
					}
					// The city comes from the coordinates, so the answer is not read; this releases it.
					conn.disconnect();
					if (info != null) {
						LiveWeatherSource.putCoords(ctx, info.getLocation(), info.getLatitude(), info.getLongitude());
					}

					if (info != null) {
						if (cancelRequested) {
							return;

						}
						DetailWeatherInfo detailinfo;
						InputSource is;

						int tempScale = dbHelper.getTempScaleSetting();
						// The city's coordinates are replaced with the request strings, so the
						// posted CityInfo carries exactly the coordinates that were searched.
						info.setLatitude(latitude);
						info.setLongitude(longitude);
						info.setProvider(1);
						url = urlManager.makeUrlForGetDetailData(info.getLocation(), tempScale);
						HttpURLConnection conn2 = null;
						try {
							if (ip == null || ip.isEmpty()) {
								conn2 = (HttpURLConnection) url.openConnection();
							} else {
								InetSocketAddress addr = new InetSocketAddress(ip, port);
								java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
								conn2 = (HttpURLConnection) url.openConnection(proxy);
							}
							conn2.setConnectTimeout(30000);
							conn2.setReadTimeout(30000);
							if (!conn2.usingProxy()) {
								conn2.connect();
							}
							statusCode = conn2.getResponseCode();
						} catch (Exception e) {
							handler.sendEmptyMessage(1010);
							return;
						}

						switch (statusCode) {
						case HttpURLConnection.HTTP_OK:
							if (cancelRequested) {
								return;
							}
							parser = new AccuWeatherResponseParser();
							try {
								is = new InputSource(conn2.getInputStream());
								detailinfo = LiveWeatherSource.detailFromBodyInput(is, tempScale);
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1010);
								return;
							}
							if (detailinfo != null) {
								if (cancelRequested) {
									return;
								}
								// The success message has what 200 and a Bundle holding
								// "cityinfo", "today", and one forecast per index under the keys
								// "0", "1" and so on; a forecast size of 3 gives the keys "0" to
								// "2".
								Message msg = Message.obtain();
								Bundle data = new Bundle();
								data.putParcelable("cityinfo", info);
								data.putParcelable("today", detailinfo.getTodayWeatherInfo());

								msg.setData(data);
								msg.what = HttpURLConnection.HTTP_OK;

								for (int i = 0; i < detailinfo.getForcastSize(); i++) {
									data.putParcelable(String.valueOf(i), detailinfo.getForecastInfo(i));
								}
								handler.sendMessage(msg);
							}

							else {
								handler.sendEmptyMessage(1010);
							}
							break;

						default:
							handler.sendEmptyMessage(1010);
							break;
						}
					} else {
						handler.sendEmptyMessage(1010);
					}

					break;

				default:
					handler.sendEmptyMessage(1010);
					break;
				}

			}

		};
		// performGetCurrentLocation checks th through isAlive, so only the latest thread counts as
		// running.
		if (th != null && th.isAlive()) {
			th.interrupt();
		}
		th = t;
		t.setDaemon(true);
		t.start();
	}

	Thread th;

	public void getLastLocation(Handler handler, int useProvider, final boolean bDetectTimer) {
		SLog.e("", "mcl getLastLocation");
		currentLocationHandler = handler;
		// Each search starts without a fix, so a fix from an earlier search cannot skip the fallback.
		setIsLocation(false);
		int resultProvider = getCurrentProvider();
		if (1 == resultProvider) {
			// useProvider 0 registers the location listener; any other value skips registration
			// and only arms the timer.
			if (useProvider == 0) {
				getCurrentLocation();
			}

			// A search started while an earlier one waits replaces its timer.
			if (timer != null) {
				timer.cancel();
			}
			// The task cancels searchTimer rather than the timer field, so it stops its own timer
			// even after a later search has replaced the field.
			final Timer searchTimer = new Timer();
			timer = searchTimer;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// timeout
					if (true != isGetLocation() && 1 == getCancelFlag()) {
						SLog.e("haksoo", "cancel flag 1");
						performCurrentLocation(currentLocationHandler);
					}

					// When requested, 202 is posted on every expiry, whether or not the fallback
					// ran.
					if (bDetectTimer) {
						SLog.e("", "detectingtimelimit");
						currentLocationHandler.sendEmptyMessage(202);
					}
					removeLocationListener();
					// One-shot: the timer's thread ends with its task.
					searchTimer.cancel();
				}
			}, 30000L);
		} else {
			// error
			SLog.e("", "provider error");
			// 201 tells the caller that no usable provider is enabled; in network-only mode, that
			// means the network provider is off.
			currentLocationHandler.sendEmptyMessage(201);
		}
	}

	/**
	 * Stops all work for the current search: the listener, the pending timer, and the weather
	 * thread, whose run ends at its next cancelRequested check. The given flag is stored;
	 * updateWithNewLocation passes 0 after a fix.
	 */
	public void cancelGetLastLocation(int cancelFlag) {
		SLog.e("", "mcl cancelGetLastLocation");
		this.cancelRequested = true;
		removeLocationListener();
		if (timer != null) {
			timer.cancel();
		}
		setCancelFlag(cancelFlag);
		if (th != null) {
			th.interrupt();
			th = null;
		}
		stopHttpThread();
	}

	private final LocationListener locationListener = new LocationListener() {
		// 프로바이더에서 지정한 시간, 거리가 지나면 호출된다.
		public void onLocationChanged(Location location) {
			SLog.e("", "-- DEBUG GPS MCL -- LocationListener onLocationChanged");
			updateWithNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
			SLog.e("", String.format("-- DEBUG GPS MCL -- LocationListener onProviderDisabled : %s", provider));
		}

		public void onProviderEnabled(String provider) {
			SLog.e("", String.format("-- DEBUG GPS MCL -- LocationListener onProviderEnabled : %s", provider));
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			SLog.e("", String.format("-- DEBUG GPS MCL -- LocationListener onStatusChanged : %s / %d / %s", provider,
					status, extras.toString()));
		}
	};

	private void updateWithNewLocation(Location location) {
		SLog.e("", "mcl updateWithNewLocation");

		if (location != null) {
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
			setIsLocation(true);
			// Cancelling must come before the fetch. cancelGetLastLocation sets cancelRequested,
			// and addCityWeatherFromProvider clears it again; in the reverse order the new thread
			// would see the flag and quit. Cancelling also stops the timer, so the timeout
			// fallback does not run.
			cancelGetLastLocation(0);
			SLog.e("", String.format("-- DEBUG GPS MCL -- updating Location Latitude: %s, Longitude: %s, provider: "
					+ location.getProvider(), getLatitude(), getLongitude()));
			addCityWeatherFromProvider(String.valueOf(latitude), String.valueOf(longitude), currentLocationHandler);

		} else {
			// A null location only clears the fix flag; the search keeps waiting for the timer.
			setIsLocation(false);
		}
	}

	public void removeLocationListener() {
		SLog.e("", "mcl removeLocationListener");
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Returns the same value as getLatitude; the worker thread reads it when deriving the city.
	 */
	public double getLatitudeD() {
		return latitude;
	}

	public double getLongitudeD() {
		return longitude;
	}
}
