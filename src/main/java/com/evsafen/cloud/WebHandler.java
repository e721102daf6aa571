/*
 * Talks to the cloud service over HTTP and copies its XML replies into UserModel, UserSite,
 * RainController and Zone objects. The caller stores the result of getHostServer with setHostAddr
 * and calls authenticateUser to store the guid. Every other request builds its URL from those two
 * values, so those steps must come first. Each method opens its own connection, parses the whole
 * reply with DOM, and reports failure through a false, null or error-code result instead of
 * throwing. The command calls parse the reply only to check that it is XML and ignore its content.
 */
package com.evsafen.cloud;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Handles all communications with the cloud server. Recieves and
// updates model classes as necessary. Note: all network connectivity MUST be
// run in separate threads from the UI.
public class WebHandler {
	
    //  Global constants ************************************
    private static final 	int 	UL_EC_CSERROR	= 0; 
    /**
     * uploadZoneImage returns this for HTTP 200 and UL_EC_CSERROR (0) when an exception occurs.
     * Any other HTTP status comes back unchanged, so callers must compare against these constants.
     */
    static final 	int 	UL_EC_NOERROR	= 1;
    
    // The JDK's parser fetches no external DTD or entity that a response names; Android's parser fetches none
    static { System.setProperty("javax.xml.accessExternalDTD", ""); }
    
