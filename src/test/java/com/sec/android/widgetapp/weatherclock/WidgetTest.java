package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	@Test
	public void emptyWidgetShowsAddCityAndTapOpensMenuAdd() throws Exception {
		int id = Host.placeWidget(7);
		View widget = Host.widget(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.nodata).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.notempty_city).getVisibility());

		Intent opened = Host.tapWidget(id, R.id.backcell);
		assertEquals(MenuAdd.class.getName(), opened.getComponent().getClassName());
		assertEquals(1999, opened.getIntExtra("flags", 0));
		assertEquals(id, opened.getIntExtra("appWidgetId", -1));
	}
}
