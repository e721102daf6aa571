/*
 * Holds one site as read from a SiteSummary element by WebHandler.getUserSiteSummary: id, name,
 * online flag and assigned controller count. Its controllers vector is separate from that count
 * and is changed only through getControllers or setControllers.
 */
package com.evsafen.cloud;

import java.util.Vector;

// Used only by the UserModel class. Contains site specific data only.
public class UserSite {

	/**
	 * Comes from numberOfAssignedControllers in the summary and is never derived from
	 * controllers.size().
	 */
	private int	numberOfControllers;
	private String siteID;
	private String siteName;
	private boolean isOnline;
	/**
	 * Starts empty, so getControllers returns a non-null vector unless setControllers was given
	 * null.
	 */
	private Vector<RainController>	controllers = new Vector<RainController>();

	/**
	 * Leaves siteID and siteName null until they are set.
	 */
	public UserSite(){}
	
	public UserSite(String siteID) 
	{
		this.siteID = siteID; 
	}
	
	public void 	setNumberOfControllers	(int numberOfControllers)	{ this.numberOfControllers = numberOfControllers; };
	public int 		getNumberOfControllers	()							{ return numberOfControllers; };
	public void 	setSiteID				(String siteID)				{ this.siteID = siteID; };
	public String 	getSiteID				()							{ return siteID; };
	public void 	setSiteName				(String siteName)			{ this.siteName = siteName; };
	public String 	getSiteName				()							{ return siteName; };
	public void 	setIsOnline				(boolean isOnline)			{ this.isOnline = isOnline; };
	public boolean 	getIsOnline				()							{ return isOnline; };
	/**
	 * Stores the caller's vector itself, so later changes made through either reference show up in
	 * both.
	 */
	public void					setControllers	(Vector<RainController> controllers){ this.controllers = controllers; };
	public Vector<RainController>	getControllers	(){ return controllers; }
}
