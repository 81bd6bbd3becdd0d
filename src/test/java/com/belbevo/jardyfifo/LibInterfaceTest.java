/*
 * Exercises the library singleton under Robolectric. It covers the game-zone launch path, which
 * either starts the hub and kills this process or leaves it alone, and the named FIFO client,
 * which is driven against a Python stub server run as a child process.
 */
package com.belbevo.jardyfifo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LibInterfaceTest {
	private final LibInterface lib = LibInterface.getInstance();

	@Test
	public void launchesGameZoneAndKillsItself() throws Exception {
		Activity act = Robolectric.setupActivity(MainActivity.class);
		// With activity checking on, an intent that matches no installed activity is not recorded,
		// so the first attempt, made before the hub is registered, must leave this process alive.
		shadowOf(act.getApplication()).checkActivities(true);
		lib.startGameZoneIfNotRunning(act);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ComponentName gameZone = new ComponentName("com.belbevo.gamezone2", "com.belbevo.gamezone2.Home");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(gameZone);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(gameZone, filter);
		lib.startGameZoneIfNotRunning(act);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(gameZone, started.getComponent());
		assertEquals(act.getPackageName(), started.getStringExtra("GameName"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void doesNothingWhenStartedFromGameZone() {
		Intent intent = new Intent().putExtra("FromGameZone", "1");
		Activity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		lib.startGameZoneIfNotRunning(act);
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void killsItselfWhileGameZoneHoldsTheSingleInstanceName() {
		// Claiming the single-instance name here makes the hub look already running; a second
		// claim gets -1 because the name is held.
		int held = lib.GamezoneExistCheckStart(LibInterface.SINGLE_INSTANCE_NAME);
		assertTrue(held >= 0);
		assertEquals(-1, lib.GamezoneExistCheckStart(LibInterface.SINGLE_INSTANCE_NAME));
		Activity act = Robolectric.setupActivity(MainActivity.class);
		lib.startGameZoneIfNotRunning(act);
		lib.GamezoneExistCheckStop(held);
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, lib.GamezoneCheckIsExist(LibInterface.SINGLE_INSTANCE_NAME));
	}

	@Test
	public void exchangesMessagesWithGameZone() throws Exception {
		String name = "jardyfifo_test", msg = "游戏大厅 GameZone";
		// No server is listening yet, so connecting to the name fails with -1.
		assertEquals(-1, lib.InterfaceFifoClnStart(name));
		var server = new ProcessBuilder("python3", "stubs/gamezone_server.py", name).start();
		// Reading the stub's "ready" line blocks until the server has set up the name, so the
		// connect cannot race it.
		assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		int fd = lib.InterfaceFifoClnStart(name);
		assertEquals(1, lib.InterfaceFifoStatus(fd));
		assertEquals(0, lib.InterfaceFifoWaitMsg(fd, 100));
		// Write returns the UTF-8 byte count, which exceeds the character count because the
		// message has multi-byte characters.
		assertEquals(msg.getBytes("UTF-8").length, lib.InterfaceFifoWrite(fd, msg));
		assertEquals(1, lib.InterfaceFifoWaitMsg(fd, 5000));
		assertEquals(msg, lib.InterfaceFifoRead(fd));
		server.destroy();
		server.waitFor();
		// Once the server process is gone, status drops to 0, reads give an empty string and
		// writes fail with -1.
		assertEquals(0, lib.InterfaceFifoStatus(fd));
		assertEquals("", lib.InterfaceFifoRead(fd));
		assertEquals(-1, lib.InterfaceFifoWrite(fd, msg));
		lib.InterfaceFifoStop(fd);
		// After stopping, the descriptor is unusable, so even a zero-timeout wait returns -1.
		assertEquals(-1, lib.InterfaceFifoWaitMsg(fd, 0));
	}
}
