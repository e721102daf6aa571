/*
 * Holds a zone's name and its display number, which the constructor turns from a zero-based wire
 * value into a one-based, two-digit string. For example, "0" becomes "01", "8" becomes "09" and
 * "9" becomes "10".
 */
package com.evsafen.cloud;

public class Zone {
	
	private String zoneName;
	private String zoneNumber;
	
	// Zone numbers recieved over the network should be zero based! 
	public Zone(String zoneName, String zoneNumber) 
	{
		this.zoneName = zoneName;
		// Integer.parseInt throws NumberFormatException on non-numeric input, which getZoneList
		// turns into false; "-1" gives 0 and is stored as "00".
		int iZoneNumber = Integer.parseInt(zoneNumber) + 1;
		if (iZoneNumber < 10) 
		{
			this.zoneNumber = "0" + iZoneNumber;
		} 
		else 
		{this.zoneNumber = "" + iZoneNumber; }
	}
	
	public void 			setZoneName 		(String zoneName) 		{ this.zoneName = zoneName; };
	public String			getZoneName			() 						{ return zoneName; };
	/**
	 * Unlike the constructor, this does not add one. It pads values below 10 after parsing, so
	 * "007" becomes "07", and stores larger values unchanged.
	 */
	public void 			setZoneNumber 		(String zoneNumber) 	{ if(Integer.parseInt(zoneNumber)<10)
    			{this.zoneNumber = "0" + Integer.parseInt(zoneNumber);}
    				else 
    			{ this.zoneNumber = zoneNumber; }; };
	public String			getZoneNumber		() 						{ return zoneNumber; };
	/**
	 * For example, number "03" and name "Lawn" give "03: Lawn".
	 */
	public String			getZoneNamewithNumber() 					{ return this.zoneNumber + ": " + this.zoneName; };
	}
