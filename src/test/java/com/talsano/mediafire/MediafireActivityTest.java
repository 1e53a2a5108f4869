/*
 * Checks the start screen and the controls that need no network: the title and progress feature
 * after setup, the title while the WebView loads, a link the WebView client keeps, the options
 * menu dialogs and media item, and the buttons that broadcast or start other activities. Every
 * result is read back through Robolectric shadows of the dialogs, WebView, activity and
 * application.
 */
package com.talsano.mediafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MediafireActivityTest {
	MediafireActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, and a fresh activity is built before every test.
		activity = Robolectric.buildActivity(MediafireActivity.class).setup().get();
	}

	String appName() {
		return activity.getString(R.string.app_name);
	}

	ViewFlipper flipper() {
		return (ViewFlipper) activity.findViewById(R.id.artflipper);
	}

	@Test
	public void startScreen() {
		assertEquals(appName(), activity.getTitle().toString());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_PROGRESS));
		assertTrue(((TextView) activity.findViewById(R.id.textstart)).getText().toString()
				.startsWith("* Check menu for instructions and help"));
		assertEquals(0, flipper().getDisplayedChild());
		// Null means setup showed no dialog at all, unlike the HostsWarningTest run, where a
		// Warning dialog appears first.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void titleFollowsPageLoading() {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// Progress 40 is a page still loading and 100 a finished one, so the title moves to
		// Loading... and then back to the app name.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals("Loading...", activity.getTitle().toString());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(appName(), activity.getTitle().toString());
	}

	@Test
	public void linkWithoutDeepPathIsNoDownload() {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// A URL with only /file/ in its path is handled by the client itself (true), but the
		// flipper stays on the start screen, so no download view opens.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://files.example/file/a.zip"));
		assertEquals(0, flipper().getDisplayedChild());
	}

	@Test
	public void menuItems() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// item3 is kept out of the loop because it shows no dialog; it is checked afterwards
		// through its broadcast.
		int[] ids = { R.id.item1, R.id.item2, R.id.item4 };
		String[] titles = { "INSTRUCTIONS", "F.A.Q", "ABOUT" };
		for (int n = 0; n < ids.length; n++) {
			assertTrue(activity.onOptionsItemSelected(menu.findItem(ids[n])));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(titles[n], shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the click's dismissal run, so isShowing is already false before the next
			// item is tried.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.item3)));
		assertEquals(Intent.ACTION_MEDIA_MOUNTED,
				shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void rescanButton() {
		activity.findViewById(R.id.button2).performClick();
		// Broadcasts are read from the application's recorded list rather than through a receiver.
		Intent intent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, intent.getAction());
		assertEquals("file", intent.getData().getScheme());
	}

	@Test
	public void shareAndRateButtons() {
		activity.findViewById(R.id.tweet).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://twitter.com/share"));
		((ViewGroup) activity.findViewById(R.id.tweet).getParent()).getChildAt(2).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/sharer.php"));
		activity.findViewById(R.id.rate).performClick();
		// getNextStartedActivity hands back each started intent in turn, so each check sees the
		// intent from the click just before it.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.talsano.mediafire", rate.getDataString());
	}
}