    //Returns the URL for the w3c service host
	public String getHostServer() 
	{
		// Stays empty if any step below throws, and that empty value is what the caller gets back.
		String hostAddr = "";
		try 
		{
			// Query the static address file hosted on the main web server
			URL urlMaster = new URL("http://www.vendor-site.example/crserveraddress/address.xml");

			// Open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) urlMaster.openConnection();
			// Use a GET Request
			httpConnector.setRequestMethod("GET");
			// getInputStream throws IOException for 4xx and 5xx statuses, so those end in the
			// catch below.
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());

			// Parse the xml using DOM
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder         db = dbf.newDocumentBuilder();
			Document 		  	   doc = db.parse(inStream);  	// The parsed XML result
			doc.getDocumentElement().normalize();

			// The first URL node contains the address we need
			Node 				   	hostNode = doc.getElementsByTagName("url").item(0);
			// If there is no url element, item(0) is null and this line throws
			// NullPointerException, which the catch handles.
			NodeList 		      nodes = hostNode.getChildNodes();
			// The element's first child is its text; an empty url element gives null here, and the
			// next line then throws.
			Node 						node = nodes.item(0);
							hostAddr = node.getNodeValue();	
			// Close the input stream
			inStream.close();	
			// Disconnect...
			httpConnector.disconnect();

		} 
		catch (Exception e) 
		{ 	
			// Network, parse and missing-element failures are all logged here and not rethrown.
			e.printStackTrace(); 
			System.out.print(e.getMessage());
		}
		return hostAddr;
	}
	
	//Gets the unique user id for a customer given the customers username and
	//password. stores the guid in the model.
	public boolean authenticateUser (UserModel userModel, String username, String password)
	{
		try 
		{
			// Username and password go into one path segment, separated by a comma in that order,
			// with no encoding applied here.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/Customer/" + username + "," + password;
			URL url = new URL(urlString);

				// open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
				// use a get request
			httpConnector.setRequestMethod("GET");
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder         db = dbf.newDocumentBuilder();
				// the parsed xml result
				Document 		  	   doc = db.parse(inStream);  		
				doc.getDocumentElement().normalize();
				// Only the first guid element is read; if there is none, the chain below throws
				// and the method returns false.
				Node 				   guidNode = doc.getElementsByTagName("guid").item(0);
				NodeList 		      nodes = guidNode.getChildNodes();
				Node 						node = nodes.item(0);
											String guid = node.getNodeValue();	
			// store guid in the model
				userModel.setGuid(guid);
				// The guid was stored before this test, so a rejected login still leaves the
				// returned value in the model. Success needs a non-null value that differs from
				// the model's initial guid.
				if(guid != null && guid.compareTo("00000000-0000-0000-0000-000000000000") != 0)
				{
					// close the input stream
			inStream.close();
					// disconnect...	
			httpConnector.disconnect();
					return true;
			}
			else
			{
				inStream.close();
				httpConnector.disconnect();
				return false;
			}
		}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
		}
		// Reached only after an exception.
		return false;		
	}
	
	// Retrieves the site summaries for the user and adds them to the model
	public boolean getUserSiteSummary (UserModel userModel)
	{
		try 
		{
			// Uses the guid left by authenticateUser; the server's reply decides what an
			// unauthenticated guid yields.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/GCS/" + userModel.getGuid();
			URL url = new URL(urlString);

				// open an http connection
				HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
				// use a get request
				httpConnector.setRequestMethod("GET");
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder         db = dbf.newDocumentBuilder();
			Document 		  	   doc = db.parse(inStream);  		// the parsed xml result
			doc.getDocumentElement().normalize();
			NodeList 		      nodes = doc.getElementsByTagName("SiteSummary");
			// Cleared only after a successful parse, so network and XML errors leave the old list.
			// An error inside the loop leaves a partly rebuilt list while numberOfSites keeps its
			// old value.
			userModel.getSites().clear();
			
			int i = 0;
			for(; i < nodes.getLength(); i++)
			{
				Node		siteNode = nodes.item(i);
				// getElementsByTagName yields only Element nodes, so this cast does not fail.
				Element   	eElement = (Element) siteNode;
				UserSite 	  	 site = new UserSite();
				// Any value other than "true" in any letter case, including an empty tag, marks
				// the site offline; a missing tag throws inside getTagValue.
				if(getTagValue("isOnline", eElement).equalsIgnoreCase("true"))
					site.setIsOnline(true);
				else
					site.setIsOnline(false);
				site.setSiteID(getTagValue("siteID", eElement));
				site.setSiteName(getTagValue("siteName", eElement));
				// A blank or non-numeric count throws NumberFormatException and abandons the whole
				// summary with false.
				site.setNumberOfControllers(Integer.parseInt(getTagValue("numberOfAssignedControllers", eElement)));
				userModel.getSites().addElement(site);
			}
			// After the loop, i equals nodes.getLength(); for example, three SiteSummary elements
			// give 3.
			userModel.setNumberOfSites(i);
				// close the input stream
				inStream.close();
				// disconnect...
				httpConnector.disconnect();
				return true;
		}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
		}
		return false;
	}
	
	// Returns a single RainController summary for the given site and controller, or null if it can't be had
	public RainController getRainControllerSummary (UserModel userModel, String siteID, int controllerID)
	{
		// Built before the request but returned only if every field below parses; any failure
		// discards it and returns null.
		RainController rainController = new RainController();
		try 
		{
			// Sent as the fourth comma-separated value of the request path.
			long localTime = System.currentTimeMillis();
			// Query the local time in ms to determine server offset upon recieve of response
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/GetCS2/" +
										                               userModel.getGuid() + "," + siteID + "," + controllerID + "," + localTime;
			URL url = new URL(urlString);
				// open an http connection
				HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
				// use a get request
				httpConnector.setRequestMethod("GET");
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				Document 		  	   doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);// the parsed xml result
					doc.getDocumentElement().normalize();
				// check local time after parsing
				localTime = System.currentTimeMillis();
				// the first ControllerSummary node holds the controller data
				NodeList 		      nodes = doc.getElementsByTagName("ControllerSummary");
				// Only the first ControllerSummary is read; if there is none, eElement is null and
				// the first getTagValue call throws.
				Node 				   controllerNode = nodes.item(0);
				Element 			   eElement = (Element) controllerNode;
				String						value;
				value = getTagValue("isOnline", eElement);
				// Only "true" in some letter case sets the flag; anything else, including empty,
				// clears it.
				if(value.equalsIgnoreCase("true"))
					rainController.setIsOnline(true);
				else
					rainController.setIsOnline(false);
				value = getTagValue("onHold", eElement);
				if(value.equalsIgnoreCase("true"))
					rainController.setOnHold(true);
				else
					rainController.setOnHold(false);

				rainController.setActiveZone		(Integer.parseInt(getTagValue("activeZone", eElement)));
				rainController.setActiveZoneName	(getTagValue("activeZoneName", eElement));
				rainController.setAlertState		(Integer.parseInt(getTagValue("alertState", eElement)));
				rainController.setControllerID		(Integer.parseInt(getTagValue("controllerID", eElement)));
				rainController.setHoldReasonCode	(Integer.parseInt(getTagValue("holdReasonCode", eElement)));
				rainController.setManualTimer		(Integer.parseInt(getTagValue("manualTimer", eElement)));
				rainController.setHoldUntil			(getTagValue("holdUntil", eElement));
				// Set the date object as well
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// SimpleDateFormat.parse(String) throws ParseException if the start of holdUntil
				// does not match, for example when it is empty, which makes the whole call return
				// null. Text after the seconds is ignored.
				rainController.setHoldUntilDate(formatter.parse(getTagValue("holdUntil", eElement)));
				rainController.setControllerName		(getTagValue("name", eElement));
				rainController.setNumberOfZones		(Integer.parseInt(getTagValue("numberOfZones", eElement)));
				rainController.setStatus		    (Integer.parseInt(getTagValue("status", eElement)));
				rainController.setLastSeen		    (getTagValue("lastSeen", eElement));
				rainController.setServerTime		    (getTagValue("serverTime", eElement));
				// only the first 23 characters (down to milliseconds) are parsed, as the refresh does
				DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
		// The pattern yyyy-MM-ddTkk:mm:ss.SSS spans exactly 23 characters, so extra fraction
		// digits or a zone suffix are cut off. A shorter serverTime throws
		// StringIndexOutOfBoundsException. The time is read in the device's default time zone.
		long tlong = formatter2.parse(getTagValue("serverTime", eElement).substring(0, 23)).getTime();
				// The offset is device time after parsing minus server time. For example, local
				// 1,000,500 ms and server 1,000,000 ms give 500. The int cast wraps once the
				// difference passes 2^31 ms, about 24.8 days.
				rainController.setServerOffset      ((int)(localTime - tlong)); 
				// close the input stream
				inStream.close();
				// disconnect...
				httpConnector.disconnect();
		} 
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			// Any failure, including a partly filled controller, results in null.
			return null;
		}
		return rainController;
	}
	
	// Makes a web call to run the clear alerts function on the cloud server
	public boolean clearAlerts (UserModel userModel, String siteID, RainController rainController, char isGlobal)
	{
		try 
		{
			// isGlobal is a char, so concatenation appends the character itself, not its numeric
			// code.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/ClearAlerts/" +
																												   userModel.getGuid() + "," + 
																												   siteID + "," + 
																												   rainController.getControllerID() + "," + 
																												   isGlobal;
			URL url = new URL(urlString);
			// open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			// use a get request
			httpConnector.setRequestMethod("GET");
			// A 4xx or 5xx reply throws here, so only a readable reply returns true.
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder         db = dbf.newDocumentBuilder();
					// the parsed xml result
					Document 		  	   doc = db.parse(inStream);  		
					// The parsed document is never read; parsing only confirms that the reply is
					// well-formed XML.
					doc.getDocumentElement().normalize();
				// close the input stream
				inStream.close();
				// disconnect...
				httpConnector.disconnect();
	}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
		return true;
	}
	
	// Refreshes the given RainController with the current summary from the server
	public boolean refreshRainControllerSummary (UserModel userModel, String siteID, RainController rainController)
	{
		try 
		{
			// Sends the same GetCS2 request as getRainControllerSummary but writes into the
			// caller's controller instead of a new one.
			long localTime = System.currentTimeMillis();

			// Query the local time in ms to determine server offset upon recieve of response
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/GetCS2/" +
            userModel.getGuid() + "," + siteID + "," + rainController.getControllerID() + "," + localTime;
			URL url = new URL(urlString);
				// open an http connection
				HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
				// use a get request
				httpConnector.setRequestMethod("GET");
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				Document 		  	   doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);// the parsed xml result
				doc.getDocumentElement().normalize();
				localTime = System.currentTimeMillis();
				// the first ControllerSummary node holds the controller data
				NodeList 		      nodes = doc.getElementsByTagName("ControllerSummary");
				Node 				   controllerNode = nodes.item(0);
				// If no ControllerSummary exists, eElement is null and the first getTagValue
				// throws. Fields set before any failure keep their new values, and later ones keep
				// their old values, while the method returns false.
				Element 			   eElement = (Element) controllerNode;
				String						value;
				value = getTagValue("isOnline", eElement);
				if(value.equalsIgnoreCase("true"))
					rainController.setIsOnline(true);
				else
					rainController.setIsOnline(false);
				value = getTagValue("onHold", eElement);
				if(value.equalsIgnoreCase("true"))
					rainController.setOnHold(true);
				else
					rainController.setOnHold(false);
				rainController.setActiveZone		(Integer.parseInt(getTagValue("activeZone", eElement)));
				rainController.setActiveZoneName	(getTagValue("activeZoneName", eElement));
				rainController.setAlertState		(Integer.parseInt(getTagValue("alertState", eElement)));
				// The controller's id is replaced by whatever the server reports.
				rainController.setControllerID		(Integer.parseInt(getTagValue("controllerID", eElement)));
				rainController.setHoldReasonCode	(Integer.parseInt(getTagValue("holdReasonCode", eElement)));
				rainController.setManualTimer		(Integer.parseInt(getTagValue("manualTimer", eElement)));
				rainController.setHoldUntil			(getTagValue("holdUntil", eElement));
				// Set the date object as well
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// An unparseable or empty holdUntil throws ParseException, leaving the earlier
				// fields updated and the later ones untouched.
				rainController.setHoldUntilDate(formatter.parse(getTagValue("holdUntil", eElement)));
				rainController.setControllerName		(getTagValue("name", eElement));
				rainController.setNumberOfZones		(Integer.parseInt(getTagValue("numberOfZones", eElement)));
				rainController.setStatus		    (Integer.parseInt(getTagValue("status", eElement)));
				rainController.setLastSeen					(getTagValue("lastSeen", eElement));
				rainController.setServerTime		    (getTagValue("serverTime", eElement));
				
				// only the first 23 characters (down to milliseconds) are parsed
				String timeString = getTagValue("serverTime", eElement);
				// Keeps the first 23 characters, down to milliseconds, and throws if serverTime is
				// shorter.
				String subTimeString = timeString.substring(0, 23);
				SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
				long tlong = formatter2.parse(subTimeString).getTime();
				// For example, local 2,000,250 ms and server 2,000,000 ms store 250; a server
				// clock ahead of the device gives a negative offset.
				rainController.setServerOffset((int)(localTime - tlong)); 
				// close the input stream
				inStream.close();
				// disconnect...
				httpConnector.disconnect();
				return true;
		}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
	}
	
	// Fills the zone list of the given controller afresh
	public boolean getZoneList	(UserModel userModel, String siteID, RainController rainController)
	{
		try
		{
			// The path carries guid, siteID and the controller's current id, in that order.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/GetZS/" +
																												   userModel.getGuid() + "," + 
	                                                                                                                                    siteID + "," +
			                                                                                                                                    rainController.getControllerID();	
			URL url = new URL(urlString);
			// Open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			// use a get request
			httpConnector.setRequestMethod("GET");
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder         db = dbf.newDocumentBuilder();
			Document 		  	   doc = db.parse(inStream);  		// the parsed xml result
			doc.getDocumentElement().normalize();
				NodeList nodes = doc.getElementsByTagName("ZoneSummary");
			// Cleared only after a successful parse; an error inside the loop leaves a partial
			// zone list and the old zone count.
			rainController.getZoneList().clear();
			int i = 0;
			for(; i < nodes.getLength(); i++)
			  {
				Node		zoneNode = nodes.item(i);
				Element   	eElement = (Element) zoneNode;
				String zoneName = getTagValue("name", eElement);
								String zoneNumber = getTagValue("zoneID", eElement);
			// Zone turns the zero-based zoneID into a one-based, two-digit number; for example,
			// "0" becomes "01" and "11" becomes "12". A non-numeric zoneID throws and the call
			// returns false.
			Zone zone = new Zone(zoneName, zoneNumber);
				rainController.getZoneList().addElement(zone);	
			  }
			// Overwrites the zone count from the controller summary with the number of ZoneSummary
			// elements read.
			rainController.setNumberOfZones(i);
			// default the active zone name
			rainController.setActiveZoneName("Zone1");
			
			// close the input stream
			inStream.close();
				// disconnect...
				httpConnector.disconnect();
		} 
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
	return true;	
	}
	
	// manually run zones
	public boolean manualZoneRun (UserModel userModel, String siteID, RainController rainController, String zoneMask, String timeString)
	{
		try 
		{
			// zoneMask and timeString are appended exactly as given; this method does not check
			// their format.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/MR/" + 
	                userModel.getGuid() + "," + 
	                siteID + "," +
	                rainController.getControllerID() + "," + 
	                zoneMask + "," +
		  						   timeString;
			URL url = new URL(urlString);
			// open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			// use a get request
			httpConnector.setRequestMethod("GET");
			// An error status throws here, so true means only that a well-formed XML reply came
			// back.
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
				// parse the xml using dom
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder         db = dbf.newDocumentBuilder();
			Document 		  	   doc = db.parse(inStream);  		// the parsed xml result
			doc.getDocumentElement().normalize();
				// close the input stream
				inStream.close();
				// disconnect...
				httpConnector.disconnect();
		}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
	return true;
	}
	
	//Uploads an image file to the server given image data, 
	//accounting codes, and image name.
	//
	//return value: int - error code
	public int uploadZoneImage(	UserModel userModel,
	                                                                         String           siteID, 
	                                                                         RainController   rainController, 
	                                                                         String           zoneID,
	                                                                         byte             zoneImage[])
	{
		URL             url;
		HttpURLConnection httpConnector;
		// Stays 0 (UL_EC_CSERROR) unless a status is read.
		int responseCode = 0;
		try
		{
		// The query string uses a fixed file name, and the values are appended without encoding.
		String urlString =
				"http://" + userModel.getHostAddr()+"/IPhoneUploadHandler.ashx?custID=" +
						    					  userModel.getGuid() +
						    	                      "&siteID=" + siteID +
						    					  "&controllerID=" + rainController.getControllerID() +
						    					  "&zoneID=" + zoneID +
													"&fileName=" + "zone_Android.jpg";
		
			url = new URL(urlString);
			
			// open an http connection
			httpConnector = (HttpURLConnection) url.openConnection();
			// The method, output flag and headers must all be set before connect(); setting them
			// afterwards throws IllegalStateException.
			httpConnector.setDoInput(true);
			httpConnector.setRequestMethod("POST");
		
			httpConnector.setDoOutput(true);
			httpConnector.setRequestProperty("Content-Type", "image/png");
			// Taken from the array length; a null zoneImage throws NullPointerException here, and
			// the method returns UL_EC_CSERROR.
			httpConnector.setRequestProperty("Content-Length", "" + zoneImage.length);
		
			httpConnector.connect();
		
			OutputStream oStream = httpConnector.getOutputStream();
			oStream.write(zoneImage);
			oStream.flush();
			oStream.close();
		
			// getResponseCode does not throw for error statuses, so a 404 or 500 is returned as
			// that number instead of ending in the catch.
			responseCode = httpConnector.getResponseCode();
		
			// map HTTP OK to the success code
			if(responseCode == HttpURLConnection.HTTP_OK)
				responseCode = UL_EC_NOERROR;
		
			// disconnect...
			httpConnector.disconnect();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.print(e.getMessage());
			// Covers connection failures and any I/O error while writing the image.
			return UL_EC_CSERROR;
		}
		return responseCode;
		
}
	
	//overrides the weather hold of this site
	public boolean overrideHold(UserModel userModel, String siteID, RainController rainController, char isGlobal)
	{
		try
		{
			// The path carries guid, siteID, controller id and isGlobal as a character.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/OverrideWeatherHold/" + 
	                userModel.getGuid() + "," + 
	                siteID + "," + 
	                rainController.getControllerID() + "," +
	                isGlobal; 
		URL url = new URL(urlString);
			// Open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			//  Use a get request
			httpConnector.setRequestMethod("GET");
		// An error status throws here, and the method returns false.
		InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
			// Parse the xml using dom
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder         db = dbf.newDocumentBuilder();
			// The parsed xml result
			Document 		  	   doc = db.parse(inStream);
			doc.getDocumentElement().normalize();
			// Close the input stream
			inStream.close();
			// Disconnect...
			httpConnector.disconnect();
			return true;
		}		
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.print(e.getMessage());
			return false;
	}
	}
	
	//overrides the user hold of this site
	public boolean resumeHold(UserModel userModel, String siteID, RainController rainController, char isGlobal)
	{
		try
		{
			// The literal 0 is sent as the fourth value, ahead of isGlobal.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/OverrideUserHold/" + 
							  						  	  userModel.getGuid() + "," + 
							  						  	  siteID + "," + 
										         	 	   rainController.getControllerID() + "," +
										         	 	   0 + "," +
										         	 	   isGlobal; 
			
			URL url = new URL(urlString);
			// open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			// use a get request
			httpConnector.setRequestMethod("GET");
		InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
			// parse the xml using dom
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder         db = dbf.newDocumentBuilder();
			// the parsed xml result
			Document 		  	   doc = db.parse(inStream);
			doc.getDocumentElement().normalize();
			// close the input stream
			inStream.close();
			// disconnect...
			httpConnector.disconnect();
			return true;
		}
		catch (Exception e)
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
	}
	
	//sets a hold of type 3 on the site until holdUntil
	public boolean execHold(UserModel userModel,String siteID, RainController rainController, char isGlobal, String holdUntil)
	{
		try
		{
			// The literal 3 is sent as the fourth value, ahead of isGlobal and holdUntil;
			// holdUntil is appended without encoding.
			String urlString = "http://" + userModel.getHostAddr()+"/CRMobileService/CRMobileService.svc/SetHold/" + 
			  						  						userModel.getGuid() + "," + 
			  						  						siteID + "," + 
			                   	 			   rainController.getControllerID() + "," +
			                   	 			   3 + "," +
			                   	 			   isGlobal + "," + 
			                   	 			   holdUntil; 
			URL url = new URL(urlString);
			// Open an http connection
			HttpURLConnection httpConnector = (HttpURLConnection) url.openConnection();
			// Use a get request
			httpConnector.setRequestMethod("GET");
			// An error status throws here; success means only that a well-formed XML reply was
			// read.
			InputStream inStream = new BufferedInputStream(httpConnector.getInputStream());
			// parse the xml using dom
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder         db = dbf.newDocumentBuilder();
			// the parsed xml result
			Document 		  	   doc = db.parse(inStream);  		
			doc.getDocumentElement().normalize();
			// close the input stream
			inStream.close();
			// disconnect...
			httpConnector.disconnect();
		}
		catch (Exception e) 
		{ 	
			e.printStackTrace(); 
			System.out.print(e.getMessage());
			return false;
		}
	return true;
	}
	
	// Returns the text of the first sTag child, or an empty string if it has none
	private String getTagValue(String sTag, Element eElement)
	{
		// Searches all descendants, not just direct children, and takes the first match in
		// document order. If the tag is absent, item(0) is null and this throws
		// NullPointerException, which every caller catches as a failure.
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
		Node nValue = nlList.item(0);
		// After normalize(), adjacent text is merged into one first child. An empty element has no
		// child, so the method returns an empty string.
		return (nValue == null ? "" : nValue.getNodeValue());
	}
}
