/*
 * Lists the signed-in user's sites and opens the controller list for a tapped one. onCreate shows
 * a progress dialog and starts GetUserSiteSummary, which asks WebHandler to fill the shared user
 * model. On success, handler writes a header row and then one row per site; on failure the dialog
 * goes away with an error toast. A background thread reports a timeout after 25 seconds. A tap on
 * a site row stores its index in the application's selectedSiteIndex, which later screens read to
 * find the site.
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

public class SiteListActivity extends ListActivity {
   
    ArrayAdapter<String> adapter;
    ProgressDialog progressDialog;
    Boolean getUserSites = false;
    /**
     * True from the start of the fetch until onPostExecute or the timeout clears it.
     */
    Boolean pendingHostRequest = false;
    ArrayList<String> listItems = new ArrayList<String>();    
 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
 
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
        setListAdapter(adapter);
        
        pendingHostRequest = true;
        progressDialog = ProgressDialog.show(SiteListActivity.this, "Please Wait...", "Retrieving Site Information", true);
        new GetUserSiteSummary().execute();            
               
        // The task is not cancelled on timeout, so a late success still fills the list.
        Thread timeoutThread = new Thread() {
            public void run() {
              try {
                  sleep(25000);
                  
                  if (pendingHostRequest) 
                  {
                	  // Toasts must be shown from the UI thread
                	  runOnUiThread(new Runnable() {
                		  public void run() {
                			  Toast.makeText(SiteListActivity.this, "Server Timed Out.", Toast.LENGTH_LONG).show();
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
        
    }
 
    class GetUserSiteSummary extends AsyncTask<String, Void, Boolean>{
        
		protected Boolean doInBackground(String... params) 
		{	
				CRApp crApp = (CRApp)getApplicationContext();
				WebHandler webHandler = new WebHandler();
				
				return webHandler.getUserSiteSummary(crApp.userModel);
				
		}	       

		protected void onPostExecute(Boolean result) 
		{
			
			// Cleared first, so the timeout thread, when it wakes, finds the fetch finished and
			// does nothing.
			pendingHostRequest = false;			
			// A failed fetch leaves the model empty or stale, so no site is listed from it
			if (result)
				handler.sendEmptyMessage(0);
			else
			{
				progressDialog.dismiss();
				Toast.makeText(SiteListActivity.this, "Error Reaching Acme Server.", Toast.LENGTH_LONG).show();
			}
		  
		}
	}
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {	
        	progressDialog.dismiss();
        	
        	CRApp crApp = (CRApp)getApplicationContext();
            // The header takes row 0, so site i lands on row i+1.
            listItems.add(crApp.userModel.getUserName()+"'s Sites:");
            
            for (int i = 0; i<crApp.userModel.getNumberOfSites();i++)
            {
    			try
    			{
    				// A site missing from the model throws inside the try; that row is logged and
    				// skipped, which shifts the rows after it.
    				UserSite site = crApp.userModel.getSites().elementAt(i);
    				listItems.add(site.getSiteName());
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				System.out.print(e.getMessage());
    			}
    			
            }
            
            adapter.notifyDataSetChanged();
        }  
	};
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String item = (String) getListAdapter().getItem(position);
        // Shown for every row, the header included.
        Toast.makeText(this, item + " selected", Toast.LENGTH_LONG).show();

        // ArrayAdapter's item id is the row position, so this skips only the header row.
        if (getListAdapter().getItemId(position)!=0)
        {
        	
        	CRApp crApp = (CRApp)getApplicationContext();			
			// Example: row 3 stores site index 2.
			crApp.selectedSiteIndex = (int)getListAdapter().getItemId(position) - 1; 
        	        	
        	Intent i = new Intent(SiteListActivity.this, ControllerListActivity.class);
			startActivity(i);
        }
    }
}
