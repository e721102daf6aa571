/*
 * Stand-in for the sprinkler cloud service that the app reaches through WebHandler. The real service
 * commands the customers' controllers and can't be had here; this one keeps the customers, sites,
 * controllers and zones of its data file in memory, and answers every call WebHandler makes from that
 * state, which the command calls change, and from its clock.
 *
 * Run: java stubs/cloud/CloudService.java PORT DATA_FILE IMAGE_FOLDER
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CloudService {

	private static final String SERVICE = "/CRMobileService/CRMobileService.svc/";
	private static final String NO_GUID = "00000000-0000-0000-0000-000000000000";
	private static final int SYSTEM_HOLD = 3;

	private final Element data;
	private final File imageFolder;
	private final HttpServer server;
	private long clockShift = 0;

	public CloudService(int port, File dataFile, File imageFolder) throws Exception {
		this.data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		this.imageFolder = imageFolder;
		imageFolder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/crserveraddress/address.xml",
				exchange -> send(exchange, 200, "<address><url>localhost:" + port() + "</url></address>"));
		server.createContext(SERVICE, this::service);
		server.createContext("/IPhoneUploadHandler.ashx", this::upload);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		CloudService cloud = new CloudService(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Cloud stand-in on localhost:" + cloud.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Moves this service's clock forward, as time passing would. */
	public synchronized void advance(long millis) {
		clockShift += millis;
	}

	private synchronized void service(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring(SERVICE.length()).split("/", 2);
			String[] a = path[1].split(",", -1);
			if (path[0].equals("Customer")) {
				Element customer = find(data, "customer", "user", a[0]);
				boolean known = customer != null && customer.getAttribute("password").equals(a[1]);
				send(exchange, 200, "<Customer>" + tag("guid", known ? customer.getAttribute("guid") : NO_GUID) + "</Customer>");
				return;
			}
			Element customer = existing(find(data, "customer", "guid", a[0]));
			if (path[0].equals("GCS")) {
				StringBuilder xml = new StringBuilder("<ArrayOfSiteSummary>");
				for (Element site : children(customer, "site"))
					xml.append("<SiteSummary>").append(tag("isOnline", site.getAttribute("online")))
							.append(tag("numberOfAssignedControllers", children(site, "controller").size()))
							.append(tag("siteID", site.getAttribute("id"))).append(tag("siteName", site.getAttribute("name")))
							.append("</SiteSummary>");
				send(exchange, 200, xml.append("</ArrayOfSiteSummary>").toString());
				return;
			}
			Element site = existing(find(customer, "site", "id", a[1]));
			List<Element> controllers = children(site, "controller");
			int index = Integer.parseInt(a[2]);
			Element controller = controllers.get(index);
			List<Element> zones = children(controller, "zone");
			// A command's "Y" flag applies it to every controller of the site, "N" to this one
			int flag = path[0].equals("SetHold") || path[0].equals("OverrideUserHold") ? 4 : 3;
			List<Element> targets = a.length > flag && a[flag].equals("Y") ? controllers : List.of(controller);
			switch (path[0]) {
			case "GetCS2":
				send(exchange, 200, summary(controller, index, zones));
				return;
			case "GetZS":
				StringBuilder xml = new StringBuilder("<ArrayOfZoneSummary>");
				for (int z = 0; z < zones.size(); z++)
					xml.append("<ZoneSummary>").append(tag("name", zones.get(z).getTextContent()))
							.append(tag("zoneID", z)).append("</ZoneSummary>");
				send(exchange, 200, xml.append("</ArrayOfZoneSummary>").toString());
				return;
			case "MR":
				int mask = Integer.parseInt(a[3]);
				if (mask >> zones.size() != 0)
					throw new IndexOutOfBoundsException("no such zone");
				controller.setAttribute("runMask", "" + mask);
				controller.setAttribute("runSeconds", "" + Integer.parseInt(a[4]));
				controller.setAttribute("runStart", "" + now());
				break;
			case "ClearAlerts":
				for (Element target : targets)
					target.setAttribute("alertState", "0");
				break;
			case "SetHold":
				SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
				String until = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(date.parse(a[5]));
				for (Element target : targets) {
					target.setAttribute("holdCode", a[3]);
					target.setAttribute("holdUntil", until);
				}
				break;
			case "OverrideUserHold":
			case "OverrideWeatherHold":
				boolean userHold = path[0].equals("OverrideUserHold");
				for (Element target : targets)
					if ((integer(target, "holdCode") == SYSTEM_HOLD) == userHold) {
						target.setAttribute("holdCode", "0");
						target.removeAttribute("holdUntil");
					}
				break;
			default:
				send(exchange, 404, "<error>unknown call</error>");
				return;
			}
			send(exchange, 200, "<boolean>true</boolean>");
		} catch (Exception e) {
			send(exchange, 404, "<error>" + e + "</error>");
		}
	}

	// One ControllerSummary: a manual run steps through the zones of its mask, runSeconds each
	private String summary(Element controller, int index, List<Element> zones) {
		long now = now();
		int activeZone = 0, manualTimer = 0;
		String activeZoneName = "";
		long lastSeen = now;
		int mask = integer(controller, "runMask"), seconds = integer(controller, "runSeconds");
		if (mask != 0 && seconds > 0) {
			long start = Long.parseLong(controller.getAttribute("runStart"));
			long step = (now - start) / (seconds * 1000L);
			for (int z = 0, n = 0; z < zones.size(); z++)
				if ((mask >> z & 1) == 1 && n++ == step) {
					activeZone = z + 1;
					activeZoneName = zones.get(z).getTextContent();
					manualTimer = seconds;
					lastSeen = start + step * seconds * 1000L;
				}
		}
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000+0000'");
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		String holdUntil = controller.hasAttribute("holdUntil") ? controller.getAttribute("holdUntil")
				: new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(now));
		return "<ControllerSummary>" + tag("activeZone", activeZone) + tag("activeZoneName", activeZoneName)
				+ tag("alertState", integer(controller, "alertState")) + tag("controllerID", index)
				+ tag("holdReasonCode", integer(controller, "holdCode")) + tag("holdUntil", holdUntil)
				+ tag("isOnline", controller.getAttribute("online")) + tag("lastSeen", time.format(new Date(lastSeen)))
				+ tag("manualTimer", manualTimer) + tag("name", controller.getAttribute("name"))
				+ tag("numberOfZones", zones.size()) + tag("onHold", integer(controller, "holdCode") != 0)
				+ tag("serverTime", time.format(new Date(now))) + tag("status", integer(controller, "status"))
				+ "</ControllerSummary>";
	}

	// Keeps the posted image of one zone as a file in the image folder
	private synchronized void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		byte[] image = exchange.getRequestBody().readAllBytes();
		try {
			Element site = existing(find(existing(find(data, "customer", "guid", query.get("custID"))), "site", "id", query.get("siteID")));
			Element controller = children(site, "controller").get(Integer.parseInt(query.get("controllerID")));
			int zone = Integer.parseInt(query.get("zoneID"));
			children(controller, "zone").get(zone);
			String name = query.get("siteID") + "_" + query.get("controllerID") + "_" + zone + "_" + new File(query.get("fileName")).getName();
			Files.write(new File(imageFolder, name).toPath(), image);
			send(exchange, 200, "<boolean>true</boolean>");
		} catch (Exception e) {
			send(exchange, 404, "<error>" + e + "</error>");
		}
	}

	private long now() {
		return System.currentTimeMillis() + clockShift;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static Element find(Element parent, String name, String attribute, String value) {
		for (Element child : children(parent, name))
			if (child.getAttribute(attribute).equals(value))
				return child;
		return null;
	}

	private static Element existing(Element element) {
		if (element == null)
			throw new IllegalArgumentException("not found");
		return element;
	}

	private static int integer(Element element, String attribute) {
		return element.hasAttribute(attribute) ? Integer.parseInt(element.getAttribute(attribute)) : 0;
	}

	private static String tag(String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
