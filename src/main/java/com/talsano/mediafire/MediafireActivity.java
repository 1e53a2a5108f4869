/*
 * Hosts the app's screens in a ViewFlipper: child 0 is the start screen, child 1 the search
 * results list, child 2 a WebView showing the chosen page, and child 3 the download stats. A
 * search starts a getdata task that fills the list; picking a result loads its link into the
 * WebView, and a link clicked there that matches the download pattern starts a DownloadFileAsync.
 * viewcount tracks the displayed child, and onBackPressed uses it to step back one screen at a
 * time. At startup the activity also scans /etc/hosts and may offer, through two chained dialogs,
 * to replace it using su.
 */
package com.talsano.mediafire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class MediafireActivity extends Activity {

	public ArrayAdapter<String> ad;
	private TextView statsText;
	private ProgressBar pbDefaultM;
	private TextView status;

	WebView webView;
	String[] s1 = new String[11];
	/**
	 * Set by the /etc/hosts scan in onCreate; it stays true if the file cannot be read.
	 */
	Boolean result = true;
	/**
	 * Index of the shown flipper child, written here and by getdata's item click and read by
	 * onBackPressed.
	 */
	int viewcount = 0;
	final Activity activity = this;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		TextView tView3 = (TextView) findViewById(R.id.text2);
		final Context context = getApplicationContext();
		TextView tView2 = (TextView) findViewById(R.id.textstart);
		tView2.setText("* Check menu for instructions and help" +
				"\n* Don't forget to rate the application");

		final AlertDialog alertDialog1 = new AlertDialog.Builder(this)
				.create();
		// Look for ad blocking entries in the hosts file
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream("/etc/hosts")));
			String line;
			// A line containing "admob" sets result to false and stops the scan, so later lines
			// cannot set it back to true.
			while ((line = in.readLine()) != null) {
				if (line.contains("admob")) {
					result = false;
					break;
				} else {
					result = true;
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == false) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Warning");
			alertDialog
					.setMessage("Seems like you are using or have used an adblock.\nPirating even free apps?\nPlease use the button given below to restore your settings, root access is required.");
			// The fix writes a one-line hosts file to /sdcard/Mediafire/hosts, remounts /system
			// writable through su and then shows the confirmation dialog; exec starts the command
			// without waiting for it to finish.
			alertDialog.setButton2("Fix(root needed)",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							File mediafireDirectory = new File("/sdcard/Mediafire/");
							mediafireDirectory.mkdirs();// create if not made
							String filename = "hosts";
							File outputFile = new File(mediafireDirectory,
									filename);
							try {
								FileOutputStream fout = new FileOutputStream(
										"/sdcard/Mediafire/hosts");
								PrintStream ps = new PrintStream(fout);
								ps.println("127.0.0.1\t\t    localhost");
								ps.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							String[] command = { "su", "-c",
							"mount -o remount,rw /system" };
					try {
						Runtime.getRuntime().exec(command);
						alertDialog1.show();
					} catch (IOException e) {
						e.printStackTrace();
					}

							dialog.dismiss();
						}
					});
			alertDialog1.setMessage("Are you sure?\nThis action cannot be undone.");
			// Only a "Yes" here copies the prepared file into /system/etc/, so the first dialog
			// alone changes nothing in /system.
			alertDialog1.setButton("Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] command = { "su", "-c",
							"cp /sdcard/Mediafire/hosts /system/etc/" };
					try {
						Runtime.getRuntime().exec(command);

					} catch (IOException e) {
						e.printStackTrace();
					}
							dialog.dismiss();
						}
					});
			alertDialog.show();

		}

		statsText = (TextView) findViewById(R.id.text1);
		pbDefaultM = (ProgressBar) findViewById(R.id.progressBar1);
		status = (TextView) findViewById(R.id.text3);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
				activity.setTitle("Loading...");
				// Window progress runs from 0 to 10000, so the WebView's 0–100 percentage is
				// scaled by 100.
				activity.setProgress(progress * 100);
				if(progress == 100)
					activity.setTitle(R.string.app_name);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// Load errors are ignored
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with a deep enough path are treated as downloads
				if (url.matches("http\\://.*\\/.*/.*/.*")) {
					// Switches to the stats screen and starts a new download task each time, so
					// several downloads can share the same progress bar and stats text.
					viewcount = 3;
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.artflipper);
					vf.setDisplayedChild(3);
					tView3.setText(url);
					DownloadFileAsync pbTask = new DownloadFileAsync(pbDefaultM,
				   			statsText, status, context);
					   pbTask.execute(url);
				}
				// Returning true for every URL means the WebView never follows clicked links by
				// itself; non-matching links simply do nothing.
				return true;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item1:
			AlertDialog alertDialog4 = new AlertDialog.Builder(this).create();
			alertDialog4.setTitle("INSTRUCTIONS");
			alertDialog4
					.setMessage("1. Use keyword to search, and always add extentions at the end(for ex. report.pdf or ubuntu lucid.zip)."
							+ "\n2. To add files to your music player just click media rescan button after the download is completed.(Will not work in case of zip files, they need to be extracted first)."
							+ "\n3.Multiple downloads are supported(just search for another keyword, while your download in going on), but downloading" +
									" stats will go crazy when downloading multiple files(Don't worry about that)."
							+ "\n");
			alertDialog4.setButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog4.show();
			return true;
		case R.id.item2:
			AlertDialog alertDialog2 = new AlertDialog.Builder(this).create();
			alertDialog2.setTitle("F.A.Q");
			alertDialog2
					.setMessage("1. How do i access the downloaded file\nA. Use a file Manager like astro and navigate to Mediafire folder."
							+ "\n2. How do i resume a interrupted download?"
							+ "\nA. Start the download again, it will automatically resume.");
			alertDialog2.setButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog2.show();
			return true;
		case R.id.item3:
			onclik(null);
			return true;
		case R.id.item4:
			AlertDialog alertDialog3 = new AlertDialog.Builder(this).create();
			alertDialog3.setTitle("ABOUT");
			alertDialog3.setMessage("Author- Alex Sample" + "\nVersion- 2.6.9");
			alertDialog3.setButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog3.show();
			return true;
		default:
			return false;
		}
	}

	public void onclik(View v) {
		// Trigger a media rescan of the external storage
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse("file://" + Environment.getExternalStorageDirectory())));

	}

	public void onclik3(View v) {
		String url = "http://www.facebook.com/sharer.php?u=https://market.android.com/details?id=com.talsano.mediafire";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

	public void onclik2(View v) {
		String url = "http://twitter.com/share?url=https://market.android.com/details?id=com.talsano.mediafire";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

	public void onclik4(View v) {
		String url = "market://details?id=com.talsano.mediafire";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

	@Override
	public void onBackPressed() {

		// From the stats screen (3) back goes to the web page (2), then to results (1), then to
		// the start screen (0); only at 0 does back finish the activity.
		if ((viewcount == 2) || (viewcount == 3) || (viewcount == 1)) {
			viewcount--;
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.artflipper);
			vf.showPrevious();
		} else
			activity.finish();
	}

	public void onClick(View v) {
		// Replaces whatever page the WebView held with the bundled asset before the new search.
		webView.loadUrl("file:///android_asset/file.html");
		EditText eText = (EditText) findViewById(R.id.searchbox);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(eText.getWindowToken(), 0);
		TextView tView2 = (TextView) findViewById(R.id.textstart);
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.artflipper);
		// Spaces become '+' for the query string and newlines are removed, so "ubuntu lucid.zip"
		// is sent as "ubuntu+lucid.zip".
		String query = eText.getText().toString()
				.replaceAll(" ", "+").replaceAll("\n", "");
		vf.setDisplayedChild(1);
		viewcount = 1;
		// A fresh dialog is handed to each search task, which shows it while connecting and
		// cancels it when done.
		AlertDialog alertDialo = new AlertDialog.Builder(this).create();
		ListView list = (ListView) findViewById(android.R.id.list);
		getdata searchTask = new getdata(list, vf, activity, webView, tView2,
				alertDialo);
		searchTask.execute(query);
	}

}
