/*
 * Robolectric test of the add screen's search. It types part of a name and checks the type-ahead
 * rows. It then presses the search button and waits until the list is replaced by the searched
 * rows, whose order differs from the typed matches.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAddSearchTest {
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	/**
	 * Typing lists the catalogue's matches (Busan first); the search button replaces them with the
	 * stand-in's answer: at most ten, names starting with the text first, each with its region.
	 */
	@Test
	public void searchButtonShowsTheStandInsCitiesAsRows() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// text is typed. The flags extra is passed as given.
		MenuAdd screen = Robolectric.buildActivity(MenuAdd.class, new Intent().putExtra("flags", 1999)).setup().get();
		((TextView) screen.findViewById(R.id.menu_add_search_edittext)).setText("san");
		// Called between typing and reading the rows, so the check sees the list after the text
		// change has been handled.
		Host.idle();
		ListView list = screen.getListView();
		assertTrue(Host.shown(list).startsWith("Busan\n"));

		screen.findViewById(R.id.menu_add_search_button).performClick();
		// The searched rows may come later than the click, so the test polls until both the count
		// and the first name match instead of asserting at once.
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && Host.shown(list).startsWith("San Antonio\n")));
		assertTrue(Host.shown(list).startsWith("San Antonio\nTexas, United States\nSan Diego\nCalifornia, United States\n"));
		// Position 9 is the last of the ten rows, so Busan, first among the typed matches, ends up
		// at the bottom of the searched list.
		assertEquals("Busan", ((CityInfo) list.getItemAtPosition(9)).getCity());
	}
}
