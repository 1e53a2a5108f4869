/*
 * Runs one web search off the UI thread and fills the result list with titles whose links open in
 * the shared WebView. doInBackground first publishes "1" so the UI thread shows a connecting
 * dialog, then requests a JSONP search response and reads it character by character instead of
 * parsing JSON, collecting each unescapedUrl into links and each titleNoFormatting into mArrayList
 * in response order. onPostExecute publishes "0" to cancel the dialog, then either binds the
 * titles to the list or shows a connection error depending on connected. A list click opens
 * links[position], so the nth title and the nth link must come from the same result.
 */
package com.talsano.mediafire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

class getdata extends AsyncTask<String, String, String> {
	public ArrayAdapter<String> ad;
	private String[] lv = {};
	/**
	 * Indexed by list position; eleven slots allow the padding entry added in onPostExecute.
	 */
	final String[] links = new String[11];
	String[] s2 = new String[11];
	ArrayList mArrayList = new ArrayList();
	/**
	 * Set to 1 once connect() succeeds and back to 0 by any exception, so a failure while reading
	 * still counts as no connection.
	 */
	int connected = 0;
	public ListView list1;
	TextView tview;
	public ViewFlipper vf1;
	Activity activity1;
	WebView webView1;
	AlertDialog alertDialog;

	public getdata(ListView list, ViewFlipper vf, Activity activity,
			WebView webView, TextView tView2, AlertDialog alertDialo) {
		tview = tView2;
		list1 = list;
		vf1 = vf;
		activity1 = activity;
		webView1 = webView;
		alertDialog=alertDialo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... queries) {
		String prog = "1";
		publishProgress(prog);
		try {

			String query = queries[0];
			URL url = new URL(
					"http://www.google.com/uds/GwebSearch?callback=google.search.WebSearch.RawCompletion&context=0&rsz=filtered_cse&hl=en&source=gcsc&gss=.com&sig=YOUR_SEARCH_SIG&cx=YOUR_SEARCH_ENGINE_ID&start=0&q="
							+ query
							+ "&filter=0&safe=off&gl=www.google.com&qid=130e4b1ba623ba1b0&aq=f&key=notsupplied&v=1.0&nocache=1309506822578");
			// A 3-second connect timeout; reading the response has no timeout set here.
			int connecttime = 3000;
			URLConnection connection = url.openConnection();
			int check = connection.getConnectTimeout();
			System.out.println(check);
			connection.setConnectTimeout(connecttime);
			HttpURLConnection conn = (HttpURLConnection) connection;
			conn.setRequestMethod("GET");
			int check2 = connection.getConnectTimeout();
			System.out.println(check2);
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
			conn.connect();
			connected = 1;
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			int t;
			int linkIndex = -1;
			int titleIndex = -1;

			// This reads until it sees the first [
			while ((t = rd.read()) != '[' && t != -1) {
			}
			// Reads the results until the closing ] of the array
			while ((t = rd.read()) != -1) {
				char aq = (char) t;

				// A ']' followed by ',' ends the result array; for any other ']' the character
				// after it is consumed and dropped.
				if (aq == ']') {
					t = rd.read();
					aq = (char) t;
					if (aq == ',') {
						break;
					}

				}
				else if (aq == '"') // A key follows; only unescapedUrl and
									// titleNoFormatting are used
				{
					StringBuffer keyBuffer = new StringBuffer();
					while ((t = rd.read()) != '"' && t != -1)// Start a loop until it sees
													// the ending quotes
						keyBuffer.append((char) t);// And appends it to string buffer

					String key = keyBuffer.toString();
					if (key.equals("unescapedUrl")) {
						// The two reads skip the ':' and the opening quote of the value.
						rd.read();
						rd.read();
						StringBuffer sb = new StringBuffer();
						linkIndex++;
						while ((t = rd.read()) != '"' && t != -1)// Start a loop until it
														// sees the ending
														// quotes
						{
							char c = (char) t;
							sb.append(c);
						}
						String s = sb.toString();// The string s is the link of
													// the site
						System.out.println(s);
						links[linkIndex] = s;
					} else if (key.equals("titleNoFormatting")) {
						rd.read();
						rd.read();
						StringBuffer sb = new StringBuffer();
						titleIndex++;

						while ((t = rd.read()) != '"' && t != -1)// Start a loop until it
														// sees the ending
														// quotes
						{
							char c = (char) t;
							int f = 1;
							if (c == '\\') {
								// Skip a unicode escape up to its ';', keep the character of any other
								t = rd.read();
								c = (char) t;
								if (c == 'u') {
									f = 0;
									while ((t = rd.read()) != ';' && t != -1) {
									}
								}
							}

							if (f == 1)
								sb.append(c);

						}
						String s = sb.toString(); // The string s is the title
													// of the site
						mArrayList.add(s);
					}
				}

			}
			rd.close();
		} catch (Exception e) {
			connected = 0;
			System.out.println("Failed...........");
			return null;
		}
		return null;

	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress[0]);
		int i = Integer.valueOf(progress[0]);
		// "1" shows the connecting dialog and "0" cancels it; other values are ignored.
		if (i == 1) {
			alertDialog.setMessage("Connecting to Server...\nPlease wait..");
			alertDialog.show();
		}
		if (i == 0) {
			alertDialog.cancel();
		}
	}

	@Override
	protected void onPostExecute(String unused) {
		String prog = "0";
		// Sent before the list is filled so the connecting dialog closes on both the success and
		// the error path.
		publishProgress(prog);
		int size = mArrayList.size();
		// With exactly ten titles a blank eleventh row is added and links[10] gets a fixed page,
		// so titles and links stay the same length.
		if (size == 10) {
			mArrayList.add(" ");
			links[10] = "http://www.larknews.com/july_2004/5.html";
		}
		if (connected == 1) {
			lv = (String[]) mArrayList.toArray(new String[0]);
			ArrayAdapter<String> ad = new ArrayAdapter<String>(activity1,
					android.R.layout.simple_list_item_1, lv);

			list1.setAdapter(ad);
			list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					System.out.println(links[position]);
					webView1.loadUrl(links[position]);
					vf1.setDisplayedChild(2);
					((MediafireActivity) activity1).viewcount = 2;
					webView1.requestFocus();

				}
			});

		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(activity1)
					.create();
			alertDialog.setTitle("Error");
			alertDialog
					.setMessage("I was unable to connect to the internet, please check you connection");
			alertDialog.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}

}
