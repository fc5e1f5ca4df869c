/*
 * Lists the saved cities from DBHelper with check boxes, deletes the checked ones from the
 * database and closes. A header row at list position 0 acts as "select all", so city i in
 * mInfoList sits at list position i + 1; the adapter, the delete click and setCheckStatus all
 * apply that offset. The ListView alone holds which rows are checked, and setDeleteButtonState
 * enables the delete softkey whenever any position is checked. Each pause broadcasts a widget
 * update for the widget id from the launching intent. A fixed run of volume key presses opens a
 * dialog that switches SLog output and keeps the choice in shared preferences.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.touchwiz.widget.TwSoftkeyItem;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.WeatherWidgetProvider;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MenuDelete extends ListActivity implements IActivityVisibleState {
	/**
	 * Check state is not kept in CityListItem, so each bind copies it from the ListView.
	 */
	public class WeatherClockListAdapter extends ArrayAdapter<CityListItem>
	{
		private Context context;
		private ArrayList<CityListItem> items;
		
		public WeatherClockListAdapter(Context context, int textViewResourceId, ArrayList<CityListItem> items)
		{
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			View v = convertView;
			if (v == null) 
			{ 
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are reused through convertView, so every bind below sets the check box both
				// ways rather than only when checked.
				v = vi.inflate(R.layout.weatherclockchecklistrow, null);
			}
			// position here is the adapter index and excludes the header row.
			CityListItem p = items.get(position);
			if (p != null)
			{ 
				TextView nameTextView = (TextView) v.findViewById(R.id.rowcitylistname);
				TextView stateTextView = (TextView) v.findViewById(R.id.rowstatelistname);
				CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox_check);
				
				nameTextView.setText(p.getCityName());
				stateTextView.setText(p.getState());
				// list positions are shifted by one because of the "select all" header
				if (mListView.isItemChecked(position + 1))
					cb.setChecked(true);
				else
					cb.setChecked(false);
			}
			return v;
		}


	}
	
	/**
	 * The same list the adapter shows; index i matches list position i + 1.
	 */
	private ArrayList<CityListItem> mInfoList;
	private WeatherClockListAdapter mDeleteListAdapter;
	private Intent mIntent;
	private DBHelper mDbHandler;
	/**
	 * True while the header row counts as checked; the header click handler reads it to decide
	 * whether the next tap checks or clears every row.
	 */
	private Boolean mSelectAllState = false;
	private	ListView	mListView;
	private TwSoftkeyItem mDeleteButton;
	private TwSoftkeyItem mDeleteButtonCancel;
	private Dialog	mDeletedialog = null;
	boolean mIsVisible;
	/**
	 * Decimal key codes for volume up, up, down, down, up, down joined with no separator; each
	 * code has two digits, so the string is 12 characters long.
	 */
	private static final String mappingKey = String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
											+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN) + String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
											+ String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
	/**
	 * Static, so a partly entered sequence is shared by every instance of this activity and
	 * survives it being recreated.
	 */
	private static String keyBuf = "";
	private static Boolean mSlogState = false;
	private TextView mSlogText = null;
	private EditText mSlogEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherclockmenudelete);
		setActivityVisibleState(true);
		SLog.setContext(MenuDelete.this);
		View allView = getLayoutInflater().inflate(R.layout.menudeleteselectall, null);

		mListView = getListView();
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Stays open for deletes until cleanResource closes it.
		mDbHandler = new DBHelper(this);
		mInfoList = mDbHandler.getAllCityList();

		// On older platform versions addHeaderView must be called before the adapter is set, so
		// the header is added first.
		mListView.addHeaderView(allView);
		mDeleteListAdapter = new WeatherClockListAdapter(this, R.layout.weatherclockchecklistrow, mInfoList);
		setListAdapter(mDeleteListAdapter);
		// setButton has to run first because setDeleteButtonState uses mDeleteButton.
		setButton();
		setDeleteButtonState();
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		cleanResource();
	}
	
	/**
	 * Called from onDestroy; after it, the DB helper is closed and the list, adapter and buttons
	 * are null.
	 */
	public void cleanResource() {
		mDeleteButton.setOnClickListener(null);
		if(mDeleteListAdapter != null) {
			mDeleteListAdapter.clear();
			mDeleteListAdapter = null;
		}
		
		mInfoList = null;
		mListView = null;
		mIntent = null;
		
		mDbHandler.close();
		mDbHandler = null;
		mDeletedialog = null;
		mDeleteButton = null;
		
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
		// Stays 0 when the intent has no extras; with extras but no id, getInt returns
		// INVALID_APPWIDGET_ID instead.
		int appWidgetId = 0;
		Bundle extras = getIntent().getExtras();
		if ( extras != null )
		{
			appWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		
		// Sent on every pause, whether or not anything was deleted, so the widget redraws its city
		// list.
		Intent i = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		sendBroadcast(i);	
        setActivityVisibleState(false);
        if ( mDeletedialog != null )
        {
        	// Errors while dismissing are ignored because the activity is leaving anyway.
        	try {
        		mDeletedialog.dismiss();
        	}catch ( Exception e ){
        		;
        	}
        }
        // Clears any partly typed key sequence so it does not carry over to the next visit.
        setKeyBuffer("", false);
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SLog.d("Tag", ">>>>> key down <<<<<<<< : "+keyCode);
		// Each key code is appended as text; the whole buffer has to equal mappingKey, so a key
		// pressed before the sequence blocks a match until the buffer is cleared.
		setKeyBuffer(String.valueOf(keyCode), true);
		
		// a volume key sequence opens the log settings dialog
		if(getKeyBuffer().equals(mappingKey)) {
			showDialog(999);
			// Reset after a match so the next sequence starts from empty.
			setKeyBuffer("", false);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) { 
			case 999:
				LayoutInflater factory = LayoutInflater.from(this);
				final View contentView = factory.inflate(R.layout.slog_dialog, null);
				
				mSlogText = (TextView)contentView.findViewById(R.id.username_view);
				mSlogEdit = (EditText)contentView.findViewById(R.id.username_edit);
				// The dialog opens showing the current global SLog state.
				mSlogState = SLog.log_on;
				
				if(mSlogText != null) {
					if(true == mSlogState) {
						mSlogText.setText("SLog State : On");
					}
					else {
						mSlogText.setText("SLog State : Off");
					}
				}
				
				return new AlertDialog.Builder(this) 
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("SLog")
				.setView(contentView) 
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						if(mSlogEdit != null && mSlogText != null) {
							// Only the fixed code flips the state; any other text shows "Error"
							// and leaves the state as it was, though setSLog still runs and writes
							// it again.
							if(mSlogEdit.getText().toString().equals("1234567890")) {
								if(false == mSlogState) {
									mSlogState = true;
									mSlogText.setText("SLog State : On");
									Toast.makeText(MenuDelete.this.getBaseContext(), "Log On", Toast.LENGTH_SHORT).show();
								}
								else {
									mSlogState = false;
									mSlogText.setText("SLog State : Off");
									Toast.makeText(MenuDelete.this.getBaseContext(), "Log Off", Toast.LENGTH_SHORT).show();
								}
							}
							else
								Toast.makeText(MenuDelete.this.getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
							
							setSLog(mSlogState);
							mSlogEdit.setText("");
						}
						
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked cancel */
						dialog.dismiss();
					}
				})
				.create();
	
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Appends or replaces, then empties the buffer once it is longer than mappingKey plus one
	 * character: 13 characters are kept, and a 14th empties it.
	 */
	private void setKeyBuffer(String key, boolean isAdd) {
		if(true == isAdd)
			keyBuf += key;
		else
			keyBuf = key;
		
		if(keyBuf.length() > (mappingKey.length() +1))
			keyBuf = "";
	}
	
	private String getKeyBuffer() {
		return keyBuf;
	}
	
	/**
	 * commit writes the preference before returning so the choice survives a restart, and setting
	 * SLog.log_on makes it take effect at once.
	 */
	private void setSLog(boolean set) {
		SharedPreferences settings = getSharedPreferences("prefs_slog", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("slog_on", set);
		editor.commit();
		
		SLog.log_on = set;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The ListView keeps its checks across a pause, so mSelectAllState is recomputed from them
		// before the button state is refreshed.
		setCheckStatus();
		setDeleteButtonState();
        setActivityVisibleState(true);
        SLog.setContext(MenuDelete.this);
	}

	private void setButton()
	{

		mDeleteButton = (TwSoftkeyItem)findViewById(R.id.deletebutton);		
		mDeleteButtonCancel = (TwSoftkeyItem)findViewById(R.id.deletecancelbutton);
		mDeleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				ArrayList<String> checkedLocations = new ArrayList<String>();
				SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
				
				// Walks adapter indexes and reads list position i + 1, skipping the header at 0.
				for( int i = 0; i < mDeleteListAdapter.getCount(); i++) {
                    if(checkedPositions.get( i + 1, false) ) {
                    	checkedLocations.add( mInfoList.get(i).getLocation() );
                    }
                }
				// The chosen locations are also put into this activity's own intent under
				// "deleteLocation".
				getIntent().putExtra("deleteLocation",checkedLocations);

				if ( checkedLocations.size() > 0 )
				{
					WeatherWidgetProvider.DisableHandler();
					
					int result = mDbHandler.deleteCitys(checkedLocations);

					// A result of -1 from deleteCitys ends the activity at once with -1 as its
					// result code.
					if ( result == -1 )
					{
						setResult(result);
						finish();
					}
					else if(mDeletedialog == null){
						Util.toast(MenuDelete.this, R.string.delete_message);
						// Otherwise a toast is shown and the activity closes two seconds later
						// from the Timer's thread.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								MenuDelete.this.finish();
								// Cancelling stops the Timer's thread after its single run.
								timer.cancel();
							}
						}, 2000);
				 	}
				}
				else
				{
					// With nothing checked the activity closes with RESULT_OK and deletes nothing.
					setResult(RESULT_OK, mIntent);
					finish();
				}
			}
		});
		mDeleteButtonCancel.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				 MenuDelete.this.finish();
				
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// position 0 is the "select all" header
				if (position == 0) 
				{
					// Tapping the header toggles every position, the header included, so its own
					// check box follows the state.
					if (mSelectAllState == false) 
					{
						for (int cnt = 0; cnt < mListView.getCount(); cnt++) 
							mListView.setItemChecked(cnt, true);
                        
						mSelectAllState = true;
					}
					else 
					{
						for (int cnt = 0; cnt < mListView.getCount(); cnt++) 
							mListView.setItemChecked(cnt, false);
						mSelectAllState = false;
					}
				}
				else 
				{
					// A row tap checks the header only if every city row is now checked, and
					// clears it otherwise.
					boolean allcheck = isAllItemChecked();
					mListView.setItemChecked(0, allcheck);
					mSelectAllState = allcheck;
				}

				setDeleteButtonState();
				// A tap changes no row view, so the rows are bound again for the check boxes.
				mDeleteListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private boolean isAllItemChecked() 
	{
		// Starts after the header rows; with no cities the loop is skipped and the method returns
		// true.
		for (int i = mListView.getHeaderViewsCount(); i < mListView.getCount(); i++) 
			if (mListView.isItemChecked(i) == false) return false;
		 return true;
	}
	
	private void setDeleteButtonState()
	{
		// Position 0 is included, so a checked header alone also enables the button.
		for (int i = 0; i < mListView.getCount(); i++) {
			if (mListView.isItemChecked(i) == true) 
			{
				mDeleteButton.setEnabled(true);
				mDeleteButton.setFocusable(true);
				return;
			}
		}

		mDeleteButton.setEnabled(false);
		mDeleteButton.setFocusable(false);
	}
	
	private void setCheckStatus()
	{
	    int checkedCount = 0;
	    int totalCount = 0;
	    ArrayList<String> checkedLocations = new ArrayList<String>();
		SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
		
		for( int i = 0; i < mDeleteListAdapter.getCount(); i++) {
            if(checkedPositions.get( i + 1, false) ) {
            	checkedLocations.add( mInfoList.get(i).getLocation() );
            	checkedCount++;
            }
        }
		
		totalCount = mDeleteListAdapter.getCount();
		
		// For example, 3 of 3 rows checked sets true and 2 of 3 sets false; an empty list gives 0
		// == 0 and also sets true.
		if ( checkedCount == totalCount )
		{
			mSelectAllState = true;
		}
		else
		{
			mSelectAllState = false;
		}
	}
	
	
	
}
