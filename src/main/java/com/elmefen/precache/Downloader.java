/*
 * Downloads a URL into a file in the app's private files area, but only while Wi-Fi is connected,
 * resuming from the bytes already stored by sending an HTTP Range header. startDownload blocks the
 * calling thread for the whole transfer. stopDownload clears the running flag, which ends the read
 * loop after the current chunk and skips the completion callback. A missing Wi-Fi connection or an
 * exception goes to the failure listener. A transfer that ends without being stopped goes to the
 * completion listener, with a flag for a not-found reply.
 */
package com.elmefen.precache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmefen.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	private Context context;
	private OnDownloadCompletedListener onDownloadCompletedListener;
	private OnDownloadFailedListener onDownloadFailedListener;
	private boolean running = false;
	private String filename = "";
	/**
	 * Byte count of the file: starts at the stored file's size, resets to 0 on a full 200 reply,
	 * then grows with each chunk; getDownloadedSize reports it.
	 */
	private int byte_downloaded = 0;
	
	public interface OnDownloadCompletedListener {
		void OnDownloadCompleted(boolean notFound);
	}
	
	public interface OnDownloadFailedListener {
		void OnDownloadFailed(Exception ex);
	}
	
	public Downloader(Context context){
		this.context = context;
	}
	
	public void setOnDownloadCompletedListener(OnDownloadCompletedListener onDownloadCompletedListener){
		this.onDownloadCompletedListener = onDownloadCompletedListener;
	}
	
	public void setOnDownloadFailedListener(OnDownloadFailedListener onDownloadFailedListener){
		this.onDownloadFailedListener = onDownloadFailedListener;
	}
	
	public void startDownload(String source, String filename){
		this.filename = filename;
		running = true;
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    if (!mWifi.isConnected()) {
	    	finishDownload();
	    	if(onDownloadFailedListener != null) onDownloadFailedListener.OnDownloadFailed(new Exception("WIFI not ready"));
	    	stopDownload();
	        return;
	    }
	    

		try{
			URL url             = new URL(source);
			HttpURLConnection connection =(HttpURLConnection)url.openConnection();
			
			try{
				FileInputStream inStream = context.openFileInput(filename);
				// available() serves as the stored file's length. A missing file throws, and the
				// catch starts the download from byte 0.
				byte_downloaded = inStream.available();
				inStream.close();
			} catch (Exception ex){
				byte_downloaded = 0;
			}
			Config.LogDebug("Downloader", "byte_downloaded: "+byte_downloaded+" Bytes");
	
			//Set Download Position
			connection.setRequestProperty("Range", "bytes=" + byte_downloaded + "-");

			connection.setDoInput(true);
			connection.setDoOutput(false); // a GET sends no body
			// A read stalled for 5000 ms throws, which lands in the outer catch and reaches the
			// failure listener.
			connection.setReadTimeout(5000);
	
			int file_size = 0;
			
			boolean isNotFound = false;
			
			try{
				// For a ranged reply this is the remaining length rather than the whole file; it
				// is -1 when unknown.
				file_size   = connection.getContentLength();
				
				// For a 404 reply, HttpURLConnection throws FileNotFoundException here, which the
				// inner catch below handles.
				BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
				// A server that ignores the range answers 200 with the whole file, which replaces the stored bytes.
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) byte_downloaded = 0;
	
				// Appends when resuming; otherwise MODE_PRIVATE overwrites the file from its
				// start.
				FileOutputStream fos = context.openFileOutput(filename, byte_downloaded > 0 ? Context.MODE_APPEND : Context.MODE_PRIVATE);
				BufferedOutputStream bout   = new BufferedOutputStream(fos,1024);
	
				byte[] data = new byte[1024];
				int x=0;
				int j = 0;
	
				// Ends at end of stream, when read returns -1, or on the first check after
				// stopDownload.
				while (( x = inStream.read(data))>=0 && running){
					bout.write(data,0,x);
					byte_downloaded += x;
	
					// j passes 1024 on the 1026th read, so progress is logged once per 1026 reads,
					// and only when the server gave a positive length.
					if(j++ > 1024){
						if(file_size >0) {
							Config.LogDebug("PreCacheHandler", "File "+getFileName()+" : "+(byte_downloaded*100)/file_size+"% Downloaded");
						}
						j = 0;
					}
				}
				Config.LogDebug("PreCacheHandler", "File "+getFileName()+" : 100% Downloaded");
				bout.close();
			} catch (FileNotFoundException ex){
				// file_size was assigned before getInputStream threw. For example, a 404 with a
				// body length of 9 reports isNotFound true, while an unknown length of -1 reports
				// false.
				if(file_size != -1) isNotFound = true;
			}
			if(onDownloadCompletedListener != null && running) {
				// Clearing running before the callback makes isDownloading return false inside it.
				stopDownload();
				onDownloadCompletedListener.OnDownloadCompleted(isNotFound);
			}
			stopDownload();
		} catch (Exception ex) {
			Config.LogDebug("Downloader", "startDownload Error: " +ex.getMessage());
			stopDownload();
			if(onDownloadFailedListener != null) onDownloadFailedListener.OnDownloadFailed(ex);
		}
		finishDownload();
	}
	
	public void finishDownload(){
		
	}
	
	public void stopDownload(){
		running = false;
	}
	
	public boolean isDownloading(){
		return running;
	}
	
	public int getDownloadedSize(){
		return byte_downloaded;
	}
	
	public String getFileName(){
		return filename;
	}
}
