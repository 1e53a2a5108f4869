package com.talsano.mediafire;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FileHost;

/**
 * Starts the launcher activity as the host does and prints its screen:
 * mvn -q test -Dtest=Launch [-Dfolder=DIR -Dquery="WORDS"]
 * With a folder, the stand-in server in stubs/ serves it; with a query too,
 * the query is typed into the search box, Search is pressed and the result
 * titles are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		String folder = System.getProperty("folder");
		String query = System.getProperty("query");
		HttpServer server = folder == null ? null : serve(new File(folder));
		MediafireActivity activity = Robolectric.buildActivity(MediafireActivity.class).setup().get();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Screen: " + ((ViewFlipper) activity.findViewById(R.id.artflipper)).getDisplayedChild());
		System.out.println(((TextView) activity.findViewById(R.id.textstart)).getText());
		if (query != null) {
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			((EditText) activity.findViewById(R.id.searchbox)).setText(query);
			activity.findViewById(R.id.search).performClick();
			waitFor(() -> list.getAdapter() != null || shownTitle().equals("Error"));
			System.out.println("Results for " + query + ":");
			for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++) {
				System.out.println("  " + list.getAdapter().getItem(n));
			}
			if (list.getAdapter() == null) {
				System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the folder from stubs/ and points the JVM's proxy at it. */
	static HttpServer serve(File folder) throws IOException {
		HttpServer server = FileHost.start(0, folder);
		proxy(server.getAddress().getPort());
		return server;
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The title of the dialog that shows, or "" when none does. */
	static String shownTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Runs the main looper, where the app's tasks report, until the condition holds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
