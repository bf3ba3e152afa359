/*
 * Copies bundled asset folders into the app's private files directory whenever the installed
 * package's update time differs from the time recorded after the last good extraction. run()
 * compares the two times, deletes the earlier extracted directories and files, then walks each
 * asset folder with copyAssets, which hands any path that lists no entries to copyFileAsset.
 * copyFileAsset and run() share a failure flag, and the new time is written only when no copy
 * failed, so a failed extraction is retried on the next run.
 */
package io.altevik.launcher;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetExtractor {
	private static final String LOG_TAG = "AssetExtractor";
	private static final String m_sAssetModifiedPath = "lastmodified.txt";

	/**
	 * Reset to false on every timestamp read and set true only when the timestamp file does not
	 * exist; being static, it holds the latest read's result for every instance.
	 */
	public static boolean m_bFirst = false;
	// Set when an asset could not be copied, so run() keeps the old timestamp and extracts again.
	private boolean m_bCopyFailed = false;

	private final Activity m_cActivity;
	private final AssetManager m_cAssetManager;

    public AssetExtractor(Activity activity) {
        m_cActivity = activity;
        m_cAssetManager = m_cActivity.getAssets();
    }

	public String getDataFilesPath() {
		// The trailing slash lets callers append a file name directly.
		return m_cActivity.getApplicationInfo().dataDir + "/files/";
	}
	public String getNativeLibraryPath() { return m_cActivity.getApplicationInfo().nativeLibraryDir + "/"; }

	private void setAssetLastModified(long nTime) {
		String sPath = getDataFilesPath() + m_sAssetModifiedPath;
		try {
			BufferedWriter cWriter = new BufferedWriter(new FileWriter(new File(sPath)));
			cWriter.write("" + nTime);
			cWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Yields 0 when the file is missing, unreadable or not a number; an empty file makes readLine
	 * return null, and parseLong(null) throws NumberFormatException.
	 */
	private long getAssetLastModified() {
		String sPath = getDataFilesPath() + m_sAssetModifiedPath;
		m_bFirst = false;
		try {
			BufferedReader cReader = new BufferedReader(new FileReader(new File(sPath)));
			String sLine = cReader.readLine();
			cReader.close();
			return Long.parseLong(sLine);
		} catch (FileNotFoundException e) {
			m_bFirst = true;
			e.printStackTrace();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}
	private long getAppLastUpdate() {
		PackageManager pm = m_cActivity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(m_cActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.lastUpdateTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The value 1 differs from the 0 that getAssetLastModified returns, so a failed lookup
		// with no stored time still causes extraction.
		return 1;
	}

	/**
	 * Children are deleted first, because a directory must be empty before delete() can remove it.
	 */
	private void recursiveDelete(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					recursiveDelete(child);
			fileOrDirectory.delete();
		}
	}
	
	private void copyAssets(String path) {
		String[] assets = null;
		try {
			// A path that lists no entries is treated as a single file
			// and handed to copyFileAsset instead.
			assets = m_cAssetManager.list(path);
			// AssetManager.list gives an empty array for a plain file, so the thrown IOException
			// routes the path to copyFileAsset.
			if (assets == null || assets.length == 0)
				throw new IOException();
			
			File dir = new File(getDataFilesPath(), path);
			// FileOutputStream does not create parent directories, so each directory is made
			// before its children are copied.
			dir.mkdirs();
			
			for (String asset : assets) {
				// The empty root path avoids a leading slash: "Python" with entry "lib" gives
				// "Python/lib".
				String sub_path = path.isEmpty() ? asset : path + "/" + asset;
				copyAssets(sub_path);
			}
		} catch (IOException e) {
			copyFileAsset(path);
		}
	}
	
	private void copyFileAsset(String path) {
		File file = new File(getDataFilesPath(), path);

		Log.i(LOG_TAG, String.format("Extracting %s to %s", path,
				file.getAbsolutePath()));

		try (InputStream in = m_cAssetManager.open(path);
			 OutputStream out = new FileOutputStream(file)) {
			// A 2500-byte asset is copied as 1024, 1024 and 452 bytes; only the bytes read are
			// written each time, and -1 marks the end.
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file stays on disk, but the stored time is not updated, so the next
			// run extracts again.
			m_bCopyFailed = true;
		}
	}


	public void run() {
		// If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and
		// nothing is extracted.
		System.loadLibrary("python3.5m");
		long nTimeStamp = getAppLastUpdate();
		long nAssetLastModified = getAssetLastModified();
		Log.i(LOG_TAG, "appLastUpdate: " + nTimeStamp + " | assetLastModified: " + nAssetLastModified);
		// This is an inequality test, so an older install time also triggers extraction.
		if (nTimeStamp != nAssetLastModified)
		{
			Log.i(LOG_TAG, "Removing private assets");

			File outDir = new File(getDataFilesPath());
			// Deleting before copying keeps files that are no longer among the assets from staying
			// behind.
			recursiveDelete(new File(getDataFilesPath() + "Python/"));
			recursiveDelete(new File(getDataFilesPath() + "PylibAndroid/"));
			recursiveDelete(new File(getDataFilesPath() + "CoreData/"));
			File resData = new File(getDataFilesPath() + "ResData.mpk");
			if (resData.exists()) {
				resData.delete();
			}
			File hotUpdateMpk = new File(getDataFilesPath() + "hot_update.mpk");
			if (hotUpdateMpk.exists()) {
				hotUpdateMpk.delete();
			}

			
			if (!outDir.exists()) {
				outDir.mkdir();
			}
		    
			Log.i(LOG_TAG, "Extracting assets");	
			// Cleared before the copies so the check below sees only failures from this pass.
			m_bCopyFailed = false;
		
			copyAssets("Python");
			copyAssets("PylibAndroid");
			copyAssets("CoreData/Python");
			copyFileAsset("ResData.mpk");

			if (!m_bCopyFailed)
				setAssetLastModified(nTimeStamp == nAssetLastModified ? 0 : nTimeStamp);
			Log.i(LOG_TAG, "Done!");
		}
		else
			Log.i(LOG_TAG, "Assets are up to date");
	}
}
