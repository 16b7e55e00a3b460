/*
 * Keeps an in-memory copy of a log file under the sdcard path, and offers console and logcat
 * printing. Output happens only when ConfigIni.isDev() is true, except that getFileLog reads
 * regardless. The first call to getFileLog or logToFile loads the file once into a shared
 * StringBuffer, deleting it instead if it exceeds 100 KB. logToFile then appends the text and
 * rewrites the whole buffer to the file.
 */
package com.talritec.desktopnotes;

import android.util.Log;

import com.talritec.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PLog {
	/**
	 * Set before loading, so a failed read is never retried.
	 */
	private static boolean logLoaded = false;
	private static StringBuffer logStrBuffer = new StringBuffer();
	/**
	 * 获得当前保存的所有文件日志
	 */
	public static String getFileLog(){
		String path = Utils.getSdcardPath() + "/DesktopNotes/appdata/log.txt";
		if (!logLoaded){
        	logLoaded = true;
        	// Above 102400 bytes the file is deleted and the buffer starts empty.
        	if (new File(path).length() > 100 * 1024){
        		new File(path).delete();
        	} else {
	        	try {
	                // The whole file, at most 100 KB, is read. A missing or unreadable file leaves the
	                // buffer unchanged.
	                byte[] buf = new byte[10 * 1024];
	                FileInputStream fis = new FileInputStream(path);
	                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                int len;
	                while ((len = fis.read(buf)) > 0){
	                    bos.write(buf, 0, len);
	                }
	                // Decoded with the platform default charset, matching the getBytes() used when
	                // writing.
	                logStrBuffer.append(new String(bos.toByteArray()));
	                bos.close();
	                fis.close();
	            } catch (Exception e) {
	            	
	            } 
        	}
        }
		return logStrBuffer.toString();
	}
	public static void logToFile(String text){
		if (ConfigIni.isDev()){
			if (text == null){
				text = "null";
			}
			String path = Utils.getSdcardPath() + "/DesktopNotes/appdata/log.txt";
			if (!logLoaded){
	        	logLoaded = true;
	        	if (new File(path).length() > 100 * 1024){
	        		new File(path).delete();
	        	} else {
		        	try {
		                byte[] buf = new byte[10 * 1024];
		                FileInputStream fis = new FileInputStream(path);
		                ByteArrayOutputStream bos = new ByteArrayOutputStream();
		                int len;
		                while ((len = fis.read(buf)) > 0){
		                    bos.write(buf, 0, len);
		                }
		                logStrBuffer.append(new String(bos.toByteArray()));
		                bos.close();
		                fis.close();
		            } catch (Exception e) {
		            	
		            } 
	        	}
	        }
			// Each entry is followed by a blank line.
			logStrBuffer.append(text);
			logStrBuffer.append("\r\n\r\n");
			try {
				// The whole buffer, earlier entries included, overwrites the file on every call.
				try (FileOutputStream fos = new FileOutputStream(path)) {
					fos.write(logStrBuffer.toString().getBytes());
				}
			} catch (Exception e) {
				
			}
		}
	}
	public static void out(int i){
		if (ConfigIni.isDev()){
			System.out.println(i);
		}
	}
	public static void out(Object obj){
		if (ConfigIni.isDev()){
			System.out.println(obj);
		}
	}
	public static void out(String text){
		if (ConfigIni.isDev()){
			if (text == null){
				text = "null";
			}
			System.out.println(text);
		}
	}
	public static void out(String tag, String text){
		if (ConfigIni.isDev()){
			if (text == null){
				text = "null";
			}
			// Only this overload goes to logcat with a tag; the others print to System.out.
			Log.d(tag, text);
		}
	}
}
