/*
 * Static device and file helpers, most reaching Android services through the single gameActivity
 * instance. The file and package helpers log and return null or false instead of throwing.
 */
package com.cynovia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.SJLGPPP.gameActivity;

public class Util {
	/**
	 * Returns the installed APK's sourceDir, or null when the package lookup fails.
	 */
	public static String GetApkPath(){
		String apkFilePath = null;
		ApplicationInfo ai;
		PackageManager pm = gameActivity.getInstance().getPackageManager();

		try{
			ai = pm.getApplicationInfo(gameActivity.getInstance().getPackageName(), 0);
			apkFilePath =  ai.sourceDir;
		}catch(NameNotFoundException e){
			Debug.error("apk error : " + e.getMessage());
		}

		return apkFilePath;
	}

	public static String GetDeviceId(){
		TelephonyManager telephonyMgr = (TelephonyManager)gameActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE); 
		return telephonyMgr.getDeviceId();
	}

	/**
	 * An existing directory counts as success; otherwise the result is that of mkdirs, and an
	 * exception gives false.
	 */
	public static boolean CreateDir(String dir){
		try{
			File file = new File(dir);
			if(!file.isDirectory()){
				return file.mkdirs();
			}	
		}catch(Exception e){
			Debug.error("directory create fail:"+e.getMessage());
			return false;
		}	

		return true;
	}

	public static void Vibrate() {
		Vibrator vibrator = (Vibrator)gameActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 100 ms.
		vibrator.vibrate(100);
	}

	public static boolean MoveFileFromAsset(String sour, String dest){
		AssetManager assetManager = gameActivity.getInstance().getResources().getAssets();
		File outfile = new File(dest);

		try{
			InputStream is = assetManager.open(sour, AssetManager.ACCESS_BUFFER);
			long filesize = is.available();
			// Copies only when the destination size differs from the asset's available() size. A
			// missing destination has length 0, so a 2048-byte asset is copied, while a same-sized
			// but different file is left alone. The asset is read with a single read call into a
			// buffer of that size.
			if(outfile.length() != filesize){
				byte tempdata[] = new byte[(int)filesize];
				is.read(tempdata);
				is.close();

				outfile.createNewFile();
				FileOutputStream fo = new FileOutputStream(outfile);
				fo.write(tempdata);
				fo.close();
			}else{
				is.close();
			}
		}catch(IOException e){
			return false;	
		}

		return true;
	}

	public static boolean IsRooting(){
		String[] rootFilesPath = new String[]{
			"/system/bin/su",
			"/system/xbin/su",
			"/system/app/SuperUser.apk",
			"/data/data/com.noshufou.android.su"
		};
		boolean isRootingFlag =false;
		if(!isRootingFlag){
			// The flag starts false, so this check always runs.
			isRootingFlag = checkRootingFiles(createFiles(rootFilesPath));
		}
		Debug.print("isRooting:"+isRootingFlag);

		return isRootingFlag;
	}

	private static File[] createFiles(String[] sfiles){
		File[] rootingFiles = new File[sfiles.length];

		for(int i=0; i< sfiles.length; i++){
			rootingFiles[i] = new File(sfiles[i]);
		}

		return rootingFiles;
	}

	/**
	 * Stops at the first path that exists as a regular file; an empty array gives false.
	 */
	private static boolean checkRootingFiles(File ... file){
		boolean result =false;
		for(File f : file){
			if(f!= null && f.exists() && f.isFile()){
				result = true;
				break;
			}else{
				result = false;
			}
		}	
		return result;
	}

	public static long GetAvaliveSpace(){
		StatFs stateFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps large volumes from overflowing int: 2,000,000
		// blocks of 4096 bytes is 8,192,000,000.
		long avalive = ((long)stateFs.getAvailableBlocks() * stateFs.getBlockSize());
		Debug.print("avaliveSpade:" + avalive);
		return avalive;
	}

	public static String getRealPathFromURI(Uri contentUri){
		String[] proj = {MediaStore.Images.Media.DATA };
		// Reads the DATA column from the first row of the media query.
		Cursor cursor = gameActivity.getInstance().managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

    public static boolean saveFile(String filePath, String data){
        File file = new File(filePath);

        try{
            FileOutputStream fos = new FileOutputStream(file);
            // Overwrites the whole file with the string in the platform's default charset.
            fos.write(data.getBytes());
            fos.close();
        }catch(Exception e){
            Debug.error("savefile : " + e.getMessage());
            return false;
        }

    	return true;
    }

    public static boolean loadFile(String filePath, String data){

        try{
            FileInputStream fis = new FileInputStream(filePath);
            // The buffer is sized from available() up front; reads loop until end of stream, or
            // not at all for an empty file, where a read into no room never reaches the end.
            byte[] fileData = new byte[fis.available()];
            while(fileData.length > 0 && fis.read(fileData)!=-1){
            }
            fis.close();
            data = new String(fileData);
        }catch(Exception e){
            Debug.error("loadfile : " + e.getMessage());
            return false;
        }

    	return true;
    }

	public static boolean isInstalledApplication(Context context, String strPackageName){
		final PackageManager packageManager = context.getPackageManager();
	    try
	    {
	        // Installation is inferred from whether the package lookup succeeds;
	        // NameNotFoundException gives false.
	        packageManager.getApplicationInfo(strPackageName, PackageManager.GET_META_DATA);
	        return true;
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
            Debug.error(e.getMessage());
	        return false;
	    }
	}
	
	public static boolean isInstalledApplications(Context context, String strPackageName){
		// Returns false for any input.
		return false;
	}
}
