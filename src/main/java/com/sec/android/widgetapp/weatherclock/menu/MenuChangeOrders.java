/*
 * Keeps the saved cities in memory while the user reorders them. onCreate loads them from DBHelper
 * into one list, and that same list backs a single-choice ListView. The up and down buttons move
 * the checked row inside that list through moveChecked, and nothing reaches the database until the
 * done button writes the whole list with updateCityListOrder. After a successful write it
 * broadcasts a widget update for the id taken from the launching intent. The DBHelper lives from
 * onCreate to onDestroy, and the visibility flag follows onResume and onPause.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.util.ArrayList;

/**
 * Saved cities in their display order. The user picks a row and moves it up or down; Done
 * stores the new order, Cancel leaves it unchanged.
 */
public class MenuChangeOrders extends ListActivity implements IActivityVisibleState {
	/**
	 * The adapter is built on this very list, so reordering it and calling notifyDataSetChanged
	 * changes what is shown, and done saves exactly this order.
	 */
	private ArrayList<CityListItem> mInfoList;
	private ArrayAdapter<CityListItem> mAdapter;
	private DBHelper mDbHandler;
	private int mAppWidgetId;
	boolean mIsVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuchangeorders);
		setActivityVisibleState(true);
		SLog.setContext(MenuChangeOrders.this);
		// Falls back to 0 when the intent has no widget id, and that 0 is then sent in the update
		// broadcast.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		mDbHandler = new DBHelper(this);
		mInfoList = mDbHandler.getAllCityList();
		// getView reuses a recycled row when one is given, otherwise it inflates the two-line
		// layout; text1 gets the city name and text2 the state.
		mAdapter = new ArrayAdapter<CityListItem>(this, android.R.layout.simple_list_item_activated_2, mInfoList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = convertView;
				if (v == null)
					v = getLayoutInflater().inflate(android.R.layout.simple_list_item_activated_2, parent, false);
				CityListItem city = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(city.getCityName());
				((TextView) v.findViewById(android.R.id.text2)).setText(city.getState());
				return v;
			}
		};
		// Single choice makes getCheckedItemPosition give one row, or INVALID_POSITION when none
		// is picked, which moveChecked relies on.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(mAdapter);
		setButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper opened in onCreate is closed here, once the screen is gone.
		mDbHandler.close();
		mDbHandler = null;
	}

	public boolean isActivityVisible() {
		return mIsVisible;
	}

	public void setActivityVisibleState(boolean onoff) {
		mIsVisible = onoff;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		setActivityVisibleState(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setActivityVisibleState(true);
		SLog.setContext(MenuChangeOrders.this);
	}

	private void setButton()
	{
		findViewById(R.id.changeorders_up).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveChecked(-1);
			}
		});
		findViewById(R.id.changeorders_down).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveChecked(1);
			}
		});
		findViewById(R.id.changeorders_done).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 999 closes the calling list too, as after the other failed writes.
				if (mDbHandler.updateCityListOrder(mInfoList) == -1)
				{
					setResult(999);
					finish();
					return;
				}
				// Carries the widget id so that widget redraws with the new city order.
				Intent i = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				sendBroadcast(i);
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.changeorders_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No result is set, so the caller gets Android's default RESULT_CANCELED and the
				// stored order stays as it was.
				finish();
			}
		});
	}

	/**
	 * Moves the checked row by delta places and keeps it checked. Nothing happens without a
	 * checked row or at either end of the list.
	 */
	private void moveChecked(int delta)
	{
		ListView list = getListView();
		int from = list.getCheckedItemPosition();
		int to = from + delta;
		// For example, with four rows, the last checked (3) and delta 1, to is 4, which is not
		// below the size, so nothing moves.
		if (from == ListView.INVALID_POSITION || to < 0 || to >= mInfoList.size())
			return;
		// Removing first and then inserting at to works in both directions: in [A,B,C,D], moving B
		// (1) down gives [A,C,D] and then [A,C,B,D].
		mInfoList.add(to, mInfoList.remove(from));
		// The check has to follow the row; left at from it would mark whichever city now sits
		// there.
		list.setItemChecked(to, true);
		mAdapter.notifyDataSetChanged();
		// Scrolls so the moved row stays in sight when it crosses the visible edge.
		list.smoothScrollToPosition(to);
	}
}
