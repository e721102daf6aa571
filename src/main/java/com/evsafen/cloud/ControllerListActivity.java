/*
 * Lists the controllers of the site chosen in CRApp and opens the status screen for a tapped one.
 * onCreate shows a progress dialog and starts GetRainControllerSummary to refill the site's
 * controllers from the server. It also starts a 25-second timeout thread, which acts only if the
 * task has not yet cleared pendingHostRequest. The task's onPostExecute posts to the handler,
 * which dismisses the dialog and fills the list with a header row and one row per controller. A
 * tap stores the controller's index in CRApp.selectedControllerIndex, then launches
 * ControllerStatusActivity, which reads that index back.
 */
package com.evsafen.cloud;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ControllerListActivity extends ListActivity {
	
	/**
	 * Dismissed by the list handler, or by the timeout thread if the fetch is still pending.
	 */
	ProgressDialog progressDialog;
	ArrayAdapter<String> adapter;
	/**
	 * Set while the fetch runs and cleared by onPostExecute or by the timeout thread; the timeout
	 * message appears only while it is still set.
	 */
	Boolean pendingHostRequest = false;
	/**
	 * Backs the adapter: row 0 is the site header, and row n holds controller index n-1.
	 */
	ArrayList<String> listItems=new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		adapter=new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                listItems);
        setListAdapter(adapter);        
        
        pendingHostRequest = true;
        progressDialog = ProgressDialog.show(ControllerListActivity.this,      
	            "Please Wait...", "Retrieving Controller Information", true);   
        
        new GetRainControllerSummary().execute();   
        
        // Waits 25 s off the main thread; any exception, including an interrupt, ends it silently.
        final Thread timeoutThread = new Thread() {
            public void run() {
              try {
                sleep(25000);
                if (pendingHostRequest)
                {
                	// UI work has to run on the main thread
                	runOnUiThread(new Runnable() {
                		public void run() {
                			Toast.makeText(ControllerListActivity.this, "Server Timed Out.", Toast.LENGTH_LONG).show();
                			progressDialog.dismiss();
                		}
                	});
                	pendingHostRequest = false;
                }
              } catch (Exception e) {
              }
            }
          };

         timeoutThread.start();          
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    String item = (String) getListAdapter().getItem(position);
	    Toast.makeText(this, item + " selected", Toast.LENGTH_LONG).show();
	    // ArrayAdapter item IDs equal positions, so ID 0 is the header row and opens nothing;
	    // position 3 selects controller index 2.
	    if (getListAdapter().getItemId(position) != 0)
	    {
	    	CRApp crApp = (CRApp) getApplicationContext();	
	    	crApp.selectedControllerIndex = (int)getListAdapter().getItemId(position)-1;
	    
	    	Intent i = new Intent(ControllerListActivity.this, ControllerStatusActivity.class);
	    	startActivity(i);
	    }
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the dialog, views and
	 * adapter.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	progressDialog.dismiss();	
	        CRApp crApp = (CRApp) getApplicationContext();
	        UserSite currentSite = crApp.userModel.getSite(crApp.selectedSiteIndex);
	        listItems.add(currentSite.getSiteName() + "'s Controllers:" );
	        // Loops up to the site's reported controller count, which can exceed the fetched
	        // controllers; elementAt then throws and the catch skips that row.
	        for (int i=0; i<currentSite.getNumberOfControllers(); i++)
	        {
	        	try {
	        		RainController controller = currentSite.getControllers().elementAt(i);
	        		listItems.add(controller.getControllerName());	        		
	        	}
	        	catch (Exception e) {
	        		e.printStackTrace();
	        		System.out.print(e.getMessage());
	        	}
	        }
	        // Without this the list view keeps showing its old rows.
	        adapter.notifyDataSetChanged();      
        }
    };
    
    class GetRainControllerSummary extends AsyncTask<String, Void, Boolean> {                
    	protected Boolean doInBackground(String... params) {	    	    
    		CRApp crApp = (CRApp) getApplicationContext();
    		UserSite currentSite = crApp.userModel.getSite(crApp.selectedSiteIndex);
    		
    		WebHandler webHandler = new WebHandler();
    		// Controllers are fetched afresh and appended in index order. The list handler and the
    		// status screen read them back by position, so a failed fetch ends the list there.
    		currentSite.getControllers().clear();
    		for (int i=0; i<currentSite.getNumberOfControllers(); i++)
    		{
    			RainController rainController = webHandler.getRainControllerSummary(crApp.userModel, currentSite.getSiteID(), i);
    			if (rainController == null)
    				return false;
    			currentSite.getControllers().addElement(rainController);
    		}    			    		
    		
    		return true;
    		
    	}
    	/**
    	 * Runs on the main thread; the message is sent even on failure, so the dialog closes and
    	 * whatever was fetched gets listed.
    	 */
    	protected void onPostExecute(Boolean result) {
    		pendingHostRequest = false;
    		if (!result)
    			Toast.makeText(ControllerListActivity.this, "Error Reaching Acme Server.", Toast.LENGTH_LONG).show();
    		handler.sendEmptyMessage(0);    	    	
    	}
	}
}
