/*
 * Holds one irrigation controller's state for the screens to fill and read through getter and
 * setter pairs; no method links one field to another. numberOfZones is kept apart from zoneList.
 * ManualRunActivity loops up to that count while indexing zoneList, so both must be set to agree.
 */
package com.evsafen.cloud;

import java.util.Date;
import java.util.Vector;

public class RainController {
	
	private int controllerID;
	private String controllerName;
	private int activeZone;
	private String activeZoneName;
	private int alertState;
	private boolean isOnline;
	private int holdReasonCode;
	private String holdUntil;
	private Date holdUntilDate;
	private int manualTimer;
	private boolean onHold;
	private int status;
	private String lastSeen;
	private String serverTime;
	private int numberOfZones;
	/**
	 * Starts as an empty Vector, so getZoneList returns null only if setZoneList is given null.
	 * Its order matters: ManualRunActivity uses list positions as indices into it.
	 */
	private Vector<Zone> zoneList = new Vector<Zone>();
	private int localTime;
	private int serverOffset;
    
	/**
	 * Leaves every number 0, every boolean false and every String and Date null until a setter
	 * runs.
	 */
	public RainController()
	{
		
	}
	   
	public void setControllerID(int controllerID) {
		this.controllerID = controllerID;
	}
	
	public int getControllerID() {
		return controllerID;
	}
	
	public void setControllerName(String controllerName) {
		this.controllerName = controllerName;
	}
	
	public String getControllerName() {
		return controllerName;
	}
	
	public void setActiveZone(int activeZone) {
		this.activeZone = activeZone;
	}
	
	public int getActiveZone() {
		return activeZone;
	}
	
	public void setActiveZoneName(String activeZoneName) {
		this.activeZoneName = activeZoneName;
	}
	
	public String getActiveZoneName() {
		return activeZoneName;
	}
	
	public void setAlertState(int alertState) {
		this.alertState = alertState;
	}
	
	public int getAlertState() {
		return alertState;
	}
		
	public void setIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	
	public boolean getIsOnline() {
		return isOnline;
	}
	
	public void setHoldReasonCode(int holdReasonCode) {
		this.holdReasonCode = holdReasonCode;
	}
	
	public int getHoldReasonCode() {
		return holdReasonCode;
	}
	
	public void setHoldUntil(String holdUntil) {
		this.holdUntil = holdUntil;
	}
	
	public String getHoldUntil() {
		return holdUntil;
	}
	
	public void setHoldUntilDate(Date holdUntilDate) {
		this.holdUntilDate = holdUntilDate;
	}
	
	public Date getHoldUntilDate() {
		return holdUntilDate;
	}
	
	public void setManualTimer(int manualTimer) {
		this.manualTimer = manualTimer;
	}
	
	public int getManualTimer() {
		return manualTimer;
	}
	
	/**
	 * Nothing here checks this against the size of zoneList.
	 */
	public void setNumberOfZones(int numberOfZones) {
		this.numberOfZones = numberOfZones;
	}
	
	public int getNumberOfZones() {
		return numberOfZones;
	}
	
	public void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}
	
	public boolean getOnHold() {
		return onHold;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setLastSeen(String lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public String getLastSeen() {
		return lastSeen;
	}
	
	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}
	
	public String getServerTime() {
		return serverTime;
	}
	
	/**
	 * Stores the given Vector itself, not a copy.
	 */
	public void setZoneList(Vector<Zone> zoneList) {
		this.zoneList = zoneList;
	}
	
	/**
	 * Returns the live Vector, so a caller's changes show in this controller.
	 */
	public Vector<Zone> getZoneList() {
		return zoneList;
	}
	
	public void setLocalTime(int localTime) {
		this.localTime = localTime;
	}
	
	public int getLocalTime() {
		return localTime;
	}
	
	public void setServerOffset(int serverOffset) {
		this.serverOffset = serverOffset;
	}
	
	public int getServerOffset() {
		return serverOffset;
	}
}
