/*
 * Checks that MainActivity, once created under Robolectric, inflates one content view, has an
 * action bar and builds an options menu containing the settings item.
 */
package com.belbevo.jardyfifo;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsLayoutActionBarAndMenu() {
		MainActivity act = Robolectric.setupActivity(MainActivity.class);
		// Content holds exactly the one inflated layout root.
		assertEquals(1, ((ViewGroup) act.findViewById(android.R.id.content)).getChildCount());
		assertNotNull(act.getActionBar());
		RoboMenu menu = new RoboMenu(act);
		assertTrue(act.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}
}
