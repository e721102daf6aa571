/*
 * Shows the live status of the controller selected in CRApp and sends commands to it.
 * RefreshRainControllerSummary fetches the controller's summary through WebHandler, and its
 * onPostExecute posts to the handler. The handler then redraws the status text, the hold button
 * label and the traffic-light image from the controller model. A poll thread repeats the refresh
 * every two seconds, gated by lastRefreshUpdateComplete and updateUIFlag. The hold button's
 * current label, set by the handler, decides which command task a tap starts, and a new hold goes
 * through a date picker and a site-wide question before ExecHold sends it.
 */
package com.evsafen.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ControllerStatusActivity extends Activity  {
	
	/**
	 * Alert-state codes compared with getAlertState() to pick the traffic-light image and to
	 * decide whether Clear Alerts is enabled.
	 */
	private static final int CR_SA_OK = 0;
	private static final int CR_SA_WARNING = 1;
    private static final int CR_SA_ERROR = 2;
    private static final int CR_SA_WARNINGERROR = 3;
    
	/**
	 * Hold reason codes compared with getHoldReasonCode(); 0 means no hold, and
	 * CURRENT_SENSOR_HOLD is shown as if there were no hold.
	 */
	private static final int RAIN_HOLD = 1;
    private static final int FREEZE_HOLD = 2;
    private static final int SYSTEM_HOLD = 3;
    private static final int RAIN_SENSOR_HOLD = 4;
    private static final int FLOW_SENSOR_HOLD = 5;
    private static final int RAIN_SENSOR_STOPPED_HOLD = 6;
    private static final int CURRENT_SENSOR_HOLD = 7;
	
	private TextView textControllerName;
	private TextView textControllerStatus;
	private ImageView imageTrafficLight;
	private Button btnClearAlerts;
	private Button btnZoneImage;
	private Button btnHold;
	private Button btnManualRun;
	/**
	 * Remaining manual-run time in milliseconds, recomputed on each redraw while a zone is
	 * running.
	 */
	private long timeLeft;
	/**
	 * Countdown text appended to the status line; it keeps its last value if a timestamp fails to
	 * parse, and it is cleared when no zone runs.
	 */
	private String txtTimer;
	/**
	 * False on short screens, which makes redraws use the horizontal traffic-light images.
	 */
	private Boolean useVerticalLight = true;	
	/**
	 * Lets the poll thread start refreshes; cleared in onStop and onDestroy, and set again in
	 * onRestart.
	 */
	private Boolean updateUIFlag;
	/**
	 * Starts false, so polling waits for the first refresh from onCreate to finish; set by each
	 * refresh's onPostExecute.
	 */
	private Boolean lastRefreshUpdateComplete = false;
	/**
	 * Set by the site-wide dialog and read by ExecHold, which sends it as 'Y' or 'N'.
	 */
	private Boolean globalHold = false;
	/**
	 * Hold end date picked in the date dialog; it defaults to the current time.
	 */
	private Date dateSetHoldUntil = new Date();
	private Thread pollThread;
	
	/**
	 * Dialog IDs passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int GLOBAL_DIALOG_ID = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controllerstatus);        
        
        updateUIFlag = true;
        txtTimer = "";
        textControllerName = (TextView)findViewById(R.id.textControllerName);
        textControllerStatus = (TextView)findViewById(R.id.textControllerStatus);
        btnClearAlerts = (Button)findViewById(R.id.btnClearAlerts);
        btnZoneImage = (Button)findViewById(R.id.btnZoneImage);
        btnHold = (Button)findViewById(R.id.btnHold);
        btnManualRun = (Button)findViewById(R.id.btnManualRun);
        imageTrafficLight = (ImageView)findViewById(R.id.imageTrafficLight);

        CRApp crApp = (CRApp) getApplicationContext();	
        // The selected site and controller indexes must already be valid in the model, as set by
        // the list screens; nothing here checks them.
        RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
        textControllerName.setText(currentController.getControllerName());
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // Height is in pixels; below 500 the horizontal light is shown at once and stays in use
        // for later redraws.
        int height = display.getHeight(); 
        if (height < 500) {
        	useVerticalLight = false;
        	imageTrafficLight.setImageBitmap(
                 BitmapFactory.decodeResource(getResources(), 
                 R.drawable.greenhorizontal44x144));	
        } 
        // First refresh; the poll thread starts new refreshes only after this one completes and
        // sets lastRefreshUpdateComplete.
        new RefreshRainControllerSummary().execute();   
        
        // Polls the server every 2 s. A new refresh starts only after the previous one has
        // finished and while updateUIFlag is set, so refreshes never overlap and polling pauses
        // while the screen is stopped. The flags only pause refreshing; onDestroy ends the loop.
        pollThread = new Thread() {
            public void run() {
              try {
            	while(true)
            	{
            		if (lastRefreshUpdateComplete && updateUIFlag)
            		{
            			lastRefreshUpdateComplete = false;
            			new RefreshRainControllerSummary().execute();        
            		}
                sleep(2000);
            	}
              } catch (Exception e) {
              }
            }
         };

         pollThread.start();   
         
         btnManualRun.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
               Intent i = new Intent(ControllerStatusActivity.this, ManualRunActivity.class);
               startActivity(i);
             }
           });             
        
        // The label records the state the handler last drew: Stop while a zone runs, Resume for a
        // system hold, Override for other holds, and Hold when idle. A Hold tap opens the date
        // picker instead of sending a command.
        btnHold.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
            	 if (btnHold.getText().toString().compareTo("Stop") == 0)
            	 {
                 new CancelRun().execute();
            	 }
            	 else if (btnHold.getText().toString().compareTo("Override") == 0)
            	 {
            		 new OverrideHold().execute();
            	 }
            	 else if (btnHold.getText().toString().compareTo("Resume") == 0)
            	 {
            		 new ResumeHold().execute();
            	 }
            	 else if (btnHold.getText().toString().compareTo("Hold") == 0)
            	 {
            		 showDialog(DATE_DIALOG_ID);  
            	 }
             } 
           }); 
        
        btnZoneImage.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
               Intent i = new Intent(ControllerStatusActivity.this, ZoneImageActivity.class);
               startActivity(i);
             } 
           }); 
        
        btnClearAlerts.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              // 'N' is the isGlobal flag passed on to WebHandler.clearAlerts.
              new ClearAlerts().execute('N');
            } 
          }); 
    }

	@Override
    public void onStop(){ 
       // Stops new refreshes while the screen is hidden; a refresh already running still completes
       // and redraws.
       updateUIFlag=false;
       super.onStop(); 
    } 
    @Override
    public void onRestart(){ 
       updateUIFlag=true;
       super.onRestart(); 
    }
    @Override
    public void onDestroy() {
      updateUIFlag=false;
      // The interrupt breaks the poll thread's sleep with an exception, and the catch lets the
      // thread end.
      pollThread.interrupt();
      super.onDestroy();
    } 
    
    /**
     * Pads to two digits for the status line: 7 gives "07", and 12 gives "12".
     */
    private String formatZoneNumber(int num){
    	if (num < 10)
    		return "0" + num;    	
    	else
    		return Integer.toString(num);
    }
    
    /**
     * Builds the hold message from the controller's reason code. Rain, freeze, system and
     * rain-sensor holds include the end date in the default short date-time format, flow and
     * rain-timer holds do not, and any other code gives an empty string.
     */
    public String getHoldStatusString()
    {	  
    	String s;
  	  	CRApp crApp = (CRApp) getApplicationContext();
  	  	RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
  	  	
  	  	DateFormat dateFormatter = SimpleDateFormat.getInstance();
    	switch(currentController.getHoldReasonCode()){
    	case RAIN_HOLD:
    		s = "ON RAIN SHUT-OFF until " + dateFormatter.format(currentController.getHoldUntilDate());
    		break;
    	case FREEZE_HOLD:
    		s = "ON FREEZE SHUT-OFF until " + dateFormatter.format(currentController.getHoldUntilDate());
    		break;
    	case SYSTEM_HOLD:
    		s = "Schedule on Hold until " + dateFormatter.format(currentController.getHoldUntilDate());
    		break;
    	case RAIN_SENSOR_HOLD:
    		s = "RAIN SENSOR HOLD " + dateFormatter.format(currentController.getHoldUntilDate());
    		break;
    	case FLOW_SENSOR_HOLD:
    		s = "FLOW SENSOR HOLD";
    		break;
    	case RAIN_SENSOR_STOPPED_HOLD:
    		s = "RAIN TIMER HOLD";
    		break;
    	default:
    		s = "";
    	}
    	return s;
    }
    
    /**
     * Created on the main thread, so each redraw runs there; it re-reads the selected controller
     * from CRApp every time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

	        CRApp crApp = (CRApp) getApplicationContext();
	  	  	RainController currentController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
  	        // Three exclusive states in priority order: a running zone, then a hold, then idle.
  	        // Each sets the status text, the hold button label and whether Manual Run is allowed.
  	        if (currentController.getActiveZone() > 0)
  	        {
  	        	textControllerStatus.setTextColor(Color.RED);
  	        	btnHold.setText("Stop");  	 
  	        	btnHold.setEnabled(true);
  	        	btnManualRun.setEnabled(false);
  	        	
  	        	// The first 23 characters hold the timestamp up to milliseconds, matching the
  	        	// pattern below, so lastSeen must be at least that long.
  	        	String subStringLastSeen = currentController.getLastSeen().substring(0,23);
  	        	SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
  	        	try {
  	        		Date dateDateLastSeen = formatter2.parse(subStringLastSeen);
  	        		long dateLastSeen = dateDateLastSeen.getTime(); 
  	        		long timeCurrent = System.currentTimeMillis();
  	        		// Run length in ms minus the time since the controller was last seen,
  	        		// corrected by the server offset. A 300 s timer seen 100,000 ms ago with
  	        		// offset 0 leaves 200,000 ms, shown as 03:20.
  	        		timeLeft = (currentController.getManualTimer() * 1000) - (timeCurrent - dateLastSeen) + currentController.getServerOffset();
  	        		// Clamped so an overdue run shows 00:00 instead of a negative time.
  	        		if (timeLeft < 0)
  	        			timeLeft = 0;
  	        		SimpleDateFormat timerFormat = new SimpleDateFormat("mm:ss");
  	        		// UTC keeps the local zone offset out of a duration that is formatted as a
  	        		// date.
  	        		timerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  	        	 	txtTimer = timerFormat.format(timeLeft);
  	        	}
  	        	catch (ParseException e)
  	        	{
  	        		e.printStackTrace();
  	        	}
  	        	
  	        	textControllerStatus.setText(formatZoneNumber(currentController.getActiveZone()) + ": " + currentController.getActiveZoneName() + " ON " + txtTimer ); 
  	        }
  	        else if (currentController.getHoldReasonCode() != 0 && currentController.getHoldReasonCode() != CURRENT_SENSOR_HOLD)
  	        {
  		      	textControllerStatus.setTextColor(Color.GREEN); 
  		      	textControllerStatus.setText(getHoldStatusString());  
  		      // Only a system hold gets Resume; other holds get Override, and that choice decides
  		      // which task the button starts.
  		      if (currentController.getHoldReasonCode() == SYSTEM_HOLD)
  		      {
  		      	btnHold.setText("Resume");
  		      }
  		      else
  		      {
  		    	  btnHold.setText("Override"); 
  		      }
  		      btnHold.setEnabled(true);
  		      btnManualRun.setEnabled(false);
  		      txtTimer = "";
  	        }
  	        else
  	        { 
  		      	textControllerStatus.setTextColor(Color.GREEN); 
  		      	textControllerStatus.setText("ALL ZONES CURRENTLY OFF");  
  		      	btnHold.setText("Hold");
  		      	btnHold.setEnabled(true);
  		      	txtTimer = "";
  		      	btnManualRun.setEnabled(true);
  	        }
  	        // The warning-and-error state only enables Clear Alerts and keeps the previous image;
  	        // codes outside the four change nothing.
  	        switch (currentController.getAlertState()){
	        case CR_SA_OK:
	        	if (useVerticalLight)
	        		imageTrafficLight.setImageResource(R.drawable.greenvertical44x144); 	        
	        	else
	        		imageTrafficLight.setImageResource(R.drawable.greenhorizontal44x144);
	        	// Green means no alerts, so there is nothing to clear.
	        	btnClearAlerts.setEnabled(false);
	            break;
	        case CR_SA_WARNING:
	        	if (useVerticalLight)
	        		imageTrafficLight.setImageResource(R.drawable.yellowvertical44x144);	        		        	
	        	else
	        		imageTrafficLight.setImageResource(R.drawable.yellowhorizontal44x144);
	        	btnClearAlerts.setEnabled(true);
	        	break;
	        case CR_SA_ERROR:
	        	if (useVerticalLight)
	        		imageTrafficLight.setImageResource(R.drawable.redvertical44x144);	        	
	        	else
	        		imageTrafficLight.setImageResource(R.drawable.redhorizontal44x144);
	        	btnClearAlerts.setEnabled(true);
	        	break;
	        case CR_SA_WARNINGERROR:
	        	btnClearAlerts.setEnabled(true);
	        	break;
	        }
        }
    };
    
    /**
     * Refreshes the selected controller through WebHandler on a background thread; the handler
     * then redraws from the model.
     */
    class RefreshRainControllerSummary extends AsyncTask<String, Void, Boolean> {                
    	protected Boolean doInBackground(String... params) {	    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		return webHandler.refreshRainControllerSummary(crApp.userModel, siteID, rainController);   		
    	}
    	protected void onPostExecute(Boolean result) {    
    		// A redraw is requested even on failure, and lastRefreshUpdateComplete is set either
    		// way, so polling continues after an error.
    		handler.sendEmptyMessage(0); 
    		lastRefreshUpdateComplete = true;
    		if (!result)
    		{
    			Toast.makeText(ControllerStatusActivity.this, "Error Reaching Cyber-Rain Server.", Toast.LENGTH_LONG).show();
    		}
    	}
	}
    
    /**
     * Sends Stop as a manual zone run with both string arguments "0"; the result shows up in the
     * next poll.
     */
    class CancelRun extends AsyncTask<Character, Void, Boolean> {                
    	protected Boolean doInBackground(Character... params) {	    	    
    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		return webHandler.manualZoneRun(crApp.userModel, siteID, rainController, "0", "0");   		
    	}
    	protected void onPostExecute(Boolean result) {    
    		if (result) {
    	        Toast.makeText(ControllerStatusActivity.this, "Run Cancelled.", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			Toast.makeText(ControllerStatusActivity.this, "Failed attempt to cancel run.", Toast.LENGTH_LONG).show();
    		}   			
    	}
	}
    
    /**
     * Clears a system hold; ResumeHold and OverrideHold both send 'N' as their last argument and
     * show the same messages.
     */
    class ResumeHold extends AsyncTask<Character, Void, Boolean> {                
    	protected Boolean doInBackground(Character... params) {	    	    
    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		return webHandler.resumeHold(crApp.userModel, siteID, rainController, 'N');   		
    	}
    	protected void onPostExecute(Boolean result) {    
    		if (result) {
    	        Toast.makeText(ControllerStatusActivity.this, "Hold Cleared.", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			Toast.makeText(ControllerStatusActivity.this, "Failed attempt to clear hold.", Toast.LENGTH_LONG).show();
    		}   			
    	}
	}
    
    /**
     * Reads the isGlobal character from its first parameter, which the Clear Alerts button
     * supplies.
     */
    class ClearAlerts extends AsyncTask<Character, Void, Boolean> {                
    	protected Boolean doInBackground(Character... params) {	    	    
    	    
    		Character isGlobal = params[0];
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		return webHandler.clearAlerts(crApp.userModel, siteID, rainController, isGlobal);   		
    	}
    	protected void onPostExecute(Boolean result) {    
    		if (result) {
    	        Toast.makeText(ControllerStatusActivity.this, "Alerts Cleared.", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			Toast.makeText(ControllerStatusActivity.this, "Failed attempt to clear alerts.", Toast.LENGTH_LONG).show();
    		}   			
    	}
	}
    
    class OverrideHold extends AsyncTask<Character, Void, Boolean> {                
    	protected Boolean doInBackground(Character... params) {	    	    
    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		return webHandler.overrideHold(crApp.userModel, siteID, rainController, 'N');   		
    	}
    	protected void onPostExecute(Boolean result) {    
    		if (result) {
    	        Toast.makeText(ControllerStatusActivity.this, "Hold Cleared.", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			Toast.makeText(ControllerStatusActivity.this, "Failed attempt to clear hold.", Toast.LENGTH_LONG).show();
    		}   			
    	}
	}
    
    // stores the chosen hold date and asks whether the hold applies to all controllers
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // The Calendar starts at the current time and set() changes only the date, so
                    // the hold keeps today's time of day.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    dateSetHoldUntil = calendar.getTime();
                    // monthOfYear is zero-based, hence the +1: month index 2 shows as 3.
                    String date_selected = String.valueOf(monthOfYear+1)+
                    " /"+String.valueOf(dayOfMonth)+
                    " /"+String.valueOf(year);
                    Toast.makeText(ControllerStatusActivity.this, date_selected, Toast.LENGTH_SHORT).show();
                    // The hold is not sent yet; the buttons of the site-wide dialog start
                    // ExecHold.
                    showDialog(GLOBAL_DIALOG_ID);
                }
            };
            
    /**
     * Android calls this once per ID on the first showDialog and reuses the dialog afterwards, so
     * the date picker opens on the date it was first created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	// Get the calendar
        	Calendar c = Calendar.getInstance();
        	 
        	int cyear = c.get(Calendar.YEAR);
        	int cmonth = c.get(Calendar.MONTH);
        	int cday = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(this, 
                        mDateSetListener,
                        cyear, cmonth, cday);
        case GLOBAL_DIALOG_ID:
      	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must answer, and both answers send the hold.
            builder.setMessage("Would you like to apply the hold to ALL controllers at the site?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int id) {
                		   globalHold = true;
                		   new ExecHold().execute();
                	   }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int id) {
                		   globalHold = false;
                		   new ExecHold().execute();
                	   }
                   }); 
            return builder.create();
        }
        // Any other ID gives no dialog.
        return null;
    }
    
    /**
     * Sends the hold with the picked end date and the site-wide flag.
     */
    class ExecHold extends AsyncTask<String, Void, Boolean> {                
    	protected Boolean doInBackground(String... params) {	    	    
    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		RainController rainController = crApp.userModel.getSite(crApp.selectedSiteIndex).getControllers().elementAt(crApp.selectedControllerIndex);
    		String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex).getSiteID();
    		
    		WebHandler webHandler = new WebHandler(); 
    		char isGlobal;
    		if (globalHold)
    			isGlobal = 'Y';
    		else
    			isGlobal = 'N';
    		// Day, abbreviated month name in the default locale, and four-digit year.
    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    		return webHandler.execHold(crApp.userModel, siteID, rainController, isGlobal, dateFormat.format(dateSetHoldUntil));   		
    	}
    	/**
    	 * No result message is shown; the change appears only through later poll refreshes.
    	 */
    	protected void onPostExecute(Boolean result) {    
    	}
	}
}
