/*
 * Static helpers for a notes app, covering several areas. Screen metrics captured by init scale
 * layout pixels. Bitmap helpers crop, scale, rotate and decode images with sampling. File helpers
 * copy, move and delete. Note records are written to XML by makeNotesInfoNode and read back by
 * parseXml, and the remaining helpers cover intents, keyboard, network, hashing and state
 * selectors. Shared mutable state is all static: the screen fields, sActivityManager, the usedIds
 * list and viewIdCounter. init must run first, or the pixel converters return 0 and
 * getAvailableMem returns 0.
 */
package com.talritec.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talritec.ctrls.AlertDialog;
import com.talritec.desktopnotes.ConfigIni;
import com.talritec.desktopnotes.NotesLocalInfo;
import com.talritec.desktopnotes.PLog;
import com.talritec.desktopnotes.TemplateInfo;
import com.talritec.photopicker.ImageStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.util.InetAddressUtils;
import org.xmlpull.v1.XmlPullParser;

public class Utils {
	/**
	 * Holds the shorter display side, and sScreenH the longer, whatever the orientation; both stay
	 * 0 until init runs.
	 */
	public static int sScreenW;
	public static int sScreenH;
	public static float sDensity;
	public static float sDensityDpi;
	/**
	 * Reference layout size for the converters: getRealPixel2 divides by this width and
	 * getRealPixel_h by this height, so a value designed for 720 maps onto the real short side.
	 */
	public static int sRelativeScreenW = 720;
	public static int sRelativeScreenH = 1280;
	
