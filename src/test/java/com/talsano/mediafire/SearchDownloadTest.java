/*
 * Runs search and download end to end against the FileHost server. That server serves a temporary
 * folder of three files and is reached through the JVM proxy properties that Launch.serve sets.
 * Tests type words and press Search, open a result in the WebView, follow a file page's download
 * link, and check the saved file in /sdcard/Mediafire and the status views. Some tests swap the
 * server for a closed port or for one that always sends a fixed reply, to reach the
 * connection-error, cut-reply and ignored-Range paths.
 */
package com.talsano.mediafire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchDownloadTest {
	/**
	 * The server builds file URLs with the space as +, while the saved copy keeps the space, as
	 * SAVED expects.
	 */
	static final String NAME = "ubuntu lucid.zip";
	static final File SAVED = new File("/sdcard/Mediafire", NAME);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	byte[] source = new byte[20000];
	HttpServer server;
	MediafireActivity activity;
	ListView list;

	@Before
	public void start() throws Exception {
		// Seed 7 gives the same 20000 bytes on every run. All three files hold these bytes, so
		// only their names tell them apart.
		new Random(7).nextBytes(source);
		Files.write(new File(folder.getRoot(), NAME).toPath(), source);
		// Each other name shares one word with NAME. "ubuntu zip" matches only NAME, while
		// "ubuntu" alone would match NAME and Ubuntu notes.txt.
		Files.write(new File(folder.getRoot(), "Ubuntu notes.txt").toPath(), source);
		Files.write(new File(folder.getRoot(), "lucid report.zip").toPath(), source);
		server = Launch.serve(folder.getRoot());
		activity = Robolectric.buildActivity(MediafireActivity.class).setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	@After
	public void stop() {
		// The server stops first. The file, then its folder, then /sdcard are deleted in that
		// order because delete only removes empty directories.
		server.stop(0);
		SAVED.delete();
		SAVED.getParentFile().delete();
		new File("/sdcard").delete();
	}

	boolean search(String words) throws Exception {
		((EditText) activity.findViewById(R.id.searchbox)).setText(words);
		activity.findViewById(R.id.search).performClick();
		// Gives false after 500 looper turns 20 ms apart (about ten seconds) if neither results
		// nor an Error dialog appear.
		return Launch.waitFor(() -> list.getAdapter() != null || Launch.shownTitle().equals("Error"));
	}

	void noServer() throws Exception {
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
		// proxy points at a port that refuses connections.
		ServerSocket socket = new ServerSocket(0);
		Launch.proxy(socket.getLocalPort());
		socket.close();
	}

	/** Puts a server that gives every request the same whole reply, as one that knows no Range does, in the stand-in's place. */
	void answerAlways(byte[] reply) throws Exception {
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same 200 reply with the full body, whatever Range header comes in.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		Launch.proxy(server.getAddress().getPort());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int screen() {
		return ((ViewFlipper) activity.findViewById(R.id.artflipper)).getDisplayedChild();
	}

	@Test
	public void searchListsMatchingNames() throws Exception {
		assertTrue(search("UBUNTU zip"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(NAME, list.getAdapter().getItem(0));
		assertEquals(1, screen());
		// The connecting dialog opened by the search is still the latest one, and it must be
		// closed once results arrive.
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connecting to Server...\nPlease wait..", shadowOf(connecting).getMessage().toString());
		assertFalse(connecting.isShowing());
	}

	@Test
	public void searchWithoutServerShowsError() throws Exception {
		noServer();
		assertTrue(search("ubuntu"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("I was unable to connect"));
	}

	@Test
	public void searchReadsEscapesAndCutReplies() throws Exception {
		// The first title carries JSON-escaped quotes that must come out as plain quotes. The
		// second carries an escaped ampersand entity.
		answerAlways(("google.search.WebSearch.RawCompletion('0',{\"results\":[{\"unescapedUrl\":\"http://a/1\","
				+ "\"titleNoFormatting\":\"say \\\"hi\\\" now\"},{\"unescapedUrl\":\"http://a/2\","
				+ "\"titleNoFormatting\":\"Tom \\u0026amp; Jerry\"}],\"cursor\":{}}, 200, null, 200)").getBytes());
		assertTrue(search("hi"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("say \"hi\" now", list.getAdapter().getItem(0));
		// This reply stops mid-object, yet the search must still end with an empty list (count 0)
		// rather than an error.
		answerAlways("google.search.WebSearch.RawCompletion('0',{\"results\":[{\"unescapedUrl\":\"http://a/1\",\"titleNo".getBytes());
		// Clearing the adapter makes the wait depend on this search, not on the list left by the
		// first one.
		list.setAdapter(null);
		assertTrue(search("cut"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void openResultThenBackToStart() throws Exception {
		assertTrue(search("ubuntu zip"));
		// Result 0 loads its URL into the WebView on screen 2. Back then steps from 2 to 1 to 0,
		// and only a third back press finishes the activity.
		list.performItemClick(null, 0, 0);
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://files.example/file/ubuntu+lucid.zip", shadowOf(webView).getLastLoadedUrl());
		assertEquals(2, screen());
		activity.onBackPressed();
		assertEquals(1, screen());
		activity.onBackPressed();
		assertEquals(0, screen());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Follows the download link of the file's page, as the WebView hands it on. */
	void download() throws Exception {
		String page = new Scanner(new URL("http://files.example/file/ubuntu+lucid.zip").openStream())
				.useDelimiter("\\A").next();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		follow(link.group(1));
		assertEquals(3, screen());
		assertEquals(link.group(1), text(R.id.text2));
	}

	void follow(String link) throws Exception {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		// The wait ends once text3 shows any status, whether the download succeeded or failed.
		assertTrue(Launch.waitFor(() -> text(R.id.text3).length() > 0));
	}

	@Test
	public void downloadSavesFile() throws Exception {
		download();
		// All 20000 bytes must match, so the + in the link must have led to NAME and no bytes may
		// be lost.
		assertArrayEquals(source, Files.readAllBytes(SAVED.toPath()));
		assertTrue(text(R.id.text3).startsWith("Status= File saved"));
		assertTrue(text(R.id.text1).contains("(100%)"));
		assertEquals("Download " + NAME + " Completed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partialFileIsResumed() throws Exception {
		SAVED.getParentFile().mkdirs();
		// 5000 of the 20000 bytes are already on disk. The result equals source only if the other
		// 15000 are appended; FileHost sends those for a Range starting at 5000.
		Files.write(SAVED.toPath(), Arrays.copyOf(source, 5000));
		download();
		assertArrayEquals(source, Files.readAllBytes(SAVED.toPath()));
		assertTrue(text(R.id.text1).startsWith("File resumed"));
		assertTrue(text(R.id.text3).startsWith("Status= File saved"));
	}

	@Test
	public void wholeReplyReplacesPartialFile() throws Exception {
		SAVED.getParentFile().mkdirs();
		Files.write(SAVED.toPath(), Arrays.copyOf(source, 5000));
		// This server sends all 20000 bytes with a 200 even when asked for a range. Appending them
		// to the 5000 on disk would give 25000 bytes, so a match with source means the partial
		// file was replaced.
		answerAlways(source);
		// The download URL is followed directly, since this server has no file page to fetch.
		follow("http://files.example/download/1/ubuntu+lucid.zip");
		assertArrayEquals(source, Files.readAllBytes(SAVED.toPath()));
		assertTrue(text(R.id.text3).startsWith("Status= File saved"));
	}

	@Test
	public void completeFileIsNotFetchedAgain() throws Exception {
		SAVED.getParentFile().mkdirs();
		Files.write(SAVED.toPath(), source);
		download();
		assertTrue(text(R.id.text3).startsWith("Status = File already downloaded"));
		assertEquals(source.length, SAVED.length());
	}

	@Test
	public void lostConnectionOnNewFile() throws Exception {
		noServer();
		follow("http://files.example/download/1/ubuntu+lucid.zip");
		// The trailing space is part of the status text as shown. No file may be left behind when
		// a new download cannot connect.
		assertEquals("Status = Connection interrupted ", text(R.id.text3));
		assertEquals("Download " + NAME + " Unsuccessful, please try again", ShadowToast.getTextOfLatestToast());
		assertFalse(SAVED.exists());
	}
}
