/*
 * Extracts a zip file from the app's private files area into a folder named after the archive
 * minus its .zip extension, creating directories as entries need them. unzip runs synchronously on
 * the calling thread and first sets the target folder that _dirChecker builds on. Any exception
 * goes to the failure listener. Otherwise the success listener fires after the last entry unless
 * stopDownload was called during the run.
 */
package com.elmefen.precache;

import android.content.Context;
import android.util.Log;

import com.elmefen.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompresser {
	private Context context;
	/**
	 * Target folder path; each unzip call sets it before _dirChecker reads it.
	 */
	private String _location;
	
	private OnUnZippedListener onUnZippedListener;
	private OnUnZippFailedListener onUnZippFailedListener;
	/**
	 * Checked only once extraction ends, so stopDownload suppresses the success callback but does
	 * not halt the entry loop.
	 */
	private boolean running = true;
	
	public interface OnUnZippedListener {
		void onZipped();
	}
	
	public interface OnUnZippFailedListener {
		void onZippFailed();
	}
	
	public Decompresser(Context context){
		this.context = context;
	}
	
	public void setOnUnZippedListener(OnUnZippedListener onUnZippedListener){
		this.onUnZippedListener = onUnZippedListener;
	}
	
	public void setOnUnZippFailedListener(OnUnZippFailedListener onUnZippFailedListener){
		this.onUnZippFailedListener = onUnZippFailedListener;
	}
	
	public void stopDownload(){
		running = false;
	}
	
	public void unzip(String _zipFile) {
		try  { 
			running = true;
			FileInputStream fin = context.openFileInput(_zipFile); 
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;

			// Example: "data.zip" becomes filesDir + "/data"; both replace calls act on every
			// occurrence, not only on a trailing suffix.
			_location = context.getFilesDir()+"/"+_zipFile.replace(".zip", "").replace(".ZIP", "");
			
			_dirChecker("");
			// The trailing separator makes the prefix check reject a sibling such as "data2" that
			// merely starts with the same characters.
			String rootPath = new File(_location).getCanonicalPath() + File.separator;
			
			while ((ze = zin.getNextEntry()) != null) { 
				Config.LogDebug("Decompresser", "Unzipping " + ze.getName()); 

				// Skip entries that would be written outside the target folder
				if(!new File(_location, ze.getName()).getCanonicalPath().startsWith(rootPath)) continue;

				if(ze.isDirectory()) { 
					_dirChecker(ze.getName()); 
				} else { 
					// Creates the parent folders first: "a/b/c.txt" yields "a/b/". A top-level
					// name has no slash, so lastIndexOf gives -1 and the substring is empty, which
					// means the root folder.
					_dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf('/') + 1));
					FileOutputStream fout = new FileOutputStream(_location+"/"+ze.getName()); 
					byte[] buff = new byte[1024];
					int l = 0;
					// Copies the entry in chunks of up to 1024 bytes until read reports the
					// entry's end; closeEntry then moves to the next entry.
					while ( (l = zin.read(buff) ) > 0)
						fout.write(buff, 0, l);
					zin.closeEntry(); 
					fout.close();  

				} } 
			zin.close(); 

			if(onUnZippedListener != null && running) onUnZippedListener.onZipped();
		} catch(Exception e) { 
			Log.v("Decompress", String.valueOf(e.getMessage()));
			if(onUnZippFailedListener != null) onUnZippFailedListener.onZippFailed();
		} 
	}

	/**
	 * Creates _location/dir and any missing parents when it is not already a directory; the result
	 * of mkdirs is not checked.
	 */
	private void _dirChecker(String dir) { 
		File f = new File(_location+"/"+dir); 

		if(!f.isDirectory()) { 
			Config.LogDebug("Decompresser", "Create Folder: "+_location+"/"+dir); 
			f.mkdirs(); 
		} 
	}
}
