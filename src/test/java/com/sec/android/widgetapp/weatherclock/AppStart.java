package com.sec.android.widgetapp.weatherclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (run by start.sh, not by the test suite): places the widget as a home screen
 * would, prints what it shows, taps it and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.useStandIn();
		int id = Host.placeWidget(1);
		System.out.println("== The widget shows:\n" + Host.shown(Host.widget(id)));
		Intent opened = Host.tapWidget(id, R.id.backcell);
		System.out.println("== Tapped, it opens " + opened.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
				.setup().get();
		Host.idle();
		System.out.println("== That screen shows:\n" + Host.shown(screen.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("== with the dialog:\n" + Host.shown(dialog.getWindow().getDecorView()));
	}
}
