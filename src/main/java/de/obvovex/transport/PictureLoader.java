/*
 * Sets up the shared Universal Image Loader once and builds the two display option sets used for
 * images. init does nothing if the loader is already set up. It chooses a disk cache when external
 * storage is mounted and a memory cache otherwise; entries expire after 30 days either way. It
 * also registers a custom downloader. Both option sets pass an Authorization header to the
 * downloader through extraForDownloader. clearCache empties both caches.
 */
package de.obvovex.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles loading the image over the web using the Universal Image Loader library
 */
public class PictureLoader {
	/**
	 * Both fields stay null until init has run for the first time.
	 */
	public static DisplayImageOptions DISPLAY_IMAGE_OPTIONS;
	public static DisplayImageOptions DISPLAY_LIST_IMAGES_OPTIONS;

	public static void init(Context context) {
		
		if (!ImageLoader.getInstance().isInited()) {

			// One eighth of the maximum heap; for example, a 64 MB heap gives an 8 MB memory
			// cache.
			final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
			boolean bSDMounted = isSDMounted();
			
			MemoryCache memoryCache;
		    // LruMemoryCache is used on API 9 and above; older devices get LRULimitedMemoryCache.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		        memoryCache = new LruMemoryCache(cacheSize);
		    } else {
		        memoryCache = new LRULimitedMemoryCache(cacheSize);
		    }
			
			
			File cacheDir = StorageUtils.getCacheDirectory(context);
			
			// Both expiring caches are built, but only one is passed to the builder, depending on
			// the storage state.
			MemoryCache memCache = new LimitedAgeMemoryCache(memoryCache, 2592000); // 30 days = 2592000 secs
			DiskCache discCache = new LimitedAgeDiskCache(cacheDir, 2592000); // 30 days = 2592000 secs
			
			// LIFO loads the most recently requested images first; the loader threads run one step
			// below normal priority.
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO);
			
			// The storage state is checked only once, here at init, and is not looked at again.
			if (bSDMounted) {
				builder.discCache(discCache);
			} else {
				builder.memoryCache(memCache);
			}
			ImageLoaderConfiguration config = builder.imageDownloader(new CustomImageDownaloder(context)).build();
					

			ImageLoader.getInstance().init(config);
			

		    // HTTP Basic header value. The credentials are Base64-encoded with NO_WRAP so the
		    // header holds no line break.
		    String authorizationString = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
			
			// One map is shared by both option sets.
			Map<String,String> headers = Collections.synchronizedMap(new HashMap<String, String>());
			headers.put("Authorization", authorizationString);
			
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			
			optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
			optionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			// Follows the same storage choice as the configuration, so images are cached in the
			// cache that exists.
			if (bSDMounted) {
				optionsBuilder.cacheOnDisc(true);
			} else {
				optionsBuilder.cacheInMemory(true);
			}
			DISPLAY_IMAGE_OPTIONS = optionsBuilder.extraForDownloader(headers).build();
			

			// A fresh builder with the same settings gives the list images their own options
			// object.
			optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
			optionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			
			if (bSDMounted) {
				optionsBuilder.cacheOnDisc(true);
			} else {
				optionsBuilder.cacheInMemory(true);
			}			
			DISPLAY_LIST_IMAGES_OPTIONS = optionsBuilder.extraForDownloader(headers).build();
			
		}
	}
	
	private static boolean isSDMounted() {
		// Only the fully mounted state counts; read-only or missing storage gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static void clearCache() {
		// If the loader is not set up, the library throws IllegalStateException, which is
		// swallowed. That makes clearCache before init a no-op, and a throw from the disk clear
		// skips the memory clear.
		try {
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
		} catch(IllegalStateException e) {
			
		}

	}

	public static ImageLoader getLoader() {
		return ImageLoader.getInstance();
	}
}
