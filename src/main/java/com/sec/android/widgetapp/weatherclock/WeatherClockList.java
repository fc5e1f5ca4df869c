/*
 * Shows the stored cities as a list below a header row that opens the add screen, and routes a
 * tapped city according to the "flags" extra the caller passed. City data goes from DBHelper into
 * cityList, which the adapter shares. onActivityResult refills that same list after any sub-screen
 * returns and posts a count message to cityCountHandler. The handler updates the header's count
 * text and disables the header at DBHelper.MAX_CITY_COUNT. The options menu is rebuilt from the
 * city count, and a volume-key sequence typed into a static buffer opens a dialog that toggles
 * SLog logging and stores the choice in preferences.
 */
package com.sec.android.widgetapp.weatherclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.common.WidgetIdManager;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuChangeOrders;
import com.sec.android.widgetapp.weatherclock.menu.MenuDelete;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.util.ArrayList;

public class WeatherClockList extends Activity implements IActivityVisibleState{
	
	private WeatherClockListAdapter listAdapter;
	private ListView listview;
	private ArrayList<CityListItem> cityList;
	private DBHelper dbHelper;
	private TextView mSlogText = null;
	private TextView mCityCount = null;
	private EditText mSlogEdit = null;
	boolean mIsVisible;
	View add_btn;
	private Menu menu;
	// Key sequence that opens the SLog dialog
	private static final String mappingKey =  String.valueOf( KeyEvent.KEYCODE_VOLUME_UP ) + String.valueOf(KeyEvent.KEYCODE_VOLUME_UP ) + String.valueOf( KeyEvent.KEYCODE_VOLUME_DOWN )
	+String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN ) +String.valueOf(KeyEvent.KEYCODE_VOLUME_UP ) +String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN );
	/**
	 * Static, so the typed keys are shared by every instance of this screen; onPause and a
	 * successful match reset it to empty.
	 */
	private  static String keyBuf = "";
	/**
	 * Copied from SLog.log_on when the dialog is built, then flipped by each accepted Ok press
	 * before being written through setSLog.
	 */
	private static Boolean mSlogState = false;
	/**
	 * Number of header rows above the cities, subtracted from click positions so they index
	 * cityList.
	 */
	private int headerscount = 0;
	/**
	 * Passed to every sub-screen and update broadcast as the target widget.
	 */
	private int mAppWidgetId =  AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.weatherclocklist);
		setActivityVisibleState(true);
		SLog.setContext(this);

        dbHelper = new DBHelper(this);
        // This list object is handed to the adapter below, so later code changes it in place
        // instead of replacing it, which keeps the adapter in step.
        cityList = dbHelper.getAllCityList();

        listAdapter = new WeatherClockListAdapter(this, R.layout.weatherclocklistrow, cityList);

        listview = (ListView) findViewById(R.id.citylist);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
        	// Stays INVALID_APPWIDGET_ID when the caller passed no widget id; it is forwarded
        	// unchanged to every sub-screen.
        	mAppWidgetId= extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }
       
        add_btn = View.inflate(this, R.layout.listaddbtn, null);
        add_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(WeatherClockList.this, MenuAdd.class);
				intent.putExtra("appWidgetId", mAppWidgetId);
				// The "flags" extra and the request code are both 11999, the same pair the Add
				// menu item uses.
				intent.putExtra("flags", 11999);
				startActivityForResult(intent, 11999);
				
			}
		});
        mCityCount = (TextView) add_btn.findViewById(R.id.citylistcount);
  
        listview.setItemsCanFocus(true);
        
        // The header is added as not selectable, so taps on it reach only its own click listener
        // and never onItemClick.
        listview.addHeaderView(add_btn ,null ,false);
        listview.setAdapter(listAdapter);

	    headerscount = listview.getHeaderViewsCount();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// For example, with one header, tapping the first city gives position 1, which
				// becomes index 0 in cityList.
				position = position - headerscount; 
				 
				Intent intent = getIntent();
				SLog.e("","sLastCity : "+cityList.get(position).getLocation() + " -> ");
				// Setting the refresh flag before the broadcast means a second tap skips this
				// whole block until something clears the flag again.
				if(!WidgetIdManager.needRefresh()){
					WidgetIdManager.setRefresh(true);
					Intent updateIntent = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					updateIntent.putExtra("select_city",cityList.get(position).getLocation());
					updateIntent.putExtra("select_city_name",cityList.get(position).getCityName());
					
					Util.setDefaultCity(getApplicationContext(), cityList.get(position).getCityName(), cityList.get(position).getState());
					Util.setDefaultLocation(getApplicationContext(), cityList.get(position).getLocation());
					SLog.e("","sLastCity : "+cityList.get(position).getLocation() + " -> ");
					Util.setLastSelectedLocation(getApplicationContext(), cityList.get(position).getLocation());
										
					WeatherClockList.this.sendBroadcast(updateIntent);
					// Result code 1 carries the update intent back to whoever started this screen.
					WeatherClockList.this.setResult(1, updateIntent);
				}
					
					
				
				// A missing "flags" extra reads as -999, which matches no branch, so the tap then
				// does only the refresh block above.
				if(intent.getIntExtra("flags", -999) == 2999 ){
					
					String sLastCity = listAdapter.getItem(position).getLocation();

					SLog.e("","sLastCity : "+sLastCity + " -> ");
					Util.setLastSelectedLocation(getApplicationContext(), sLastCity);
					WeatherClockList.this.finish();
				}
				else if(intent.getIntExtra("flags", -999) == 20999 ){ 
					
					String sLastCity = listAdapter.getItem(position).getLocation();
		
					SLog.e("","sLastCity : "+sLastCity + " -> ");
					Util.setLastSelectedLocation(getApplicationContext(), sLastCity);
										
					Intent next = new Intent(WeatherClockList.this, WeatherClockDetail.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing detail screen in the task
					// instead of stacking a new one.
					next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
					startActivityForResult(next , 20999);
					WeatherClockList.this.finish();
									
				}
				
				else if(intent.getIntExtra("flags", -999) == 25999 ){ 
					
					// Flags 25999 behaves like 20999, including request code 20999, except that
					// the log line comes after saving the location.
					String sLastCity = listAdapter.getItem(position).getLocation();
					Util.setLastSelectedLocation(getApplicationContext(), sLastCity);
					SLog.e("","sLastCity : "+sLastCity + " -> ");
					
										
					Intent next = new Intent(WeatherClockList.this, WeatherClockDetail.class);
					next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
				
					startActivityForResult(next , 20999);
					WeatherClockList.this.finish();
					
						
				}
			}
		});
		
		
		// Every visible row's city name is reset to end ellipsis, and then only the selected row
		// scrolls, because a repeat limit of -1 makes the marquee repeat indefinitely.
		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				TextView tv;
				int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = parent.getChildAt(i);
					if(view != null){
						tv = (TextView) view.findViewById(R.id.rowcityname);
						if (tv != null) {
							tv.setEllipsize(TextUtils.TruncateAt.END);
						}
					}
				}
				tv = (TextView) v.findViewById(R.id.rowcityname);
				if (tv != null) {
					tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					tv.setMarqueeRepeatLimit(-1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// The message is sent only for a nonzero count, so with an empty database the header keeps
		// "( 0 )" and its default enabled state.
		mCityCount.setText("( 0 )");		
		Message msg = new Message();
		ArrayList<CityListItem> arr = dbHelper.getAllCityList();
		if(arr.size() > 0){
			msg.what = 1;
			msg.arg1 = arr.size();
			cityCountHandler.sendMessage(msg);
		}
		
	}	

	
	
	
		

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanResource();
	}
	
	public void cleanResource(){
		
		// Runs from onDestroy after super, dropping the list, adapter and views and closing the
		// database helper; the activity must not use these fields afterwards.
		listview.setOnItemClickListener(null);
		if(cityList != null) {
			cityList.clear();
			cityList = null;
		}
		if(listAdapter != null) {
			listAdapter.clear();
			listAdapter = null;
		}
		dbHelper.close();
		dbHelper = null;

		listview = null;

		menu = null;
		
		add_btn = null;
		
	}
	
	public boolean isActivityVisible() {
		return mIsVisible;
	}

	public void setActivityVisibleState(boolean onoff) {
		mIsVisible = onoff;
	}

	@Override
	protected void onPause() {
		super.onPause();
		setActivityVisibleState(false);
		setKeyBuffer("", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked each time the screen returns, because sub-screens may have added or removed
		// cities.
		if (dbHelper.isMaxCityListAdded()) {
			add_btn.setClickable(false);
			add_btn.setFocusable(false);
		} else {
			add_btn.setClickable(true);
			add_btn.setFocusable(true);
		}
		setActivityVisibleState(true);
		SLog.setContext(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		SLog.d("Tag", ">>>>> key down <<<<<<<< : " + keyCode);

		// Key codes are appended as decimal text, so each volume key adds two characters.
		setKeyBuffer( String.valueOf( keyCode ), true );

		// The target is "24"+"24"+"25"+"25"+"24"+"25", which is 12 characters, and it must equal
		// the whole buffer, so the sequence only matches when typed right after a reset.
		if( getKeyBuffer().equals( mappingKey ) ) {
			showDialog(999);
			setKeyBuffer("", false);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Activity calls this once per id on the first showDialog(999) and reuses the dialog after
	 * that, so the on/off label is read here only that first time.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case 999:
				LayoutInflater factory = LayoutInflater.from(this);
				final View slog_view = factory.inflate(R.layout.slog_dialog, null);
				mSlogText = (TextView) slog_view.findViewById(R.id.username_view);
				mSlogEdit = (EditText) slog_view.findViewById(R.id.username_edit);

				mSlogState = SLog.log_on;
				if (mSlogText != null) {
					if (true == mSlogState) {
						mSlogText.setText("SLog State : On");
					} else {
						mSlogText.setText("SLog State : Off");
					}
				}

				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("SLog")
				.setView(slog_view)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (mSlogEdit != null && mSlogText != null)
						{
							// Any other entry shows "Error" but still stores the unchanged state,
							// and the field is cleared in both cases.
							if( mSlogEdit.getText().toString().equals( "1234567890" ) )
							{
								if( !mSlogState )
								{								
									mSlogState = true;
									mSlogText.setText("SLog State : On");
									Toast.makeText(getBaseContext(), "Log On", Toast.LENGTH_SHORT).show();
								}
								else
								{
									mSlogState = false;
									mSlogText.setText("SLog State : Off");
									Toast.makeText(getBaseContext(), "Log Off", Toast.LENGTH_SHORT).show();
								}
								
							}
							else
							{
								Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
							}
							setSLog(mSlogState);
							mSlogEdit.setText("");
						}
						dialog.dismiss();
					}
				})

				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void setKeyBuffer(String key, boolean isAdd) {

		if( true == isAdd ) {
			keyBuf += key;
		} else {
			keyBuf = key;
		}

		// The limit is 13 characters, so after seven volume keys the buffer holds 14 and is
		// emptied.
		if( keyBuf.length() > mappingKey.length() + 1 ) {
			keyBuf = "";
		}
	}

	private String getKeyBuffer() {
		return keyBuf;
	}


	/**
	 * commit writes synchronously, and SLog.log_on is updated only after the preference is
	 * stored.
	 */
	private void setSLog(boolean set ) {
		SharedPreferences settings = getSharedPreferences("prefs_slog", MODE_PRIVATE);
		SharedPreferences.Editor editor =	settings.edit();
		editor.putBoolean("slog_on", set);
		editor.commit();

		SLog.log_on = set;
	}

	/**
	 * items is the same list object as cityList, so getCount and getView always reflect the
	 * activity's in-place refills.
	 */
	public class WeatherClockListAdapter extends ArrayAdapter<CityListItem>
	{
		private ArrayList<CityListItem> items;
		private Context context;
				
		public WeatherClockListAdapter(Context context, int textViewResourceId, ArrayList<CityListItem> items) 
		{
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}
		
		public int getCount()
		{		
			return items.size();
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null || position == 0) 
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.weatherclocklistrow, null);
			}
			
			// position here counts rows below the header, because the ListView already removed the
			// header offset before calling the adapter.
			CityListItem p = items.get(position);	
			
			if (p != null) 
			{				
				
				TextView addRowCity = (TextView) v.findViewById(R.id.rowcityname);
				TextView addRowState = (TextView) v.findViewById(R.id.addrowstate);				
				
				if(addRowCity != null)				
					addRowCity.setText(p.getCityName());
				
				if(addRowState != null)					
					addRowState.setText(p.getState());					
				
			}
			
			return v;
		}
	}
	

	/**
	 * Also called directly from onActivityResult with the saved menu, so existing items are
	 * cleared first to avoid duplicates when the resource is inflated again.
	 */
	public boolean onCreateOptionsMenu(Menu menus) {
		super.onCreateOptionsMenu(menus);

		if(menus != null) {
			if(menus.size() != 0) {
				menus.clear();
			}
			menu = menus;
            MenuInflater inflater = getMenuInflater();
            if(!dbHelper.isMaxCityListAdded()){
                inflater.inflate(R.menu.weatherclocklistmenu, menus);
            
                int cityCount = dbHelper.getRegisteredCityCount();
                
                // The item at index 4 is always hidden, although the code below still sets whether
                // it is enabled.
                menus.getItem(4).setVisible(false);
                
                // Traced for cityCount 1: this block disables items 2 and 4, and the next block
                // re-enables item 4 because the count is not 0, so item 4 ends enabled whenever at
                // least one city exists.
                if(cityCount < 2){ 
                	menus.getItem(2).setEnabled(false);
                	menus.getItem(4).setEnabled(false);
                }else{
                	menus.getItem(2).setEnabled(true);
	               	menus.getItem(4).setEnabled(true);
                 } 

                if (cityCount ==0){
                 	menus.getItem(1).setEnabled(false);
                	menus.getItem(4).setEnabled(false);
                }
                else{
                	menus.getItem(1).setEnabled(true);
                	menus.getItem(4).setEnabled(true);
                }
                if(cityCount==DBHelper.MAX_CITY_COUNT)
                {
                menus.getItem(0).setEnabled(false);
               
                }
                 
			} else {
                // At the city limit a different menu resource is used and no per-item enabling is
                // applied.
                inflater.inflate(R.menu.weatherclocklist_maximum, menus);
            }
			return true;
		}	
		return false;
	}

	
	/**
	 * Each choice opens a sub-screen with its own request code, but onActivityResult treats all of
	 * their results the same way.
	 */
	public boolean onOptionsItemSelected( MenuItem item ) {		
		switch ( item.getItemId() ) {
			case R.id.menu_Add:
				Intent intent = new Intent(this,MenuAdd.class);
				intent.putExtra("appWidgetId", mAppWidgetId);		
				intent.putExtra("flags", 11999);
				startActivityForResult(intent, 11999);
				return true;
			case R.id.menu_ChangeOrders:
				Intent i = new Intent(this,MenuChangeOrders.class);
				i.putExtra("appWidgetId", mAppWidgetId);
				startActivityForResult(i, 13999);
				return true;
		
			case R.id.menu_Delete:
				Intent intent3 = new Intent(this ,MenuDelete.class);
				intent3.putExtra("appWidgetId", mAppWidgetId);
				intent3.putExtra("flags", 12999);
				startActivityForResult(intent3, 12999);
				return true;
				
			case R.id.menu_Settings:
				Intent intent2 = new Intent(this ,MenuSettings.class);
				intent2.putExtra("appWidgetId", mAppWidgetId);
				startActivityForResult(intent2, 21999);
				return true;
			
			case R.id.menu_Search:
				Intent intent4 = new Intent(this, MenuSearch.class);
				intent4.putExtra("appWidgetId", mAppWidgetId);
				startActivityForResult(intent4, 30999);
				return true;
			
			default:
		    	break;
		}
		return false;		
	}

	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Message msg = new Message();
        // A sub-screen returning 999 closes this screen as well and passes 999 further up.
        if( 999 == resultCode)
        {
        	setResult(999, null);
        	finish();
        }
        else
        {
	        cityList.clear();
	        
	        ArrayList<CityListItem> arr = dbHelper.getAllCityList();        
	        // An empty database closes this screen with RESULT_OK.
	        if (arr.size() == 0)
	        {
	        	// Once every city is gone, this screen closes instead of showing an empty list.
	        	setResult(RESULT_OK);
	        	finish();
	        }
	        else
	        {
		        for (int index = 0; index < arr.size(); index++){
		        	cityList.add(arr.get(index));
		        }
		        // Without this call the ListView would keep showing rows from the cleared
		        // contents.
		        listAdapter.notifyDataSetChanged();
		        
	        	msg.what = 1;
	        	msg.arg1 = arr.size();
	        	cityCountHandler.sendMessage(msg );
	           // If no options menu was created yet, menu is null and the call returns false
	           // without changes.
	           onCreateOptionsMenu(menu);
	        }
	        
        }
	}
    


    /**
     * Created while the activity is constructed on its main thread, so messages are handled on
     * that thread and can touch the header views.
     */
    Handler cityCountHandler = new Handler()
    {
    	WeatherClockList wcl = WeatherClockList.this;
		public void handleMessage(Message msg) {
			if( msg.what == 1)
			{
				// For example, 3 cities are shown as "3/" followed by MAX_CITY_COUNT, which
				// replaces the "( 0 )" form set in onCreate.
				wcl.mCityCount.setText( msg.arg1 +"/"+ DBHelper.MAX_CITY_COUNT +"  ");
				
								
				ImageView add_btn2 = (ImageView)wcl.add_btn.findViewById(R.id.add_btn2);
				// At the city limit, the header and its icon are disabled. Any lower count enables them
				// again.
				if( msg.arg1 == DBHelper.MAX_CITY_COUNT )
				{
					wcl.add_btn.setEnabled(false);
					add_btn2.setImageResource(R.drawable.ic_btn_add_disabled_dim);
					
				}
				else
				{
					wcl.add_btn.setEnabled(true);
					add_btn2.setImageResource(R.drawable.ic_btn_add_disabled);
				}
				
			}
		
			super.handleMessage(msg);
		}
    };
}
