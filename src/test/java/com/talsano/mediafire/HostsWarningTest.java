/*
 * Drives the start-up Warning dialog through its negative button, checks that a hosts file is
 * written under /sdcard/Mediafire, and checks that the confirmation dialog that follows closes on
 * its positive button.
 */
package com.talsano.mediafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs with src/test/hosts, which lists an admob host, bind-mounted over /etc/hosts (as root):
 * unshare -m sh -c 'mount --bind src/test/hosts /etc/hosts && mvn test -Dtest=HostsWarningTest'
 */
@RunWith(RobolectricTestRunner.class)
public class HostsWarningTest {
	static final File HOSTS = new File("/sdcard/Mediafire/hosts");

	/**
	 * File.delete only removes empty directories, so the file goes first, then its folder, then
	 * /sdcard. Each call just returns false when there is nothing to remove.
	 */
	@After
	public void removeHosts() {
		HOSTS.delete();
		HOSTS.getParentFile().delete();
		new File("/sdcard").delete();
	}

	@Test
	public void warningAndRootFix() throws Exception {
		Robolectric.buildActivity(MediafireActivity.class).setup();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the click posted, so the file and the next dialog
		// exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.1\t\t    localhost", Files.readAllLines(HOSTS.toPath()).get(0));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Are you sure?"));
		assertTrue(confirm.isShowing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
	}
}
