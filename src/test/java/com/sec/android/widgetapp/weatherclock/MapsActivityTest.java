package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.CityDBHelper;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.view.MyMapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	@Test
	public void mapOpensFromAddSearchAndDetailWithOneMarkerPerCity() throws Exception {
		HashSet<String> catalogue = new HashSet<String>();
		for (CityInfo c : new CityDBHelper(Host.app()).getRegionCities(7)) {
			catalogue.add(c.getLocation());
		}
		HashSet<String> names = new HashSet<String>();

		// Add screen: the region comes from the SIM's country (450, South Korea: Asia).
		setSim("45005");
		Intent fromAdd = mapFrom(start(MenuAdd.class, 1999), R.id.map_btn);
		assertEquals(-21000, fromAdd.getIntExtra("launcher", 0));
		assertEquals(21310015, fromAdd.getIntExtra("latitude", 0));
		ArrayList<MapCityInfo> cities = fromAdd.getParcelableArrayListExtra("mapweather");
		for (MapCityInfo c : cities) {
			names.add(c.getLocation());
		}
		assertEquals(catalogue, names);
		MapsActivity map = open(fromAdd);
		// The map starts at zoom 5 with the zoom-5 cities; at zoom 9 every city has its marker.
		assertEquals(zoomFive(cities), map.myitems.size());
		mapView(map).getController().setZoom(9);
		frame(map);
		assertEquals(catalogue.size(), map.myitems.size());

		// Search screen, no SIM: Europe.
		setSim("");
		Intent fromSearch = mapFrom(start(MenuSearch.class, 32999), R.id.search_map_btn);
		assertEquals(-21100, fromSearch.getIntExtra("launcher", 0));
		assertEquals(53224921, fromSearch.getIntExtra("latitude", 0));
		assertEquals(catalogue.size(), fromSearch.getParcelableArrayListExtra("mapweather").size());

		// Detail screen: centred on the shown city.
		Host.saveCity("Seoul");
		Intent fromDetail = mapFrom(start(WeatherClockDetail.class, 0), R.id.detailmapbt);
		assertEquals("Seoul", fromDetail.getStringExtra("pre_loc"));
		assertEquals(37.5665, fromDetail.getDoubleExtra("pre_lat", 0), 1e-6);
		assertEquals(catalogue.size(), fromDetail.getParcelableArrayListExtra("mapweather").size());

		// A city saved from the current location is named by its coordinates, and the map centres on it too.
		String here = saveLocated("13.7", "100.55");
		fromDetail = mapFrom(Robolectric.buildActivity(WeatherClockDetail.class, new Intent(Host.app(),
				WeatherClockDetail.class).putExtra("searchlocation", here)).setup().get(), R.id.detailmapbt);
		assertEquals(here, fromDetail.getStringExtra("pre_loc"));
		assertEquals(100.55, fromDetail.getDoubleExtra("pre_lon", 0), 1e-6);
		assertEquals(catalogue.size() + 1, fromDetail.getParcelableArrayListExtra("mapweather").size());
	}

	@Test
	public void tappedMarkerIsAddedOrOpensItsDetail() throws Exception {
		// Add screen: the city comes back with result 300 and is saved with its weather.
		MenuAdd add = start(MenuAdd.class, 1999);
		Intent fromAdd = mapFrom(add, R.id.map_btn);
		MapsActivity map = open(fromAdd);
		tap(map, "Lisbon");
		assertEquals(300, shadowOf(map).getResultCode());
		shadowOf(add).receiveResult(fromAdd, 300, shadowOf(map).getResultIntent());
		DBHelper db = new DBHelper(Host.app());
		assertTrue(Host.waitFor(() -> db.getMainWeatherInfo("Lisbon") != null));
		assertTrue(db.isRegisteredToCityList("Lisbon"));

		// Search screen: the city's detail opens with its weather.
		map = open(mapFrom(start(MenuSearch.class, 32999), R.id.search_map_btn));
		tap(map, "Tokyo");
		WeatherClockSearchDetail preview = detailOf(map, "Tokyo");

		// Preview screen: its map shows that city alone, whose marker opens the detail again.
		map = open(mapFrom(preview, R.id.detailmapbt));
		assertEquals(1, map.myitems.size());
		tap(map, "Tokyo");
		detailOf(map, "Tokyo");

		// Detail screen: an unsaved city opens its detail, and once added there the map returns to
		// the detail screen on its page; the saved one is selected.
		WeatherClockDetail detail = start(WeatherClockDetail.class, 0);
		Intent fromDetail = mapFrom(detail, R.id.detailmapbt);
		IntentForResult toMap = shadowOf(detail).getNextStartedActivityForResult();
		map = open(fromDetail);
		tap(map, "Madrid");
		preview = detailOf(map, "Madrid");
		IntentForResult toPreview = shadowOf(map).getNextStartedActivityForResult();
		preview.findViewById(R.id.citylistimgbtn).performClick();
		Host.returnResult(map, toPreview, preview);
		assertTrue(map.isFinishing());
		Host.returnResult(detail, toMap, map);
		assertEquals("Madrid", shownCity(detail));
		ActivityController<MapsActivity> saved = Robolectric.buildActivity(MapsActivity.class, fromDetail).setup();
		tap(saved.get(), "Lisbon");
		assertEquals(Activity.RESULT_OK, shadowOf(saved.get()).getResultCode());
		saved.pause();
		assertEquals(WeatherClockDetail.class.getName(), started(saved.get()).getComponent().getClassName());
		assertEquals("Lisbon", Util.getLastSelectedLocation(Host.app()));
		Host.returnResult(detail, toMap, saved.get());
		assertEquals("Lisbon", shownCity(detail));
		db.close();
	}

	@Test
	public void searchOnTheMapListsTheStandInsPlacesAndShowsThePickedOne() throws Exception {
		MapsActivity map = open(mapFrom(start(MenuAdd.class, 1999), R.id.map_btn));
		TextView text = (TextView) map.findViewById(R.id.menu_add_search_edittext);
		View search = map.findViewById(R.id.menu_add_search_button);

		text.setText(" ");
		search.performClick();
		assertEquals(map.getString(R.string.error_text_input_filled), ShadowToast.getTextOfLatestToast());

		// The map's own names match case-sensitively, so "new" goes to the stand-in.
		text.setText("new");
		search.performClick();
		// The choice list follows the loading dialog, which has no list.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
		AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[New Delhi, Delhi, India, New York, New York, United States, New Orleans, Louisiana, United States]",
				Arrays.toString(shadowOf(places).getItems()));
		shadowOf(places).clickOnItem(1);
		places.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> map.zoomlist.size() == 1 && map.zoomlist.get(0).getCity().equals("New York")));
		assertEquals(1, map.myitems.size());
	}

	/** On a screen larger than 480x800 each marker still has its picture, so a tap picks its city. */
	@Test
	@Config(qualifiers = "w720dp-h1280dp")
	public void markersOnA720x1280ScreenCanBeTapped() {
		MapsActivity map = open(threeCities());
		tap(map, "Lisbon");
		assertEquals(300, shadowOf(map).getResultCode());
		assertEquals("Lisbon", ((MapCityInfo) shadowOf(map).getResultIntent().getParcelableExtra("cityinfo")).getCity());
	}

	/** Cancelling the choice among several names found on the map leaves the markers' cities to the tap. */
	@Test
	public void cancelledChoiceLeavesTheTappedMarkersCity() {
		MapsActivity map = open(threeCities());
		((TextView) map.findViewById(R.id.menu_add_search_edittext)).setText("L");
		map.findViewById(R.id.menu_add_search_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		tap(map, "Lisbon");
		assertEquals("Lisbon", ((MapCityInfo) shadowOf(map).getResultIntent().getParcelableExtra("cityinfo")).getCity());
	}

	@Test
	public void closingTheMapReturnsToTheScreenItsLauncherNames() {
		assertEquals(MenuAdd.class.getName(), closed(-21000, false));
		assertEquals(MenuSearch.class.getName(), closed(-21100, false));
		// From the detail screen the map button and Back both lead back to the detail.
		assertEquals(WeatherClockDetail.class.getName(), closed(-83300, false));
		assertEquals(WeatherClockDetail.class.getName(), closed(-83300, true));
	}

	@Test
	public void withoutNetworkTheMapDoesNotOpenAndItsSearchSaysSo() throws Exception {
		Host.saveCity("Seoul");
		MapsActivity map = bare(-21000).get();
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String unavailable = Host.app().getString(R.string.message_network_unavailable);
		for (Activity screen : new Activity[] { start(MenuAdd.class, 1999), start(MenuSearch.class, 32999),
				start(WeatherClockDetail.class, 0) }) {
			ShadowToast.reset();
			screen.findViewById(screen instanceof MenuSearch ? R.id.search_map_btn
					: screen instanceof MenuAdd ? R.id.map_btn : R.id.detailmapbt).performClick();
			Host.idle();
			assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		((TextView) map.findViewById(R.id.menu_add_search_edittext)).setText("new");
		map.findViewById(R.id.menu_add_search_button).performClick();
		assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
	}

	/** Closes a map started by the given launcher, by its map button or Back, and names the screen that opens. */
	private static String closed(int launcher, boolean back) {
		ActivityController<MapsActivity> map = bare(launcher);
		if (back) {
			map.get().onBackPressed();
		} else {
			map.get().findViewById(R.id.map_btn).performClick();
		}
		assertTrue(map.get().isFinishing());
		map.pause();
		Intent next = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
		return next.getComponent().getClassName();
	}

	/** A map started by the given launcher with no cities. */
	private static ActivityController<MapsActivity> bare(int launcher) {
		return Robolectric.buildActivity(MapsActivity.class, new Intent(Host.app(), MapsActivity.class)
				.putParcelableArrayListExtra("mapweather", new ArrayList<MapCityInfo>()).putExtra("launcher", launcher))
				.setup();
	}

	/** A map started by the add screen with Paris, Lisbon and London, all shown at zoom 5. */
	private static Intent threeCities() {
		ArrayList<MapCityInfo> cities = new ArrayList<MapCityInfo>();
		for (String[] row : new String[][] { { "Paris", "48.8566", "2.3522" }, { "Lisbon", "38.7223", "-9.1393" },
				{ "London", "51.5074", "-0.1278" } }) {
			MapCityInfo c = new MapCityInfo();
			c.setCity(row[0]);
			c.setLocation(row[0]);
			c.setLatitude(row[1]);
			c.setLongitude(row[2]);
			c.setZoomlevel(5);
			cities.add(c);
		}
		return new Intent(Host.app(), MapsActivity.class).putParcelableArrayListExtra("mapweather", cities)
				.putExtra("launcher", -21000).putExtra("flags", 24999);
	}

	/** The detail screen that a tapped marker starts, shown with the city's weather. */
	private static WeatherClockSearchDetail detailOf(MapsActivity map, String city) throws Exception {
		Intent intent = started(map);
		assertEquals(WeatherClockSearchDetail.class.getName(), intent.getComponent().getClassName());
		WeatherClockSearchDetail detail = Robolectric.buildActivity(WeatherClockSearchDetail.class, intent).setup().get();
		String shown = Host.shown(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("\n" + city + "\n"));
		return detail;
	}

	private static String shownCity(WeatherClockDetail detail) {
		return ((TextView) ((WeatherClockGallery) detail.findViewById(R.id.gallery)).getSelectedView()
				.findViewById(R.id.detailtext)).getText().toString();
	}

	private static int zoomFive(ArrayList<MapCityInfo> cities) {
		int n = 0;
		for (MapCityInfo c : cities) {
			n += c.getZoomlevel() == 5 ? 1 : 0;
		}
		return n;
	}

	private static void setSim(String operator) {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
	}

	private static <T extends Activity> T start(Class<T> screen, int flags) {
		return Robolectric.buildActivity(screen, new Intent(Host.app(), screen).putExtra("flags", flags)
				.putExtra("appWidgetId", 7)).setup().get();
	}

	/** Presses a screen's map button and returns the map intent it starts. */
	private static Intent mapFrom(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		Intent map = started(screen);
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// The last reply starts the map, and no other reply starts it again.
		Host.idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		return map;
	}

	private static Intent started(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
		return next[0];
	}

	private static MapsActivity open(Intent intent) {
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		Host.idle();
		return map;
	}

	/** Draws the window as the system does after a change, then lets the map's 500 ms check run. */
	private static void frame(Activity activity) {
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static MyMapView mapView(MapsActivity map) {
		return (MyMapView) map.findViewById(R.id.mapView);
	}

	/** Pans the map to the city and taps just above the point, on its marker. */
	private static void tap(MapsActivity map, String city) {
		MyMapView view = mapView(map);
		for (MapCityInfo c : map.zoomlist) {
			if (c.getCity().equals(city)) {
				view.getController().animateTo(new GeoPoint((int) (Double.parseDouble(c.getLatitude()) * 1E6),
						(int) (Double.parseDouble(c.getLongitude()) * 1E6)));
			}
		}
		Host.idle();
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f - 20;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** Saves a position with its weather as the add screen saves the current location; returns its name. */
	private static String saveLocated(String lat, String lon) throws Exception {
		CityInfo city = LiveWeatherSource.cityFromCoordsStr(lat, lon);
		DBHelper db = new DBHelper(Host.app());
		DetailWeatherInfo weather = LiveWeatherSource.detailFromBodyStr(
				Host.get(new AccuWeatherUrlManager(Host.app()).makeUrlForLocGetData(lat, lon)), db.getTempScaleSetting());
		db.insertCity(city, false);
		db.insertWeatherMainInfo(city.getLocation(), weather);
		db.insertDetailInfo(city.getLocation(), weather);
		db.close();
		return city.getLocation();
	}
}
