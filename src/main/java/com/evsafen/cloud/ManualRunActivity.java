/*
 * Lets the user pick zones of the selected controller and a duration, then asks the server to run
 * them. onCreate finds the controller through the application's selected site and controller
 * indices, shows a progress dialog and starts GetZoneList. When that task ends, handler fills the
 * multiple-choice list with one row per zone, in zone-list order. The seek bar sets time in
 * half-minute steps. Run builds a bit mask from the checked zones' numbers, starts ManualZoneRun
 * with mask and duration as strings, and closes the screen without waiting for the answer.
 */
package com.evsafen.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ManualRunActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
	private Button btnRun;
	private Button btnAll;
	private Button btnCancel;
	private TextView textControllerName;
	private ListView zoneListView;
	private TextView textDuration;
	private SeekBar seekBarDuration;
	/**
	 * Bit n-1 is set for each chosen zone number n.
	 */
	private int mask = 0x00;
	/**
	 * Seek bar steps, 30 seconds each.
	 */
	private int time;
	private ArrayAdapter<String> adapter;
	/**
	 * Formats a millisecond duration as minutes and seconds.
	 */
	private SimpleDateFormat timerFormat = new SimpleDateFormat("mm:ss");
	private ProgressDialog progressDialog;
	/**
	 * True from the start of the zone fetch until it ends or the timeout fires.
	 */
	private Boolean pendingHostRequest = false;
	/**
	 * Backs adapter; handler appends to it and then notifies the adapter.
	 */
	private ArrayList<String> listItems = new ArrayList<String>();
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
  
        setContentView(R.layout.manualrun);
        // the duration is formatted as a time in UTC, so that no zone offset is added to it
        timerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        CRApp crApp = (CRApp)getApplicationContext();
        // Used here only to show the controller's name.
        RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);        
         
        btnRun = (Button) findViewById(R.id.btnRun); 
        btnAll = (Button) findViewById(R.id.btnAll);
        btnCancel = (Button) findViewById(R.id.btnCancel);        
        zoneListView = (ListView) findViewById(R.id.zoneListView);
        textDuration = (TextView) findViewById(R.id.textDuration);        
        textControllerName = (TextView) findViewById(R.id.textControllerName); 
        seekBarDuration = (SeekBar) findViewById(R.id.seekBarDuration);
                
        seekBarDuration.setOnSeekBarChangeListener(this);
        // 60 steps of 30 seconds cap the run at 30 minutes. Moving the bar from 0 to 4 fires
        // onProgressChanged, so time starts at 4 and the label reads 02:00.
        seekBarDuration.setMax(60);
        seekBarDuration.setProgress(4);
        
        // Run stays disabled until a row is tapped or All is pressed.
        btnRun.setEnabled(false);
        
        textControllerName.setText(currentController.getControllerName());   
       
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, listItems);
        zoneListView.setAdapter(adapter);       
        zoneListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Any tap on a row enables Run; nothing here disables it again.
            	btnRun.setEnabled(true);
            }
                
          });
        
        pendingHostRequest = true;
        progressDialog = ProgressDialog.show(ManualRunActivity.this, "Please Wait...", "Retrieving Zone Information", true);
        new GetZoneList().execute();            
        
        // After 25 seconds with the fetch still pending, this reports a timeout and drops the
        // dialog. The task is not cancelled, so a late answer still fills the list.
        Thread timeoutThread = new Thread() {
            public void run() {
              try {
                  sleep(25000);
                  
                  if (pendingHostRequest) 
                  {
                	  // Toasts must be shown from the UI thread
                	  runOnUiThread(new Runnable() {
                		  public void run() {
                			  Toast.makeText(ManualRunActivity.this, "Server Timed Out.", Toast.LENGTH_LONG).show();
                		  }
                	  });
                      progressDialog.dismiss();
                      pendingHostRequest = false;
                  }
               } catch (Exception e) {
               
               }
            }
          };
          
          timeoutThread.start();
	
        btnCancel.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) {
	        	finish();
	        }
	   });
        
        btnAll.setOnClickListener(new View.OnClickListener() { 
 	        public void onClick(View v) {
 	        	 // getCount counts the adapter's rows, one per zone added by handler.
 	        	 for (int i=0; i<zoneListView.getCount(); i++) {    		              
 	        	    zoneListView.setItemChecked(i, true);		               
	                 }
 	        	 
	        	 btnRun.setEnabled(true);
	        		
 	        }
 	   });
        
        btnRun.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) {	            
	        	
	        	// Disabled so a second click can't submit the run twice.
	        	btnRun.setEnabled(false);
	        	Toast.makeText(ManualRunActivity.this, "Please Wait...", Toast.LENGTH_LONG).show();
	        	
		        // Keys are list positions and values their checked state; a row checked and then
		        // unchecked stays as a false entry, which is why those are skipped.
		        SparseBooleanArray selectedIndicesSBA = zoneListView.getCheckedItemPositions();
		
		        CRApp crApp = (CRApp)getApplicationContext();
		        RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);        
		        
		        for (int i = 0; i < selectedIndicesSBA.size(); i++){
		            if (!selectedIndicesSBA.valueAt(i))
		            	continue;
		            // The row position indexes zoneList directly; handler adds rows in zoneList
		            // order, so the two line up.
		            Zone zone = currentController.getZoneList().elementAt(selectedIndicesSBA.keyAt(i));		            
		            // Subtraction binds tighter than the shift, so this is 1 << (n-1): zones "1"
		            // and "3" give 1 | 4 = 5.
		            mask = mask | (1 << Integer.parseInt(zone.getZoneNumber())-1);  
		        }
		        
		        // Both values are sent as decimal strings, the duration in seconds: time 4 gives
		        // "120".
		        new ManualZoneRun().execute(""+mask,""+time*30);
		        // The screen closes at once; ManualZoneRun keeps running, and its onPostExecute
		        // does nothing with the result.
		        finish();
	        }
	   });
	}
	
    class GetZoneList extends AsyncTask<String, Void, Boolean>{
	        
		/**
		 * Reads the selected site and controller from the application and hands them with the user
		 * model to WebHandler.getZoneList.
		 */
		protected Boolean doInBackground(String... params) 
		{	
				CRApp crApp = (CRApp)getApplicationContext();
				RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);        				 
				String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
					    
				WebHandler webHandler = new WebHandler();				
				return webHandler.getZoneList(crApp.userModel, siteID, rainController);
				
		}	       

		/**
		 * The result is not checked; handler builds the list from whatever the controller holds.
		 */
		protected void onPostExecute(Boolean result) 
		{	
			pendingHostRequest = false;			
			handler.sendEmptyMessage(0);
		  
		}
	}	      
    
    class ManualZoneRun extends AsyncTask<String, Void, Boolean>{
        
		protected Boolean doInBackground(String... params) 
		{	
				CRApp crApp = (CRApp)getApplicationContext();
				RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);        				 
				String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();				
				String zoneMask = params[0];
				String timeString = params[1];
				
				WebHandler webHandler = new WebHandler();				
				return webHandler.manualZoneRun(crApp.userModel, siteID, rainController, zoneMask, timeString);
				
		}	       

		protected void onPostExecute(Boolean result) {
			
		  
		}
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {	
        	progressDialog.dismiss();
        	CRApp crApp = (CRApp)getApplicationContext();
    		RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);        
    		
    		// The loop runs to getNumberOfZones; an index missing from zoneList throws inside the
    		// try, so that row is logged and skipped.
    		for (int i = 0; i<currentController.getNumberOfZones();i++)
    		{
    			try
    			{
    				Zone zone = currentController.getZoneList().elementAt(i);
    				listItems.add(zone.getZoneNamewithNumber());  			
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				System.out.print(e.getMessage());
    			}   			
    		}
    		
    		// Notified once after all rows are added, so the list redraws in one pass.
    		adapter.notifyDataSetChanged();
        }  
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Example: progress 7 gives 210 seconds, 210000 ms, shown as "03:30"; progress 60 gives
		// "30:00".
		time = seekBar.getProgress();
    	textDuration.setText("Duration: "+(timerFormat.format(time*30*1000))+" Minutes");
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// Refreshes the label from the last value on release, matching onProgressChanged.
		textDuration.setText("Duration: "+(timerFormat.format(time*30*1000))+" Minutes");
		
	}
}
