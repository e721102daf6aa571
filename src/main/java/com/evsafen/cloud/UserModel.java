/*
 * Holds one user's session state: the cloud host address, the guid stored by
 * WebHandler.authenticateUser, and the sites that WebHandler.getUserSiteSummary rebuilds.
 * WebHandler reads the host and guid to build every request URL, so both must be set before any
 * site or controller call.
 */
package com.evsafen.cloud;

import java.util.Vector;

// Primary resource for use storage and management. Contains a Vector
// of user sites
public class UserModel {
	
	private String				hostAddr   		= null;
	/**
	 * authenticateUser reports failure when the server returns a guid equal to this initial value,
	 * so a new model counts as not logged in.
	 */
	private String				guid			= "00000000-0000-0000-0000-000000000000";
	private String				userName;
	/**
	 * Kept apart from sites.size(); getUserSiteSummary sets it to its loop count, which matches
	 * the number of sites it added only when that loop completes.
	 */
	private int					numberOfSites  	= 0;
	private Vector<UserSite>	sites			= new Vector<UserSite>();
	
	// Set and get methods for hidden values
	public void 	setHostAddr			(String hostAddr)	{ this.hostAddr = hostAddr; };
	public String 	getHostAddr			()					{ return hostAddr; };
	public void 	setGuid				(String guid)		{ this.guid = guid; };
	public String 	getGuid				()					{ return guid; };
	public void 	setUserName			(String userName)	{ this.userName = userName; };
	public String 	getUserName			()					{ return userName; };
	public void 	setNumberOfSites	(int numberOfSites)	{ this.numberOfSites = numberOfSites; };
	public int	 	getNumberOfSites	()					{ return numberOfSites; };	
	public Vector<UserSite>	getSites	()					{ return sites; }
	/**
	 * elementAt throws ArrayIndexOutOfBoundsException unless 0 <= i < sites.size().
	 */
	public UserSite			getSite		(int i)				{ return sites.elementAt(i); }
	
    /**
     * Returns the count stored from the site summary, not the size of the site's controllers
     * vector.
     */
    public  int getNumberOfControllersInSite(int i)
    {
    	UserSite site = sites.elementAt(i);
    	return site.getNumberOfControllers();
    }
}
