/*
 * Signs a user in against a server whose address is looked up in the background first. onCreate
 * starts GetHostServer, which stores the address in the application's shared user model and clears
 * pendingHostRequest. Until that happens, a login click only shows a retry toast. A real click
 * saves the form to private preferences, shows a progress dialog and runs AuthenticateUser, whose
 * onPostExecute sets validUser and posts to handler. The handler then either opens the site list
 * or reports bad credentials, while a separate thread cancels a login still unfinished after 25
 * seconds.
 */
package com.evsafen.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {
	
	private String host = null;
	private Button btnLogin;
	private Button btnHelp;
	private CheckBox chkRememberPassword;
	private ProgressDialog progressDialog;
	private EditText txtUserName;
	private EditText txtPassword;
	/**
	 * Written by AuthenticateUser.onPostExecute just before it posts to handler, which reads it,
	 * so the handler always sees the current login's verdict.
	 */
	private Boolean validUser = false;
	/**
	 * True while the host lookup or a login request is in flight; a login click is refused while
	 * it is set.
	 */
	private Boolean pendingHostRequest = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.login);
	   
	   // Set before the lookup starts so that a click made before it ends gets the retry toast
	   // instead of authenticating with no host stored.
	   pendingHostRequest = true;
	   new GetHostServer().execute();
	   
	   chkRememberPassword = (CheckBox) findViewById(R.id.chkRememberPassword);
	   txtUserName = (EditText) findViewById(R.id.txtUname); 
	   txtUserName.setSingleLine();
	   txtPassword = (EditText) findViewById(R.id.txtPwd);
	   txtPassword.setSingleLine();
	   txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   
	   SharedPreferences preferences = getPreferences(MODE_PRIVATE);   
	   txtUserName.setText(preferences.getString("username", ""));	   
	   chkRememberPassword.setChecked(preferences.getBoolean("rememberpw", false));
	   // The password is restored only when the box was saved checked; otherwise the click handler
	   // stores an empty password.
	   if (chkRememberPassword.isChecked())
		   txtPassword.setText(preferences.getString("password", ""));	
	   
	   btnHelp = (Button) findViewById(R.id.btnHelp);
	   btnHelp.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) {
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	            Uri uri = Uri.parse("http://www.acme.example/Support/ContactUs.aspx");
	            intent.setData(uri);
	            startActivity(intent);
	        }
	   });
	   
	   btnLogin = (Button) findViewById(R.id.btnLogin);
	   btnLogin.setEnabled(true);
	   btnLogin.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) {
	        	
	        	if (pendingHostRequest) 
		        {	    	      		
		    		Toast.makeText(LoginActivity.this, "Looking for Acme Server, please try again.", Toast.LENGTH_LONG).show();
		        }
	        	else
	        	{
	        	
		        	SharedPreferences preferences = getPreferences(MODE_PRIVATE);		       
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("rememberpw", chkRememberPassword.isChecked());
					editor.putString("username", txtUserName.getText().toString());								
					
					if (chkRememberPassword.isChecked())
					   editor.putString("password", txtPassword.getText().toString()); 
					else
						   editor.putString("password", "");
					
					// commit writes synchronously, so the saved form is on disk before the request
					// starts.
					editor.commit();						
				
		            progressDialog = ProgressDialog.show(LoginActivity.this, "Please Wait...", "Authenticating User Account", true);
		            
		            // Blocks a second login while this one runs; handler or the timeout enables
		            // the button again.
		            btnLogin.setEnabled(false);
		            // Final so that the timeout's runnable checks this exact task and not a later
		            // login's.
		            final AuthenticateUser authenticateUser = new AuthenticateUser();
		            authenticateUser.execute();
		            
		            // Marks the login in flight; it is cleared by onPostExecute or by the timeout.
		            pendingHostRequest = true;
		            
		            Thread timeoutThread = new Thread() {
			            public void run() {
			              try {
			                  // Waits 25000 ms, which is 25 seconds, before checking this login.
			                  sleep(25000);
		                    	  // Toasts must be shown from the UI thread. This login's own request is checked there
		                    	  // too, so that a later login is not timed out by it and no answer races it.
		                    	  runOnUiThread(new Runnable() {
		                    		  public void run() {
		                    			  if (authenticateUser.getStatus() != AsyncTask.Status.FINISHED)
		                    			  {
		                    				  // its late answer is dropped
		                    				  authenticateUser.cancel(true);
		                    				  Toast.makeText(LoginActivity.this, "Server Timed Out.", Toast.LENGTH_LONG).show();
		                    				  pendingHostRequest = false;
		                    				  btnLogin.setEnabled(true);
		                    				  progressDialog.dismiss();
		                    			  }
		                    		  }
		                    	  });
			               } catch (Exception e) {
			               
			               }
		            }
		          };
		          
		          timeoutThread.start();
	        }	
	      }
	   });
	}
	
	/**
	 * Created on the main thread, so the message from AuthenticateUser is handled there. The
	 * dialog is dismissed and the button enabled before branching, so both outcomes leave the form
	 * usable.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {	
        	progressDialog.dismiss();
        	btnLogin.setEnabled(true);
        	
			if (validUser)
			{
					// Stores the typed name in the shared model; SiteListActivity builds its
					// header row from it.
					CRApp crApp = (CRApp)getApplicationContext();
					crApp.userModel.setUserName(txtUserName.getText().toString());
					Toast.makeText(LoginActivity.this, "Welcome " + crApp.userModel.getUserName() + "!", Toast.LENGTH_LONG).show();
					Intent i = new Intent(LoginActivity.this, SiteListActivity.class);
					startActivity(i);
			}
			else
			{
				Toast.makeText(LoginActivity.this, "Invalid User Name or Password.", Toast.LENGTH_LONG).show();
			}
			
        }  
	};
	
	class GetHostServer extends AsyncTask<String, Void, String> {
		
		 protected String doInBackground(String... arg) 
		 {
			
			 WebHandler webHandler = new WebHandler();
			 return webHandler.getHostServer();
			 
		 }		

		 protected void onPostExecute(String result) {
			 
			 // An empty result only adds the toast; the lines after it still store it as the host
			 // and clear the pending flag.
			 if (result.isEmpty())
			 {
				 Toast.makeText(LoginActivity.this, "Error Reaching Acme Server.", Toast.LENGTH_LONG).show();
			 }
			
			 CRApp crApp = (CRApp)getApplicationContext();
			 host = result;
             crApp.userModel.setHostAddr(host);
             pendingHostRequest = false;
         }
	}
	
	class AuthenticateUser extends AsyncTask<String, Void, Boolean>
	{
		 /**
		  * Passes the typed credentials and the shared model to WebHandler and returns its
		  * verdict.
		  */
		 protected Boolean doInBackground(String... arg) 
		 {
			
			 CRApp crApp = (CRApp)getApplicationContext();
			 WebHandler webHandler = new WebHandler();
			 return webHandler.authenticateUser(crApp.userModel, txtUserName.getText().toString(), txtPassword.getText().toString());
			 
		 }
		 
		 /**
		  * A task cancelled by the timeout gets no onPostExecute call, so its late answer never
		  * reaches handler.
		  */
		 protected void onPostExecute(Boolean result) {
  
            validUser = result;			
            pendingHostRequest = false;
            handler.sendEmptyMessage(0);
            
          }
	}
}
