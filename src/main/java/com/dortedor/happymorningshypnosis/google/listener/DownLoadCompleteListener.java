/*
 * Callback pair that signals a download finished or failed.
 */
package com.dortedor.happymorningshypnosis.google.listener;

public interface DownLoadCompleteListener {
	
	public void onDownloadComplete();
	public void onError();

}
