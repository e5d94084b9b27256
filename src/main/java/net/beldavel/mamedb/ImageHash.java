/*
 * Keeps a process-wide cache of bitmaps by key in static maps, each with the time it was stored.
 * The constructor replaces both maps and loads the fallback icon. An instance must therefore exist
 * before putImage, containsImage or getImageTimeStamp is called, and creating another one empties
 * the cache.
 */
package net.beldavel.mamedb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ImageHash {
	
	static HashMap<String, Bitmap> images;
	static HashMap<String, Date> images_timestamps;
	static Bitmap notfound;
	
	public ImageHash(Context context){
		ImageHash.images = new HashMap<String, Bitmap>(20);
		ImageHash.images_timestamps = new HashMap<String, Date>(20);
		ImageHash.notfound = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_warning);
	}
	
	/**
	 * A miss returns the fallback icon whatever forceDownload is. Before any instance exists, it
	 * returns null, because the fallback is still unset.
	 */
	public static Bitmap getImage(String key, boolean forceDownload) {
		System.out.println("getting image "+key+" in hash");
		
		if (images != null && images.containsKey(key)){
			System.out.println(key+" in hash");
			return(images.get(key));
		}
		else {
			System.out.println(key+" NOT in hash");
			if (forceDownload){
				System.out.println("must dwnl pic!");
				return(notfound);
			}
			else{
				return (notfound);
			}
		}
	}
	
	/**
	 * Formats the stored time as day, month, two-digit year and time of day. An unknown key gives
	 * an empty string.
	 */
	public static String getImageTimeStamp(String key) {
		System.out.println("getting timestamp "+key+" in hash");
		
		if (images_timestamps.containsKey(key)){
			System.out.println(key+" in hash");
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy, HH:mm:ss", Locale.getDefault());
			return (df.format(images_timestamps.get(key)));
		}
		
		return ("");
	}

	/**
	 * An existing key is overwritten and its time is reset to now.
	 */
	public static void putImage(String key, Bitmap image){
		System.out.println("put image "+key+" in hash");
		images.put(key, image);
		images_timestamps.put(key, new Date(System.currentTimeMillis()));
	}
	
	public static boolean containsImage(String key) {
		return (images.containsKey(key));
	}
}
