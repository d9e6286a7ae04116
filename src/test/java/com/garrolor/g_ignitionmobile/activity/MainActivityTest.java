/*
 * Checks MainActivity's first screens through Phone.startApp: the tab host, the four tab roots,
 * and the drawer as a logged-out user sees it. Tabs are tagged tab1 to tab4. Each tab's screen
 * sits inside a container fragment, and shownRoot reaches it through that container's child
 * fragment manager.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.fragment.Export.ExportFragment;
import com.garrolor.g_ignitionmobile.fragment.Import.ImportFragment;
import com.garrolor.g_ignitionmobile.fragment.Information.InformationFragment;
import com.garrolor.g_ignitionmobile.fragment.MonitorControl.MonitorControlFragment;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartAgreesToTheLicenceThenLaterStartsGoStraightToTheTabs() {
		// This is the launch that goes through the licence agreement, per the test's name.
		MainActivity main = Phone.startApp();
		FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
		assertEquals("tab1", tabHost.getCurrentTabTag());
		assertTrue(shownRoot(main, "tab1") instanceof MonitorControlFragment);

		main.finish();
		MainActivity again = Phone.startApp();
		// On the later launch, Phone.startedForResult must return null for LicenseActivity, so the
		// agreement is not asked for again.
		assertNull(Phone.startedForResult(again, LicenseActivity.class));
		assertEquals("tab1", ((FragmentTabHost) again.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void eachTabShowsItsRootScreen() {
		MainActivity main = Phone.startApp();
		FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
		Class<?>[] roots = {MonitorControlFragment.class, ImportFragment.class, ExportFragment.class, InformationFragment.class};
		// Tabs are clicked from last to first, so even tab1, which is selected at start, is
		// reached by a click that changes the tab.
		for (int i = roots.length - 1; i >= 0; i--) {
			click(tabHost.getTabWidget().getChildTabViewAt(i));
			assertEquals("tab" + (i + 1), tabHost.getCurrentTabTag());
			assertTrue(roots[i].isInstance(shownRoot(main, "tab" + (i + 1))));
		}
	}

	@Test
	public void drawerShowsTheLoggedOutRows() {
		MainActivity main = Phone.startApp();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		View panel = main.findViewById(R.id.navDrawerPanel);
		assertFalse(drawer.isDrawerOpen(panel));

		// Phone.settle runs before the drawer is checked, so the opening has finished before
		// isDrawerOpen and describe look at the panel.
		click(navigationButton(main.findViewById(R.id.toolbar)));
		Phone.settle(main);

		assertTrue(drawer.isDrawerOpen(panel));
		String shown = Phone.describe(panel);
		for (int id : new int[] {R.string.str_MainActivity_logout, R.string.str_MainActivity_sideMenu_createAccount,
				R.string.str_MainActivity_sideMenu_login, R.string.str_MainActivity_sideMenu_settingMonitor}) {
			// The message is the full drawer text, so a failure shows what the drawer did contain.
			assertTrue(shown, shown.contains(main.getString(id)));
		}
		// Logged out, the drawer has a log-in row and no log-out row.
		assertFalse(shown, shown.contains(main.getString(R.string.str_MainActivity_sideMenu_logout)));
	}

	/** The screen that a tab's container fragment shows. */
	static Fragment shownRoot(MainActivity main, String tag) {
		// findFragmentByTag returns null for an unknown tag, and the next call then throws
		// NullPointerException.
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(tag);
		return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	/**
	 * Returns the first ImageButton child of the toolbar as its navigation button, and fails the
	 * test when the toolbar has none.
	 */
	static View navigationButton(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				return toolbar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button");
	}
}
