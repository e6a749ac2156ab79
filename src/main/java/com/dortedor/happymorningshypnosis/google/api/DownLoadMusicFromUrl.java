/*
 * Downloads one file from a URL into a directory on a background thread while a non-cancelable
 * dialog shows percent progress. onPreExecute builds the dialog, doInBackground checks the network
 * and streams the response into dir/fileName in 4096-byte chunks, returning null on success or an
 * error message otherwise. onPostExecute turns that result into a listener callback and a toast.
 * mFileLen is written by the background work and read by onProgressUpdate to scale byte counts
 * into a percentage.
 */
package com.dortedor.happymorningshypnosis.google.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.listener.DownLoadCompleteListener;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadMusicFromUrl extends AsyncTask<Void, Integer, String> implements Constatnts{

	private Context context;
	private String downUrl;
	/**
	 * These defaults are overwritten by the constructor's arguments.
	 */
	private String fileName = "CalmNightSleepMusic";
	private String dir = DIR;
	private DownLoadCompleteListener listener;
	/**
	 * Content length reported by the server; -1 when the server does not report it.
	 */
	int mFileLen;
	
	private ProgressDialog pd;
	
	public DownLoadMusicFromUrl(Context con, String url, String dir, String fileName, DownLoadCompleteListener listener){
		this.context = con;
		this.dir = dir;
		this.fileName = fileName;
		this.downUrl = url;
		this.listener = listener;
	}
	
	
	
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(context.getString(R.string.downloading));
		pd.setMessage(context.getString(R.string.downloading_msg));
		pd.setProgress(0);
		pd.setMax(100);
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Returning a message instead of throwing routes the task to the error branch of
		// onPostExecute.
		if (!Utils.hasActiveNetwork(context)) {
			return "No active network found. Try again later.";
		}
		
		// Creates the target directory and any missing parents before the output file is opened.
		new File(dir).mkdirs();
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(downUrl);
			connection = (HttpURLConnection) url.openConnection();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}
			// An empty Accept-Encoding asks for an uncompressed body, so getContentLength
			// describes the bytes actually read.
			connection.setRequestProperty("Accept-Encoding", "");
			connection.connect();

			// Any status other than 200 becomes an error message carrying the code and reason
			// text.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Server returned HTTP "
						+ connection.getResponseCode()
						+ " "
						+ connection.getResponseMessage();
			}
			mFileLen = connection.getContentLength();
			// this will be useful to display download percentage
			// might be -1: server did not report the length

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(dir + "/" + fileName);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			// read returns -1 at end of stream; each pass writes only the count bytes actually
			// filled.
			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					// A canceled download removes the partial file before returning.
					File file = new File(dir + "/" + fileName);
					file.delete();
					return "download canceled";
				}
				total += count;
				// publishing the progress....
				if (mFileLen > 0) // only if total length is known
					publishProgress((int) total);
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			Utils.Log(e.toString());
			// The exception text becomes the result, so onPostExecute reports it and deletes the
			// partial file.
			return e.toString();
		} finally {
			// Closing errors are ignored because the result has already been decided.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		// A null result is what onPostExecute treats as success.
		return null;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		// Rounds to the nearest percent: 2050 of 4096 bytes gives 100*2050/4096 = 50.05, plus 0.5
		// = 50.55, cast to 50.
		int percent = (int)(100.0 * values[0] / mFileLen + 0.5);
		pd.setProgress(percent);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();
		// Any non-null result is an error: the file at dir/fileName is deleted, the listener's
		// onError runs and the message is toasted.
		if(result!=null){
			if(!new File(dir+"/"+fileName).delete())
				new File(dir+"/"+fileName).delete();
			if(listener!=null)
			listener.onError();
			Toast.makeText(context, "Download error: " + result, Toast.LENGTH_SHORT).show();
		}
		else{
			if(listener!=null)
			listener.onDownloadComplete();
			Toast.makeText(context, fileName + " download complete ", Toast.LENGTH_SHORT).show();
		}
	}
	

}