	public static int sCount;
	/**
	 * Fills the static screen fields and sActivityManager from the activity's default display.
	 * Width and height are sorted, so a 1920x1080 landscape display yields sScreenW 1080 and
	 * sScreenH 1920, the same as portrait.
	 */
	public static void  init(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int w = display.getWidth();
		int h = display.getHeight();
		sScreenW = (w < h) ? w : h;
		sScreenH = (w >= h) ? w : h;
		sDensity = metrics.density;
		sDensityDpi = metrics.densityDpi;
		// Cached here so getAvailableMem can query memory without a Context; until this line runs,
		// getAvailableMem returns 0.
		sActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Every id returned by createId, kept for the life of the process so later calls can skip
	 * them.
	 */
	private static ArrayList<Long> usedIds = new ArrayList<Long>();
	
	/**
	 * Starts from the current time in whole seconds and bumps by one until the value is not in
	 * usedIds. Example: two calls in the same second at 1000 give 1000 and then 1001, and a third
	 * gives 1002.
	 */
	public static long createId(){
		long id = new Date().getTime() / 1000;
		while(true){
			boolean used = false;
			for(Long i : usedIds){
				// Unboxes the Long, so values are compared, not references; after a bump the scan
				// restarts because the list is not sorted.
				if(i == id){
					id += 1;
					used = true;
					break;
				}
			}
			if(used){
				continue;
			}
			else{
				break;
			}
		}		
		usedIds.add(id);
		return id;
	}
	
	/**
	 * 获取个个应用的版本号
	 * @param context
	 */
	public static String getAppVersion(Context context)
	{
		// Returns null when there is no PackageManager or the app's own package cannot be found.
		String version = null;
		
		PackageManager manage = context.getPackageManager();
		
		if (manage == null)
		{
			return version;
		}
		
		PackageInfo info = null;
		
		try {
			info = manage.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return version;
		}
		
		if (info == null)
		{
			return version;
		}
		

		version = info.versionName;
		
		// A non-null value from ConfigIni.getMiniVer is appended directly to versionName, with no
		// separator.
		String minFix = ConfigIni.getMiniVer();
		
		if (minFix!=null)
		{
			version = version + minFix;
		}
		return version;
	}
	
	/**
	 * 获取个个应用的版本号,不加附加
	 * @param context
	 */
	public static String getAppVersionNoSuffix(Context context)
	{
		String version = null;
		
		PackageManager manage = context.getPackageManager();
		
		if (manage == null)
		{
			return version;
		}
		
		PackageInfo info = null;
		
		try {
			info = manage.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return version;
		}
		
		if (info == null)
		{
			return version;
		}
		
		// Same lookup as getAppVersion without the ConfigIni suffix; keep the two in step when
		// changing the lookup.
		version = info.versionName;
		return version;
	}
	
	/**
	 * Draws today's date, in the locale's medium format, into the lower-right corner of bmp in
	 * place, so bmp must be mutable for the Canvas. Text is black or white depending on how bright
	 * the sampled corner is.
	 */
	public static void attachDate(Bitmap bmp){
		Date d = new Date();
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String date = df.format(d);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(14f);
		p.setFakeBoldText(true);
		
		// The sample box starts 93 px left of the right edge and 27 px above the bottom, clamped
		// to 0, then capped at 90x14. Example: a 200x100 bitmap gives x 107, y 73, w 90 (of 93), h
		// 14, so 1260 pixels.
		int x = bmp.getWidth() - 93;
		int y = bmp.getHeight() - 27;
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
		int w = bmp.getWidth() - x;
		int h = bmp.getHeight() - y;
		w = w > 90 ? 90 : w;
		h = h > 14 ? 14 : h;
		int size = w * h;
		int[] pixes = new int[size];
		int c = 0;
		bmp.getPixels(pixes, 0, w, x, y, w, h);
		int r = 0;
		int g = 0;
		int b = 0;
		for(int i = 0; i < size; i++){
			c = pixes[i];
			// Sums the red, green and blue channels over the box; alpha is ignored.
			r += (c & 0x00ff0000) >> 16;
			g += (c & 0x0000ff00) >> 8;
			b += (c & 0x000000ff);
		}
		r /= size;
		g /= size;
		b /= size;
		// Average brightness divided by 3*255 gives 0..1. Example: r=g=b=200 gives 600/765 = 0.78,
		// over 0.5, so the text is black; a dark corner gets white.
		float a = (float) (r + g + b) / 765;
		if(a > 0.5){
			p.setColor(Color.BLACK);
		}
		else{
			p.setColor(Color.WHITE);
		}
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(date, x, y, p);
	}
	
	/**
	 * 按照dstRatio比例对源图居中裁剪
	 * @param src 源图
	 * @param dstRatio 裁剪后的宽高比
	 * @param cf 裁剪后的Bitmap格式
	 * @return 裁剪后的Bitmap
	 */
	
	public static Bitmap clipBitmap(Bitmap src, double dstRatio, Config cf) {    
		// Center-crops to dstRatio (width/height). Example: 1000x500 with dstRatio 1 gives ratio
		// 2, so height stays 500, width becomes 500, and x is 250, y is 0. A narrower source keeps
		// its full width and loses height instead.
		int w = src.getWidth();
		int h = src.getHeight();

		double ratio = (float) w / h;
		
		int width = 0;
		int height = 0;
		
		if (ratio < dstRatio) {
			width = w;
			height = (int) (w / dstRatio);
		} else {
			height = h;
			width = (int) (dstRatio * h);
		}
		
		int x = (w - width) / 2;
		int y = (h - height) / 2;
	       // Hands the computed rectangle to the Canvas-based overload, so the result has config
	       // cf.
	       Bitmap b = clipBitmap(src, x, y, width, height, cf); 

	       return b;
	   }
	
	/**
	 * Same centered crop rule as the overload above, cut with Bitmap.createBitmap and no matrix.
	 */
	public static Bitmap clipBitmap(Bitmap src, double dstRatio) {
		int w = src.getWidth();
		int h = src.getHeight();

		double ratio = (float) w / h;
		
		int width = 0;
		int height = 0;
		
		if (ratio < dstRatio) {
			width = w;
			height = (int) (w / dstRatio);
		} else {
			height = h;
			width = (int) (dstRatio * h);
		}
		
		int x = (w - width) / 2;
		int y = (h - height) / 2;
		
		final Matrix matrix = null;
		Bitmap b = Bitmap.createBitmap(src, x, y, width, height, matrix, false);
		// copy always makes a new mutable ARGB_8888 bitmap, separate from both src and the cropped
		// bitmap b.
		return b.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	/**
	 * Center-crops to dstRatio, then scales so the crop's longer side is at most size and rotates
	 * by rotate degrees. Example: a 2000x1500 crop with size 1000 scales by 0.5; with size 3000
	 * the factor is clamped to 1, so it never enlarges.
	 */
	public static Bitmap createBitmap(Bitmap src, double dstRatio, int size, int rotate) {    
		int w = src.getWidth();
		int h = src.getHeight();

		double ratio = (float) w / h;
		
		int width = 0;
		int height = 0;
		
		if (ratio < dstRatio) {
			width = w;
			height = (int) (w / dstRatio);
		} else {
			height = h;
			width = (int) (dstRatio * h);
		}
		
		int x = (w - width) / 2;
		int y = (h - height) / 2;
		
		int max = width > height ? width : height;
		float ratio0 = (float) size / max;
		
		if (ratio0 > 1) {
			ratio0 = 1;
		}
		
		final Matrix matrix = new Matrix();    
		matrix.postScale(ratio0, ratio0);
		matrix.postRotate(rotate, width / 2, height / 2);
		// filter true gives bilinear sampling for the scale and rotation.
		Bitmap b = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
		return b.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	/**
	 * Draws src shifted by -left,-top into a new width x height bitmap of config cf; areas beyond
	 * src keep the new bitmap's initial fill.
	 */
	public static Bitmap clipBitmap(Bitmap src, int left, int top, int width, int height, Bitmap.Config cf){
		  Bitmap bitmap = Bitmap.createBitmap(width, height, cf);

		  Canvas canvas = new Canvas(bitmap);

		  canvas.drawBitmap(src, -left, -top, null);

		  return bitmap;
	}

	public static Bitmap scaleBitmap(Bitmap src, final int w, final int h, Config cf){
		// extractThumbnail scales and center-crops to exactly w x h; sizes below 1 are raised to 1
		// so the call gets a valid size.
		return ThumbnailUtils.extractThumbnail(src, w < 1 ? 1 : w, h < 1 ? 1 : h);
	}
	
	/**
	 * Fits the longer side to size and keeps the aspect ratio. Example: 800x600 with size 400
	 * gives 400x300; 600x800 gives 300x400. Without onlyShrink, small images are enlarged.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int size, Config cf, boolean onlyShrink){
		int width = src.getWidth();
		int height = src.getHeight();
		
		// 只缩小时，宽高都小于size则不处理
		if(!onlyShrink || (width >= size || height >= size)) {
			int newW = size;
			int newH = size;
			float ratio = (float)width / height;
			if (ratio < 1) {
				newW = (int) (ratio * size);
			} else {
				newH = (int) (size / ratio);
			}
			src = scaleBitmap(src, newW, newH, cf);
		}
		
		return src;
	}
	
	public static Bitmap scaleBitmap(Bitmap src, int size) {
		// getConfig can be null for formats without a public Config, so ARGB_8888 is used then.
		Config cf = src.getConfig();
		
		if(cf == null){
			cf = Config.ARGB_8888;
		}
		
		// Passes onlyShrink false, so images smaller than size are scaled up.
		return scaleBitmap(src, size, cf, false);
	}
	
	public static Bitmap scaleBitmap(Bitmap src, int size, boolean onlyShrink) {
		Config cf = src.getConfig();
		
		if(cf == null){
			cf = Config.ARGB_8888;
		}
		
		return scaleBitmap(src, size, cf, onlyShrink);
	}
	
	/**
	 * Deletes a directory tree. An empty directory is removed directly. Otherwise, each child is
	 * removed, and subdirectories are emptied by recursion first, because File.delete fails on a
	 * non-empty directory.
	 */
	public static void delDir(String path){
		File file = new File(path);
		if(file.exists() && file.isDirectory()){
			if(file.listFiles().length == 0){
				file.delete();
			}else{
				File[] files = file.listFiles();
				
				int len = file.listFiles().length;   
				
				for(int i = 0; i < len; i++){
					if(files[i].isDirectory()){
						delDir(files[i].getAbsolutePath());
					}
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * Merges the contents of sourceDir into destDir, recursing into subdirectories. Files that
	 * already exist in the target are replaced. The source directory is deleted at the end, unless a
	 * file could not be moved.
	 */
	public static void fileMove(String sourceDir, String destDir)
    {
		try
		{
			File srcFile = new File(sourceDir);
			
	        // Returns without touching anything when the source is missing or is a plain file.
	        if(!srcFile.exists() || !srcFile.isDirectory()) return;
	        //获取源文件夹当前下的文件或目录  
	        
	        File[] file = srcFile.listFiles();  
	          
	        // An empty or unreadable source returns early, so destDir is not created and sourceDir
	        // is left in place.
	        if(file == null || file.length< 1) return;

	        File destFile = new File(destDir);
	        if(!destFile.exists())
	        	destFile.mkdirs();
	        
	        
	        PLog.out("fileMove==");
	        for (int i = 0; i < file.length; i++) {  
	            if (file[i].isDirectory()) {        
	            	// Recurses into the subtree first, so the delete then removes an emptied
	            	// directory. When that succeeds, the rename below fails on a missing source,
	            	// exists() is false, and the loop goes on.
	            	fileMove(file[i].getPath(), destDir+File.separator +file[i].getName());   
	                file[i].delete();   
	            }  
	              
	            File moveFile = new File(destFile.getPath()+File.separator+file[i].getName());  
	            // An existing target is deleted first so renameTo has no file in its way.
	            if(moveFile.exists()) 
	            	moveFile.delete();
	            
	            // A file that could not be moved keeps the source folder from being deleted.
	            if (!file[i].renameTo(moveFile) && file[i].exists())
	            	return;
	        } 
	        
	        // Reached only after every entry was moved or vanished; removes what is left of the
	        // source tree.
	        delDir(sourceDir);
		}
		catch(Exception e)
		{
			// Only unchecked exceptions can reach this catch, so the rethrow needs no throws
			// clause.
			throw e;
		}
        
        return;  
    }
	
	/**
	 * Free bytes on external storage, or 0 when it is not mounted.
	 */
	public static long getSdcardAvailableSize()
	{
		long availableBlocks=0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{   
			File path = Environment.getExternalStorageDirectory();   
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize(); 
			// The int block count times the long block size is computed in long, so large cards do
			// not overflow.
			availableBlocks = stat.getAvailableBlocks()*blockSize;   
		}
		return availableBlocks;
	}
	
	/**
	 * Free system memory in MB as a double; 0 until init has stored sActivityManager.
	 */
	public static double getAvailableMem(){
		double availableMb = 0;
		if(sActivityManager != null){
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();    
			sActivityManager.getMemoryInfo(mi);   
			availableMb = mi.availMem / 1024.0f / 1024.0f;
		}
		return availableMb;
	}
	
	/**
	 * 获取Sdcard的可用空间(MB为单位)
	 * 
	 * @return
	 */
	public static long getAvailableSize(){
		// Unlike getSdcardAvailableSize, this does not check the mount state before calling
		// StatFs.
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		//获取当前路径下存储空间的字节大小
		long blockSize = stat.getBlockSize();
		//获取当前文件系统可用存储空间的块数
		long availableBlocks = stat.getAvailableBlocks();
		//返回可用存储空间（兆字节为单位）
		return availableBlocks * blockSize/1024 /1024;
	}
	
	/**
	 * 获取Sdcard的总空间(Byte为单位)
	 * 
	 * @return
	 */
	public static long getAllSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		//获取当前文件系统总存储空间的块数
		long availableBlocks = stat.getBlockCount();
		// availableBlocks holds the total block count here, so the result is total bytes, not free
		// bytes.
		return availableBlocks * blockSize;
	}
	
	public static int getMaxMemory(){
		// Maximum heap in whole MB; a 256 MiB limit gives 256.
		return (int) ((Runtime.getRuntime().maxMemory() / 1024.0f) / 1024.0f);
	}
	
	/**
	 * Side of a square ARGB_8888 image (4 bytes per pixel) that would use a twelfth of the heap,
	 * at least 640. Example: 192 MiB is 201326592 bytes, divided by 12 and by 4 gives 4194304,
	 * whose root is 2048.
	 */
	public static int getMaxOutputPhotoSize(){
		long max = Runtime.getRuntime().maxMemory();
		int size = (int) Math.sqrt(max / 12 / 4);
		size = size >= 640 ? size : 640;
		return size;
	}

	public static String getSdcardPath()
	{
		File sdcarddir = Environment.getExternalStorageDirectory();  
		// Empty string when there is no external storage directory.
		String filePath = (sdcarddir == null) ? "" : sdcarddir.getPath();

		return filePath;  
	}
	
	public static boolean hasNetwork(Context context){
		if(context == null){
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when there is an active network and it reports available; a null context gives
		// false before any service lookup.
		boolean ret = ni != null && ni.isAvailable();
		return ret;
	}
	
	public static boolean isWifi(Context context){
		if(context == null){
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		// True only for an active network of Wi-Fi type; mobile data or no network gives false.
		boolean ret = activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
		return ret;
	}
	
	/**
	 * Opens the system screen for a new contact with the phone number filled in, or shows a toast
	 * when no app can take the intent.
	 */
	public static void addContacts(Context context, String number) {  
        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),  
                "contacts");  
  
        Intent intent = new Intent(Intent.ACTION_INSERT, uri);  
        intent.setType("vnd.android.cursor.dir/contact");  
  
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,  
                number);  
  
        if (intent.resolveActivity(context.getPackageManager()) == null) {  
            Toast.makeText(context, "无法调用系统添加联系人功能", Toast.LENGTH_SHORT)  
                    .show();  
        } else {  
            context.startActivity(intent);  
        }  
    }  
	
	public static void updateContacts(Context context, String number) {  
        // Insert-or-edit lets the user add the number, as a work phone, to an existing contact or
        // a new one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);  
        intent.setType("vnd.android.cursor.item/contact");  
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,  
                number);  
        intent.putExtra(  
                android.provider.ContactsContract.Intents.Insert.PHONE_TYPE,  
                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK);  
  
        if (intent.resolveActivity(context.getPackageManager()) == null) {  
            Toast.makeText(context, "无法调用系统添加联系人功能", Toast.LENGTH_SHORT)  
                    .show();  
        } else {  
            context.startActivity(intent);  
        }  
    }  
	
	public static void  call(Context context, String number){

		// ACTION_CALL dials at once and needs the CALL_PHONE permission; there is no resolve
		// check, so a failure to start propagates to the caller.
		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + number);
		intent.setData(data);
		context.startActivity(intent);
	}
	public static void smsto(Context context, String number, String body){
		if(number == null){
			// A null number becomes empty, giving a bare smsto: URI so the user picks the
			// recipient.
			number = "";
		}
		Uri data = Uri.parse("smsto:" + number);
		Intent it = new Intent(Intent.ACTION_SENDTO, data);
		if(body != null){
			it.putExtra("sms_body", body);
		}
		context.startActivity(it);
	}
	
	/**
	 *@description：
	 *     隐藏软键盘
	 *@param activity
	 *@return 无
	 */
	public static void hideInput(Activity activity){
		if(activity == null){
			return;
		}
		
		// peekDecorView returns null when the window has no decor yet; there is then nothing to
		// hide.
		View view = activity.getWindow().peekDecorView();
		if(view == null){
			return;
		}
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 *@description：
	 *  显示软键盘
	 *@param view 要显示键盘的视图
	 *@return 无
	 */
	public static void showInput(View view){
		if(view == null){
			return;
		}
		
		view.requestFocus();
		view.setFocusable(true);
		Context context = view.getContext();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		if(imm != null){
			// toggleSoftInput toggles, so a keyboard that is already showing is hidden by this
			// call.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
	
	/**
	 * Lowercase digits, so the digests are lowercase hex.
	 */
	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', 
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Two characters per byte, high nibble first; the masks drop the sign extension of negative
	 * bytes. Example: the byte 0xAB (-85) gives "ab".
	 */
	public static String md5ToHexString(byte[] bytes) {
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++) {
			
			sb.append(hexDigits[(bytes[i] & 0xf0) >>> 4]); //高4位
			sb.append(hexDigits[bytes[i] & 0x0f]);
			
		}
		
		return sb.toString();
		
	}
	
	public static String md5sum(String str) {
		
		String s = "";
		try {
			
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text hashes the same way
			// only under the same charset.
			md.update(str.getBytes());
			byte[] bytes = md.digest();
			
			s = md5ToHexString(bytes);
			
		} catch (Exception e) {
			// failed to md5
		}
		
		// Empty when the digest failed, so callers cannot tell a failure apart except by the empty
		// result.
		return s;
	}
	
	public static void msgBox(final Context context, final String info){
		
		long id = Thread.currentThread().getId();
		// On the thread whose id is 1 the dialog is built directly; any other thread posts it to
		// the main looper so the dialog is created on the UI thread.
		if(id == 1){
			AlertDialog alert = new AlertDialog(context);
			alert.setText("", info);
			alert.setPositiveButton("确定", null);
			alert.show();
		}else{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){

				@Override
				public void run() {
					AlertDialog alert = new AlertDialog(context);
					alert.setText("", info);
					alert.setPositiveButton("确定", null);
					alert.show();
				}});
		}
	}
	
	/**
	 * Reads to end of stream in 10 KB chunks and returns all bytes; a null stream gives null. The
	 * input stream is not closed here, so the caller must close it.
	 */
	public static byte[] getBytesFromInputStream(InputStream in) throws IOException{
		byte[] bytes = null;
		if(in != null){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] bs = new byte[1024 * 10];
			int count = 0;
			while((count = in.read(bs, 0, bs.length)) != -1){
				out.write(bs, 0, count);
			}
			bytes = out.toByteArray();
			out.close();
		}
		return bytes;
	}
	
	public static void fileScan(Context context, String fileName){
		if(fileName != null){
			Uri data = Uri.parse("file://" + fileName); 
			File root = Environment.getExternalStorageDirectory();
			if(root != null){
				String path = root.getPath();
				// Only files under the external storage root are scanned; others are ignored
				// without notice.
				if(path != null && fileName.startsWith(path)){
					if(context != null){
						// The ImageStore cache is cleared before the scan broadcast is sent.
						ImageStore.clearCache();
						Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
						context.sendBroadcast(it);
					}
				}
			}
		}
	}
	
	/**
	 * Treats dst as a directory and copies src into it under the same file name. Example:
	 * "/a/b.jpg" into "/c" writes "/c/b.jpg" and returns it. Returns null when an argument is null
	 * or src is missing.
	 */
	public static String copyFile(String src, String dst) throws IOException{
		String ret = null;
		if(src != null && dst != null){
			File srcFile = new File(src);
			if(srcFile.exists()){
				if(dst.lastIndexOf('/') != dst.length() - 1){
					dst += '/';
				}
				dst += srcFile.getName();
				// Copying a file onto itself is skipped, but the path is still returned.
				if(!src.equals(dst)){
					FileInputStream fin = new FileInputStream(srcFile);
					FileOutputStream fout = new FileOutputStream(dst);
					byte[] bs = new byte[10 * 1024];
					int count = 0;
					while((count = fin.read(bs, 0, bs.length)) != -1){
						fout.write(bs, 0, count);
					}
					fout.close();
					fin.close();
				}
				ret = dst;
			}
		}
		return ret;
	}
	
	public static String get_machine_mode(){
		// Logs the device model and returns it.
		PLog.out(Build.MODEL);
		return Build.MODEL;   // 手机型号
	}
	
	/**
	 * Unlike copyFile, dst is the full target path; its parent folders are created first, and null
	 * is returned if that fails.
	 */
	public static String copyFileTo(String src, String dst) throws IOException{
		String ret = null;
		if(src != null && dst != null){
			File srcFile = new File(src);
			if(srcFile.exists()){
				int i = dst.lastIndexOf('/');
				if(i != -1){
					File dstFile = new File(dst.substring(0, i));
					if(!dstFile.exists()){
						if(!dstFile.mkdirs()){
							return ret;
						}
					}
				}
				FileInputStream fin = new FileInputStream(srcFile);
				FileOutputStream fout = new FileOutputStream(dst);
				byte[] bs = new byte[10 * 1024];
				int count = 0;
				while((count = fin.read(bs, 0, bs.length)) != -1){
					fout.write(bs, 0, count);
				}
				fout.close();
				fin.close();
				ret = dst;
			}
		}
		return ret;
	}
	/**
	 * 　　* 这个方法是通过反射来调用当前对象的方法，能够很好的实现动态调用。 
	　　 * @param object : 需要调用方法的对象实例 
	　　 * @param methodName : 方法的名称 
	　　 * @param params : 方法中传入的参数 
	　　 * @return obj : 所调用方法的返回对象，无返回时，这个obj为null 

	 */ 
	public static Object callMethod(Object object, String methodName, Object... params){
		return Reflect.callMethod(object, methodName, params);
	}
	
	/**
	 * Not a byte copy. The source is decoded with its longest side near 1024 and written again as
	 * JPEG at quality 85 under dst/name. A source that does not decode gives null.
	 */
	public static String copyFileToName(String src, String dst, String name) throws FileNotFoundException{
		String ret = null;
		if(src != null && dst != null){
			File srcFile = new File(src);
			if(srcFile.exists()){
				int lastIndex = dst.lastIndexOf('/');
				// Adds a trailing slash so name is appended as a file inside dst.
				if(lastIndex != dst.length() - 1){
					dst += "/";
				}
				File dstDir = new File(dst);
				if(!dstDir.exists()){
					if(!dstDir.mkdirs()){
						return ret;
					}
				}
				dst += name;
				// When src already equals the target, nothing is decoded or written, yet the path
				// is returned.
				if(!src.equals(dst)){
					Bitmap bmp = decodeFile(src, 1024);
					if(bmp == null){
						return ret;
					}
					FileOutputStream fout = new FileOutputStream(dst);
					try{
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, fout);
						fout.close();
					}catch(Exception e){
						
					}
				}
				ret = dst;
			}
		}
		return ret;
	}
	
	/**
	 * Set by init and read only by getAvailableMem.
	 */
	public static ActivityManager sActivityManager;
	
	public static int getRealPixel(int pixel){
		// Scales a value designed at density 2. Example: with density 3, 10 becomes 15. A value of
		// 1 is kept at least 1 so thin lines do not disappear.
		int ret = (int) (pixel * Utils.sDensity / 2);
		if(pixel == 1 && ret == 0){
			ret = 1;
		}
		return ret;
	}
	
	public static int getRealPixel2(int pixel){
		// Multiplies before dividing to keep precision in integer math. Example: with sScreenW
		// 1080, 100 becomes 150.
		int ret = pixel * sScreenW / sRelativeScreenW;
		if(pixel == 1 && ret == 0){
			ret = 1;
		}
		return ret;
	}
	public static int getRealPixel_h(int pixel){
		// Scales by the long side; unlike the other two converters, a result of 0 is not raised to
		// 1.
		int ret = pixel * sScreenH / sRelativeScreenH;
		return ret;
	}
	
	public static int getScreenH(){
		return sScreenH;
	}
	
	public static int getScreenW(){
		return sScreenW;
	}
	
	public static int ptToPx(int pt){
		// Converts at 72 points to 96 pixels per inch, so 12 pt gives 16 px, and 16 px in pxToPt
		// gives 12.
		return (int) ((float)pt / 72 * 96);
	}
	
	public static int pxToPt(int px){
		return (int) ((float)px / 96 * 72);
	}
	
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
	
	/**
	 * Returns the current counter value and stores the next one with compare-and-set, retrying
	 * when another thread got there first, so concurrent callers get distinct ids. At 0x00FFFFFF
	 * it returns that value and resets to 1.
	 */
	public static int generateViewId() {
		for (;;) {
		int result = viewIdCounter.get();
		// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
		int newValue = result + 1;
		if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
		if (viewIdCounter.compareAndSet(result, newValue)) {
			return result;
		}
		}
	}

	public static void open(Context context, String url){
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		
		try{
			
			// Any failure to start the activity, such as no app for the URI, is silently ignored.
			context.startActivity(it);
		}catch(Exception e){
			
		}
	}
	
	public static void openApplicationMarket(Context context, String packageName){
        try {
               // The market: scheme opens the store page for packageName; when nothing handles it,
               // the error is caught and a toast is shown.
               String str = "market://details?id="+packageName;
               Intent localIntent = new Intent(Intent.ACTION_VIEW);
               localIntent.setData(Uri.parse(str));
               context.startActivity(localIntent);
        } catch (Exception e) {
               // 打开应用商店失败 可能是没有手机没有安装应用市场 
               e.printStackTrace();
               Toast.makeText(context, "打开应用商店失败", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * The ampersand must be replaced first. Otherwise the ampersands of the entities added below
	 * would be escaped a second time, turning "&lt;" into "&amp;lt;".
	 */
	public static String makeXmlString(String orig){
		// Null input becomes an empty string, so callers can concatenate the result directly.
		if(orig == null){
			return "";
		}
		String str = new String(orig);
		str = str.replace("&", "&amp;");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		str = str.replace("'", "&apos;");
		str = str.replace("\"", "&quot;");
		return str;
	}
	
	/**
	 * Builds one note element for the notes file read by parseXml. Group name and font face are
	 * escaped. Note text is put inside CDATA.
	 */
	public static String makeNotesInfoNode(NotesLocalInfo info){
		if(info == null){
			return "";
		}
		String str = "";
		
		str += "\t\t<note create_time=\"" + info.createDate + "\" group_name=\"" + makeXmlString(info.group) +"\">\r\n";
		str += "\t\t\t<modify_time>" + info.modifyTime  + "</modify_time>\r\n";
		str += "\t\t\t<runtime_id>" + info.runtimeId  + "</runtime_id>\r\n";
		str += "\t\t\t<id>" + info.id  + "</id>\r\n";
		if(info.templateInfo != null){
			str += "\t\t\t<template image=\"" + info.templateInfo.file + "\" ";
			str += "type=\"" + info.templateInfo.type + "\" ";
			str += "bkcolor_id=\"" + info.templateInfo.bgClrId + "\" ";
			str += "x1=\"" + info.templateInfo.textX + "\" ";
			str += "y1=\"" + info.templateInfo.textY + "\" ";
			str += "x2=\"" + info.templateInfo.textR + "\" ";
			str += "y2=\"" + info.templateInfo.textB + "\">";
			str += "</template>\r\n";
		}
		str += "\t\t\t<content><![CDATA[";
		// A "]]>" in the text is split over two sections, so it cannot end the CDATA early.
		str += String.valueOf(info.text).replace("]]>", "]]]]><![CDATA[>");
		str += "]]></content>\r\n";
		
		str += "\t\t\t<textcolor>" + info.clrText  + "</textcolor>\r\n";
		// The passed-in record itself is changed: positions above 0.95 are clamped before they are
		// written.
		if(info != null){
			if(info.notesX > 0.95){
				info.notesX = 0.95f;
			}
			if(info.notesY > 0.95){
				info.notesY = 0.95f;
			}
		}
		str += "\t\t\t<position x=\"" + info.notesX + "\" ";
		str += "y=\"" + info.notesY + "\" ";
		str += "width=\"" + info.notesW + "\" ";
		str += "height=\"" + info.notesH + "\">";
		str += "</position>\r\n";
		
		str += "\t\t\t<font face=\"" + makeXmlString(info.font) + "\" ";
		// Font size is stored times 10 and parseXml divides by 10. Example: 12 is written as
		// "120".
		str += "size=\"" + info.fontSize * 10 + "\" ";
		str += "bold=\"" + (info.bold ? "1" : "0") + "\"";
		str += "></font>\r\n";
		
		str += "\t\t\t<scrolly>" + info.scrollY + "</scrolly>\r\n";
		str += "\t\t\t<transparent>" + info.alpha + "</transparent>\r\n";
		str += "\t\t\t<topmost>" + (info.topMost ? "1" : "0") + "</topmost>\r\n";
		str += "\t\t\t<visible>" + (info.visible ? "1" : "0") + "</visible>\r\n";
		str += "\t\t\t<locked>" + (info.locked ? "1" : "0") + "</locked>\r\n";
		str += "\t\t\t<linespace>" + info.lineSpace + "</linespace>\r\n";
		
		str += "\t\t</note>\r\n";
		
		return str;
	}
	
	/**
	 * Pull-parses the notes XML into records in document order. Each note tag starts a new record
	 * that is added to the list at once, and later tags fill the most recent record.
	 */
	public static ArrayList<NotesLocalInfo> parseXml(String xml){
		NotesLocalInfo info = null;
		ArrayList<NotesLocalInfo> list = new ArrayList<NotesLocalInfo>();
		if(xml != null){
			XmlPullParser parser = Xml.newPullParser();
			StringReader reader = new StringReader(xml);
			try{
				parser.setInput(reader);
				int eventType = parser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT){
					if(eventType == XmlPullParser.START_TAG){
						String name = parser.getName();
						if(name.equals("note")){
							// 开始新便签前，修正上一个便签的位置
							if(info != null){
								if(info.notesX > 0.95f){
									info.notesX = 0.95f;
								}
								if(info.notesY > 0.95f){
									info.notesY = 0.95f;
								}
							}
							info = new NotesLocalInfo();
							String createTime = parser.getAttributeValue(null, "create_time");
							if(createTime != null){
								info.createDate = Long.parseLong(createTime);
							}
							String groupName = parser.getAttributeValue(null, "group_name");
							if(groupName != null){
								info.group = groupName;
							}
							list.add(info);
						}
						else if(name.equals("template")){
							if(info.templateInfo == null){
								info.templateInfo = new TemplateInfo();
							}
							String image = parser.getAttributeValue(null, "image");
							if(image != null){
								info.templateInfo.file = image;
							}
							String bgClrId = parser.getAttributeValue(null, "bkcolor_id");
							if(bgClrId != null){
								info.templateInfo.bgClrId = Integer.parseInt(bgClrId);
							}
							String type = parser.getAttributeValue(null, "type");
							if(type != null){
								info.templateInfo.type = Integer.parseInt(type);
							}
							String x1 = parser.getAttributeValue(null, "x1");
							if(x1 != null){
								info.templateInfo.textX = Double.parseDouble(x1);
							}
							String x2 = parser.getAttributeValue(null, "x2");
							if(x2 != null){
								info.templateInfo.textR = Double.parseDouble(x2);
							}
							String y1 = parser.getAttributeValue(null, "y1");
							if(y1 != null){
								info.templateInfo.textY = Double.parseDouble(y1);
							}
							String y2 = parser.getAttributeValue(null, "y2");
							if(y2 != null){
								info.templateInfo.textB = Double.parseDouble(y2);
							}
						}
						else if(name.equals("content")){
							// nextText returns the element text with CDATA sections joined, so the
							// split "]]>" from makeNotesInfoNode comes back whole.
							info.text = parser.nextText();
						}
						else if(name.equals("textcolor")){
							info.clrText = Integer.parseInt(parser.nextText());
						}
						else if(name.equals("id")){
							info.id = Long.parseLong(parser.nextText());
						}
						else if(name.equals("modify_time")){
							info.modifyTime = Long.parseLong(parser.nextText());
						}
						else if(name.equals("runtime_id")){
							info.runtimeId = Long.parseLong(parser.nextText());
						}
						else if(name.equals("position")){
							String x = parser.getAttributeValue(null, "x");
							if(x != null){
								info.notesX = Float.parseFloat(x);
							}
							String y = parser.getAttributeValue(null, "y");
							if(y != null){
								info.notesY = Float.parseFloat(y);
							}
							String width = parser.getAttributeValue(null, "width");
							if(width != null){
								info.notesW = Integer.parseInt(width);
							}
							String height = parser.getAttributeValue(null, "height");
							if(height != null){
								info.notesH = Integer.parseInt(height);
							}
						}
						else if(name.equals("font")){
							String face = parser.getAttributeValue(null, "face");
							if(face != null){
								info.font = face;
							}
							String size = parser.getAttributeValue(null, "size");
							if(size != null){
								// Integer division: "125" becomes 12.
								info.fontSize = Integer.parseInt(size) / 10;
							}
							String bold = parser.getAttributeValue(null, "bold");
							if(bold != null){
								// Only the exact text "1" gives true; anything else gives false.
								info.bold = bold.equals("1");
							}
						}
						else if(name.equals("scrolly")){
							info.scrollY = Integer.parseInt(parser.nextText());
						}
						else if(name.equals("transparent")){
							info.alpha = Integer.parseInt(parser.nextText());
						}
						else if(name.equals("topmost")){
							info.topMost = parser.nextText().equals("1");
						}
						else if(name.equals("visible")){
							info.visible = parser.nextText().equals("1");
						}
						else if(name.equals("locked")){
							info.locked = parser.nextText().equals("1");
						}
						else if(name.equals("linespace")){
							info.lineSpace = Integer.parseInt(parser.nextText());
						}
					}
					eventType = parser.next();
				}
				// The last record has no following note tag to trigger its clamp, so it is done
				// here.
				if(info != null){
					if(info.notesX > 0.95){
						info.notesX = 0.95f;
					}
					if(info.notesY > 0.95){
						info.notesY = 0.95f;
					}
				}
				reader.close();
			}catch(Exception e){
				e.printStackTrace();
				// Any exception, such as a child tag before the first note or a malformed number,
				// clears the list, so the result is all or nothing.
				list.clear();
			}
		}
		return list;
	}
	
	/**
	 * Returns the file's lines joined with no separator, because readLine strips line ends.
	 * Example: "a\nb" gives "ab".
	 */
	public static String readFileToString(String file) throws IOException{
		StringBuffer buffer = new StringBuffer();
		readToBuffer(buffer, file);
		return buffer.toString();
	}
	/**
	 * Write the stream of file to buffer.
	 * 
	 * @param buffer
	 *        Stores the context of file.
	 * @param filePath
	 *        The path of file.
	 * @throws IOException 
	 */
	public static void readToBuffer(StringBuffer buffer, String filePath) throws IOException {
		InputStream is;

		is = new FileInputStream(filePath);
		String line; // 用来保存每行读取的内容

		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		line = reader.readLine(); // 读取第一行

		while (line != null) { // 如果 line 为空说明读完了
			buffer.append(line); // 将读到的内容添加到 buffer 中
			line = reader.readLine(); // 读取下一行
		}
		reader.close();
		is.close();
	}
	
	/**
	 * Replaces everything from the last dot with suffix, which must carry its own dot. Example:
	 * "a.png" with ".jpg" gives "a.jpg", and "x.tar.gz" gives "x.tar.jpg". Names with no dot and
	 * null are returned unchanged.
	 */
	public static String replaceSuffix(String filename, String suffix){
		if(filename != null){
			int index = filename.lastIndexOf('.');
			if(index != -1){
				filename = filename.substring(0, index) + suffix;	
			}
		}
		return filename;
	}
	
	/**
	 * Linear scan that returns the first matching index, or -1 when none matches.
	 */
	public static int arraySearch(int[] array, int value){
		for(int i = 0; i < array.length; i++){
			if(array[i] == value){
				return i;
			}
		}
		return -1;
	}
	
	public static void clone(Object src, Object dst){
		Class<?> srcClass = src.getClass();
		Class<?> dstClass = dst.getClass();
		// Requires the exact same runtime class; a subclass instance is rejected even if it shares
		// the fields.
		if(!srcClass.getName().equals(dstClass.getName())){
			throw new RuntimeException("The type of src is different with dst");
		}
		clone(src, dst, src.getClass());
	}
	
	/**
	 * Shallow copy: each declared field of clazz and its superclasses is assigned by reference. An
	 * exception on any field stops copying the rest and is only printed.
	 */
	public static void clone(Object src, Object dst, Class<?> clazz){
		try{
			Field[] fields = clazz.getDeclaredFields();
			for(int i = 0; i < fields.length; i++){
				Field field = fields[i];
				field.setAccessible(true);
				Object value = field.get(src);
				field.set(dst, value);
			}
			Class<?> superClass = clazz.getSuperclass();
			if(superClass != null){
				clone(src, dst, superClass);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Longer side divided by 640. Example: 3000x2000 gives 4; an image under 640 gives 0.
	 */
	public static int computeSampleSize(int width, int height){
		if(width <= height){
			return height / 640;
		}
		return width / 640;
	}
	
	/**
	 * Writes bmp as JPEG at quality, creating parent folders; true only when the file was written
	 * and closed.
	 */
	public static boolean saveImage(Bitmap bmp, String path, int quality){
		boolean ret = false;
		if(bmp != null){
			int index = path.lastIndexOf('/');
			String dir = null;
			if(index != -1){
				dir = path.substring(0, index);
			}
			File file = new File(dir);
			if(!file.exists()){
				if(!file.mkdirs()){
					return ret;
				}
			}
			FileOutputStream fout;
			try {
				fout = new FileOutputStream(path);
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, fout);
				fout.close();
				ret = true;
			} catch (Exception e) {
				
			}
		}
		return ret;
	}
	
	public static String saveTempImage(Bitmap bmp){
		String dir = getSdcardPath() + "/DesktopNotes/appdata/cache";
		File file = new File(dir);
		if(!file.exists()){
			file.mkdirs();
		}
		
		// Name is a second-resolution timestamp plus a random number from 0 to 9999, so calls in
		// the same second rarely collide.
		String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + String.format("%d", (int)(Math.random() * 10000)) + ".jpg";
		name = dir + "/" +name;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(name);
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();
		} catch (Exception e) {
			// On any write failure the path is dropped and null is returned.
			name = null;
		}
		
		return name;
	}
	
	/**
	 * Two passes: the first reads only bounds, the second decodes with a sample size from the
	 * longer side. Example: 4000 px with dstSize 1024 gives 3, which the decoder rounds down to 2,
	 * so about 2000 px.
	 */
	public static Bitmap decodeFile(String filePath, int dstSize){
		
		Bitmap bmp = null;
		
		if(filePath != null || dstSize != 0){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeFile(filePath, options);
			
			int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			
			if(size > dstSize){
				options.inSampleSize = size / dstSize;
			}
			
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(filePath, options);
			
			// JPEGs, and files whose type was not detected, are turned upright using their EXIF
			// orientation.
			if(options.outMimeType == null || 
					options.outMimeType.equals("image/jpeg")){
				int rotate = Utils.getJpgRotation(filePath);
				if(rotate != 0 && bmp != null){
					Matrix matrix = new Matrix();
					matrix.setRotate(rotate);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Maps the EXIF 90, 180 and 270 rotate tags to degrees; any other orientation, a missing tag,
	 * or a read error gives 0.
	 */
	public static int getJpgRotation(String filePath){
		int rotate = 0;
		if(filePath != null){
			try {
				ExifInterface exifInterface = new ExifInterface(filePath);
				String result = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
				if(result != null && result.length() > 0){
					int o = Integer.parseInt(result);
					switch(o){
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					}
				}
			} catch (Exception e) {
				
			}
		}
		return rotate;
	}

	/**
	 * ratio is normalized to at most 1, so it is short side over long side. If the image is more
	 * elongated than that, the shorter side sets the sample size so a later crop keeps detail.
	 * This falls back to the longer side when the 4-byte-per-pixel result would exceed usemem
	 * times max heap.
	 */
	public static Bitmap decodeFileWithRatio(
			String filePath,
			double ratio,
			int dstSize,
			float usemem){
		if(ratio > 1){
			ratio = 1 / ratio;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(filePath, options);
		
		int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
		
		double ratio0 = (double) options.outWidth / options.outHeight;
		
		if(ratio > (ratio0 > 1 ? 1 / ratio0 : ratio0)){
			size = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;
			int sample = size / dstSize;
			sample = sample != 0 ? sample : 1;
			int w = options.outWidth / sample;
			int h = options.outHeight / sample;
			// Example: 4000x1000 with ratio 0.75 and dstSize 1000 gives sample 1 and 16,000,000
			// bytes; under 0.1 of a 256 MiB heap (26.8 MB) that fits, so no sampling.
			int width = w * h * 4;
			if(width > Runtime.getRuntime().maxMemory() * usemem){
				size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			}
		}
		
		if(size > dstSize){
			options.inSampleSize = size / dstSize;
		}
		
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * Same sampling rule as decodeFileWithRatio, but it decodes as RGB_565 (2 bytes per pixel) and
	 * rotates the result by degrees.
	 */
	public static Bitmap decodeFileWithRatioRo(
			String filePath,
			double ratio,
			int dstSize,
			int degrees,
			float usemem){
		if(ratio > 1){
			ratio = 1 / ratio;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(filePath, options);
		
		int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
		
		double ratio0 = (double) options.outWidth / options.outHeight;
		
		if(ratio > (ratio0 > 1 ? 1 / ratio0 : ratio0)){
			size = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;
			int sample = size / dstSize;
			sample = sample != 0 ? sample : 1;
			int w = options.outWidth / sample;
			int h = options.outHeight / sample;
			int width = w * h * 4;
			if(width > Runtime.getRuntime().maxMemory() * usemem){
				size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			}
		}
		
		if(size > dstSize){
			options.inSampleSize = size / dstSize;
		}
		
		options.inJustDecodeBounds = false;
		// RGB_565 applies only to this real decode; the bounds pass above ignores the config.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp0 = BitmapFactory.decodeFile(filePath, options);
		if(bmp0 == null){
			return null;
		}
		
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		
		// The rotated result is a new bitmap; bmp0 is not reused or recycled here.
		Bitmap bmp1 = Bitmap.createBitmap(bmp0, 0, 0, bmp0.getWidth(), bmp0.getHeight(), matrix, false);
		
		return bmp1;
	}
	
	/**
	 * Uses the caller's options as given; with inJustDecodeBounds left true the bitmap is null and
	 * no rotation is applied.
	 */
	public static Bitmap decodeFile(String filePath, BitmapFactory.Options options){
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if(options.outMimeType == null || options.outMimeType.equals("image/jpeg")){
			int rotate = Utils.getJpgRotation(filePath);
			if(rotate != 0 && bitmap != null){
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
		}
		return bitmap;
	}
	
	public static Bitmap decodeFile(String filePath, BitmapFactory.Options options, boolean isRotate){
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if(isRotate && (options.outMimeType == null || options.outMimeType.equals("image/jpeg"))){
			int rotate = Utils.getJpgRotation(filePath);
			if(rotate != 0){
				if(bitmap != null){
					Matrix matrix = new Matrix();
					matrix.setRotate(rotate);
					Bitmap oldBmp = bitmap;
					bitmap = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(), oldBmp.getHeight(), matrix, false);
					// The unrotated bitmap is recycled, so callers must use only the returned
					// bitmap.
					oldBmp.recycle();
				}
				// For 90 or 270 degrees the out sizes are swapped, even in a bounds-only pass, so
				// options describe the upright image.
				if((rotate % 180) != 0){
					int swap = options.outWidth;
					options.outWidth = options.outHeight;
					options.outHeight = swap;
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Same bounds-then-sample decode as decodeFile, from memory and without EXIF rotation.
	 */
	public static Bitmap decodeBytes(byte[] bytes, int dstSize){
		
		Bitmap bmp = null;
		
		if(bytes != null || dstSize != 0){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			
			int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			
			if(size > dstSize){
				options.inSampleSize = size / dstSize;
			}
			
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		return bmp;
	}
	
	/**
	 * Byte-array form of decodeFileWithRatio, with the same sampling and memory fallback.
	 */
	public static Bitmap decodeByteArrayWithRatio
	(byte[] bytes,
	double ratio,
	int dstSize,
	float usemem){
	
	if(ratio > 1){
		ratio = 1 / ratio;
	}
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	
	int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
	
	double ratio0 = (double) options.outWidth / options.outHeight;
	
	if(ratio > (ratio0 > 1 ? 1 / ratio0 : ratio0)){
		size = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;
		int sample = size / dstSize;
		sample = sample != 0 ? sample : 1;
		int w = options.outWidth / sample;
		int h = options.outHeight / sample;
		int width = w * h * 4;
		if(width > Runtime.getRuntime().maxMemory() * usemem){
			size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
		}
	}
	
	if(size > dstSize){
		options.inSampleSize = size / dstSize;
	}
	
	options.inJustDecodeBounds = false;
	
	return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
}
	
	/**
	 * An id of -1 means no drawable for that state. StateListDrawable uses the first state set
	 * that matches, so pressed must precede enabled and the empty set comes last as the fallback.
	 */
	public static StateListDrawable newSelector(Context context, int idNormal, int idPressed){
		StateListDrawable bg = new StateListDrawable();
		Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null :context.getResources().getDrawable(idPressed);
		bg.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		bg.addState(new int[] {android.R.attr.state_enabled}, normal);
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	/**
	 * Order decides the match: pressed, then enabled with focus, then plain enabled; the
	 * focused-only and window-focused sets are reached only by disabled views.
	 */
	public static StateListDrawable newSelector(Context context, int idNormal, int idPressed, int idFocused, int idWindowFocused){
		StateListDrawable bg = new StateListDrawable();
		Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null :context.getResources().getDrawable(idPressed);
		Drawable focused = idFocused == -1 ? null :context.getResources().getDrawable(idFocused);
		Drawable windowFocused = idWindowFocused == -1 ? null :context.getResources().getDrawable(idWindowFocused);
		bg.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		bg.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
		bg.addState(new int[] {android.R.attr.state_enabled}, normal);
		bg.addState(new int[] {android.R.attr.state_focused}, focused);
		bg.addState(new int[] {android.R.attr.state_window_focused}, windowFocused);
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	public static StateListDrawable newSelector(Context context, Drawable normal, Drawable pressed){
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		bg.addState(new int[] {android.R.attr.state_enabled}, normal);
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	/**
	 * Null drawables are not added, so a view in that state falls through to the next matching
	 * entry.
	 */
	public static StateListDrawable newSelector(Context context, 
            Drawable normal,
            Drawable pressed,
            Drawable focused, 
            Drawable windowFocused){
		StateListDrawable bg = new StateListDrawable();
		if(pressed != null){
			bg.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		}
		if(focused != null){
			bg.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
		}
		if(normal != null){
			bg.addState(new int[] {android.R.attr.state_enabled}, normal);
		}
		if(focused != null){
			bg.addState(new int[] {android.R.attr.state_focused}, focused);
		}
		if(windowFocused != null){
			bg.addState(new int[] {android.R.attr.state_window_focused}, windowFocused);
		}
		if(normal != null){
			bg.addState(new int[] {}, normal);
		}
		return bg;
	}
	
	public static StateListDrawable newSelector(Drawable normal, Drawable pressed){
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		bg.addState(new int[] {android.R.attr.state_enabled}, normal);
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	/**
	 * colors is parallel to states, and the first matching state set picks the color; the order is
	 * the same as in the four-drawable newSelector.
	 */
	public static ColorStateList createColorStateList(int clrNormal, int clrPressed, int clrFocused, int windowFocused){
		int[] colors = new int[]{clrPressed, clrFocused, clrNormal, clrFocused, windowFocused, clrNormal};
		int[][] states = new int [][]{{android.R.attr.state_pressed,android.R.attr.state_enabled},
                						{android.R.attr.state_enabled, android.R.attr.state_focused},
                						{android.R.attr.state_enabled},
                						{android.R.attr.state_focused},
                						{android.R.attr.state_window_focused},
                						{}};
		ColorStateList list  =  new ColorStateList(states,colors);
		return list;
	}
	
	public static ColorStateList createColorStateList(int clrNormal, int clrPressed){
		// The normal color fills the focused and window-focused positions so that the indices stay
		// aligned with states.
		int[] colors = new int[]{clrPressed, clrNormal, clrNormal, clrNormal, clrNormal, clrNormal};
		int[][] states = new int [][]{{android.R.attr.state_pressed,android.R.attr.state_enabled},
                						{android.R.attr.state_enabled, android.R.attr.state_focused},
                						{android.R.attr.state_enabled},
                						{android.R.attr.state_focused},
                						{android.R.attr.state_window_focused},
                						{}};
		ColorStateList list  =  new ColorStateList(states,colors);
		return list;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order, or
	 * null when there is none or the lookup fails.
	 */
	public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils
                            .isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("dev", "获取本地IP地址失败");
        }
        return null;
    }
	
	/**
	 * Matches serviceName against each running service's short class name, which starts with a dot
	 * when the class is inside the app's package. Example: a service com.a.b.Foo in package
	 * com.a.b must be passed as ".Foo". At most 1000 services are checked.
	 */
	public static boolean checkService(Context context, String serviceName) {  
        boolean isWork = false;  
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);  //1000 表示最多返回的服务数
          
        for (int i = 0; i < services.size(); i++) {   
            String name = services.get(i).service.getShortClassName();  
            if (serviceName.equals(name)) {  
                isWork = true;  
                break;  
            }
        }
        return isWork;  
    }
	
}
