/*
 * Tests the site list and the controller list. It checks their rows, which start with a header row
 * naming the customer or the site, and the selection each stores in CRApp before opening the next
 * screen. It also checks what they show when the service cannot be reached. rows reads every
 * adapter item as a string, the header included.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SiteAndControllerListTest extends AppTestBase {

	@Test
	public void siteListShowsCustomersSitesAndRowOpensControllerList() {
		SiteListActivity sites = logIn("demo", "rain123");
		// Clicking header row 0 must start no screen. It also makes click wait until the rows are
		// loaded, before rows reads them.
		click(sites, 0);
		assertEquals(List.of("demo's Sites:", "Home", "Office"), rows(sites));
		assertNull(shadowOf(sites).peekNextStartedActivity());

		click(sites, 2);
		// Row 2 is the second site, so the stored index is 1, because the header shifts every row
		// by one.
		assertEquals(1, app.selectedSiteIndex);
		next(sites, ControllerListActivity.class);
	}

	@Test
	public void secondCustomerLoggingInDuringSameRunSeesOnlyOwnSites() {
		LoginActivity login = launch();
		// A second customer logs in on the same app and login screen, and must not see the first
		// customer's sites.
		click(logIn(login, "demo", "rain123"), 0);
		SiteListActivity sites = logIn(login, "lee", "drip456");
		click(sites, 0);
		assertEquals(List.of("lee's Sites:", "Orchard"), rows(sites));
	}

	@Test
	public void controllerListShowsSitesControllersAndRowOpensStatus() {
		SiteListActivity sites = logIn("demo", "rain123");
		click(sites, 2);
		ControllerListActivity controllers = next(sites, ControllerListActivity.class);
		click(controllers, 0);
		assertEquals(List.of("Office's Controllers:", "Entrance", "Parking", "Courtyard", "Roof", "Dock"), rows(controllers));
		assertNull(shadowOf(controllers).peekNextStartedActivity());

		click(controllers, 3);
		// Row 3 is the third controller, index 2.
		assertEquals(2, app.selectedControllerIndex);
		ControllerStatusActivity status = next(controllers, ControllerStatusActivity.class);
		assertEquals("Courtyard", text(status, R.id.textControllerName).getText().toString());
	}

	@Test
	public void siteListReportsUnreachableCloudAndListsNoSites() {
		LoginActivity login = launch();
		submit(login, "demo", "rain123");
		await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
		// Stopped after the login's answer but before the site list opens, so only the list's own
		// load fails.
		cloud.stop();
		SiteListActivity sites = next(login, SiteListActivity.class);
		await("the error", () -> "Error Reaching Acme Server.".equals(ShadowToast.getTextOfLatestToast()));
		// One more idle lets any list update posted after the toast run before the rows are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), rows(sites));
	}

	@Test
	public void controllerListReportsUnreachableCloudAndListsNoHalfReadControllers() {
		SiteListActivity sites = logIn("demo", "rain123");
		click(sites, 1);
		cloud.stop();
		ControllerListActivity controllers = next(sites, ControllerListActivity.class);
		await("the error", () -> "Error Reaching Acme Server.".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the header is left: no controller read before the failure is listed.
		assertEquals(List.of("Home's Controllers:"), rows(controllers));
	}

	@Test
	public void controllerListOpenedAgainHoldsEachControllerOnceWithTheServerOffsetOfARefresh() {
		SiteListActivity sites = logIn("demo", "rain123");
		for (int visit = 0; visit < 2; visit++) {
			click(sites, 1);
			click(next(sites, ControllerListActivity.class), 0);
		}
		// After two loads of the same site it still holds three controllers, not six.
		assertEquals(3, app.userModel.getSite(0).getControllers().size());

		RainController listed = app.userModel.getSite(0).getControllers().elementAt(0);
		int offset = listed.getServerOffset();
		new WebHandler().refreshRainControllerSummary(app.userModel, "1001", listed);
		// The offset stored by the list load must match a later refresh within 2000, so a list
		// load computes it the same way a refresh does.
		assertEquals(listed.getServerOffset(), offset, 2000);
	}

	private static List<String> rows(ListActivity list) {
		ListAdapter adapter = list.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) adapter.getItem(i));
		return rows;
	}
}
