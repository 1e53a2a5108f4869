/*
 * Runs one file download off the UI thread and reports progress into the progress bar and text
 * views it is given. The background step takes a file name from the URL path, resumes into an
 * existing file under /sdcard/Mediafire/ with an HTTP Range request, and streams the body to disk
 * in 1024-byte reads while publishing a whole-number percentage after each read. onProgressUpdate
 * turns each percentage into size, completed-MB and speed text. onPostExecute reads the last
 * percentage together with the resume flag to choose the final status and toast.
 */
package com.talsano.mediafire;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadFileAsync extends AsyncTask<String, String, String> {
	/**
	 * Last percentage passed to onProgressUpdate; onPostExecute reads it, so if nothing was
	 * published (for example after an exception) it stays 0.
	 */
	int i = 0;
	int x = 0;
	/**
	 * Bytes already on disk when the task started; together with resume it is reset to 0 when the
	 * server answers 200 with the whole file.
	 */
	int downloaded = 0;
	int resume = 0;
	String filename = null;
	int lenghtOfFile = 0;
	float mb = 0;
	double sizeMb = 0;
	double speed = 0;
	long timePassed = 0;
	Context contex = null;
	private ProgressBar pbM = null;
	private TextView statsText = null;
	long firstcheck = 0;
	private TextView statu = null;

	public DownloadFileAsync(ProgressBar pb, TextView stats,
			TextView status, Context context) {
		statu = status;
		contex = context;
		pbM = pb;
		statsText = stats;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pbM.setVisibility(View.VISIBLE);
	}

	@Override
	protected String doInBackground(String... aurl) {
		try {

			// Create a URL for the desired page
			URL url = new URL(aurl[0]);
			String url1 = aurl[0];
			System.out.println(url);
			char[] array = url1.toCharArray();
			// Only characters read while the count is exactly five are kept: the two slashes after
			// the scheme count first, so a path /a/b/c+d.zip yields "/c+d.zip", which becomes "c
			// d.zip" after the leading slash is dropped and '+' becomes a space.
			int slashCount = 0;
			int y = 0;
			// The file name is the path segment that follows the fifth slash
			StringBuffer sb = new StringBuffer();
			for (int z = 0; z < array.length; z++) {
				if (array[z] == '/') {
					slashCount++;
				}
				if (slashCount == 5) {
					sb.append(array[z]);
					y++;
				}
			}
			filename = sb.toString();
			filename = filename.replaceFirst("/", "");
			filename = filename.replace("+", " ");

			HttpURLConnection conexion = (HttpURLConnection) url
					.openConnection();
			File mediafireDirectory = new File("/sdcard/Mediafire/"); // default
																		// download
																		// directory
			mediafireDirectory.mkdirs();// create if not made

			File outputFile = new File(mediafireDirectory, filename);
			// With no existing file, downloaded is still 0, so a new download also sends
			// "bytes=0-".
			if (outputFile.exists()) { // if file exists it resumes
				downloaded = (int) outputFile.length();
				conexion.setRequestProperty("Range", "bytes="
						+ outputFile.length() + "-");
				resume = 1;
			} else
			{
				conexion.setRequestProperty("Range", "bytes=" + downloaded + "-");
			}
			conexion.setDoInput(true);
			conexion.setDoOutput(false);
			if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The server ignored the Range and sends the whole file
				downloaded = 0;
				resume = 0;
			}

			BufferedInputStream in = new BufferedInputStream(conexion
					.getInputStream());
			FileOutputStream fos;
			if (downloaded == 0) {
				fos = new FileOutputStream("/sdcard/Mediafire/" + filename);
			} else {
				// Append to the partially downloaded file
				fos = new FileOutputStream("/sdcard/Mediafire/" + filename,
						true);

			}
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);

			lenghtOfFile = conexion.getContentLength();
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
			// The division is done in int before reaching the float, so 3,000,000 bytes becomes
			// 2929 KB, then about 2.8603 MB, and rounding to hundredths gives 2.86.
			mb = lenghtOfFile / 1024;
			mb = mb / 1024;
			sizeMb = Math.round(mb * 100.0) / 100.0;
			byte buffer[] = new byte[1024];
			long total = 0;
			firstcheck = System.currentTimeMillis();
			while (true) {
				int c = in.read(buffer);
				if (c == -1)
					break;
				total += c;
				// On a resumed request the content length covers only the remaining bytes, so the
				// percentage describes this run alone; for example 512,000 of 2,048,000 bytes
				// gives "25".
				String prog = "" + (int) ((total * 100) / lenghtOfFile);
				bout.write(buffer, 0, c);
				publishProgress(prog);
			}
			bout.flush();
			bout.close();
			in.close();

		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		super.onProgressUpdate(progress[0]);
		i = Integer.valueOf(progress[0]);
		pbM.setProgress(i);
		float completed = 0;
		long roundedSpeed = 0;
		// Completed bytes are estimated from the percentage: at 25% of 2,048,000 bytes after 4
		// seconds, completed is 512,000, speed is 128,000 bytes/s divided by 1000, shown as 128,
		// and completed is shown as 0.49 MB. Before one full second has passed, completed and
		// speed stay 0.
		timePassed = (System.currentTimeMillis() - firstcheck) / 1000;
		if (timePassed > 0) {
			completed = ((long) i * lenghtOfFile) / 100;
			speed = completed / timePassed;
			speed = speed / 1000;
			roundedSpeed = Math.round(speed);
		}
		completed = completed / 1024;
		completed = completed / 1024;
		// Integer division, so anything under 1 MB already on disk is shown as 0.
		int resumedMb = downloaded / 1024 / 1024;
		completed = (float) (Math.round(completed * 100.0) / 100.0);
		if (resume == 0) {
			statsText.setText("Filename     " + filename
					+ "\nFilesize      " + sizeMb + " MB\nCompleted   " + completed
					+ "MB" + " (" + progress[0] + "%)"
					+ "\nTransfer Rate  " + roundedSpeed + " " + "KB/sec");
		} else {
			statsText
					.setText("File resumed, showing resume progress only\nPreviously downloaded  "
							+ resumedMb
							+ "MB"
							+ "\nFilename   "
							+ filename
							+ "\nFilesize     "
							+ sizeMb
							+ " MB\nCompleted   "
							+ completed
							+ "MB"
							+ " ("
							+ progress[0]
							+ "%)"
							+ "\nTransfer Rate  "
							+ roundedSpeed
							+ " "
							+ "KB/sec");
		}
	}

	@Override
	protected void onPostExecute(String unused) {
		// A final 100, or a negative value, counts as success; the two identical toasts are shown
		// back to back.
		if ((i == 100) || (i < 0)) {
			statu.setText("Status= File saved in Mediafire folder on SD card");
			CharSequence text = "Download " + filename + " Completed";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(contex, text, duration);
			Toast toast1 = Toast.makeText(contex, text, duration);
			toast.show();
			toast1.show();
		}

		else if (i < 100) {
			// A resumed run that published no progress is reported as an already complete file;
			// any other stop below 100% is reported as an interrupted connection.
			if(resume==0 || i > 0)
			{
			statu.setText("Status = Connection interrupted ");
			CharSequence text = "Download " + filename + " Unsuccessful, please try again";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(contex, text, duration);
			toast.show();}
			else
			{
				statu.setText("Status = File already downloaded, delete the previous file from the folder to download again");
				CharSequence text = filename + " is already complete";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(contex, text, duration);
				toast.show();
			}
		}
		else if(i>100)
		{
			statsText.setText("Your request was redirected by Mediafire, try again later");
		}

	}
}
