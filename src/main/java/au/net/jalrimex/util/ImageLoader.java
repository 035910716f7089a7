package au.net.jalrimex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the UI thread. Images are kept in memory and in the
 * app's cache folder, so a URL is downloaded once. A view gets the image only while its tag still
 * holds the image's URL, as list rows are reused for other items.
 */
public class ImageLoader {

	private static final Logger log = LoggerFactory.getLogger(ImageLoader.class);

	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Shows the image at url in view: at once when it is in memory, else the placeholder until
	 * it is loaded.
	 */
	public void displayImage(final String url, final ImageView view) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageResource(R.drawable.placeholder);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded != null) {
					handler.post(new Runnable() {
						public void run() {
							if (url.equals(view.getTag())) {
								view.setImageBitmap(loaded);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Empties the memory and file caches.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private Bitmap load(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = null;
		if (file.isFile()) {
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (bitmap == null) {
			bitmap = new Connection().DownloadImage(url);
			if (bitmap != null) {
				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}
}
