/*
 * Holds the selected site and controller indexes and the user model, shared by the activities
 * through the application context.
 */
package com.evsafen.cloud;

import android.app.Application;

public class CRApp extends Application {
	
	int selectedSiteIndex;
	int selectedControllerIndex;
	Boolean pendingHostRequest;
	UserModel userModel = new UserModel();

}
