package pl.cyralia.ms.helpers.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.rytwiany.R;

/**
 * Lazy image loading for ImageViews: a memory cache, a file cache keyed by the url and a small
 * pool of background threads. The file cache folder is shared by every loader, so an image
 * fetched with fetchAndCache (the splash prefetches the crest and the dashboard image) is found
 * later by any other loader. The "internal" loader keeps its files in a separate folder of the
 * app's own cache dir.
 */
public class ImageLoader {

	private static final String CACHE_FOLDER = "LazyList";
	private static final String INTERNAL_CACHE_FOLDER = "LazyListInternal";
	/**
	 * At most five images load at once; the rest wait in the pool's queue.
	 */
	private static final int THREADS = 5;

	final int stub_id = R.drawable.stub;

	private File cacheDir;
	private LruCache<String, Bitmap> memoryCache;
	// the url each view waits for; a view reused for another url drops the older answer
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this(context, false);
	}

	public ImageLoader(Context context, boolean internal) {
		if (internal) {
			cacheDir = new File(context.getCacheDir(), INTERNAL_CACHE_FOLDER);
		} else {
			// rootDir when the application set it, else the app's cache dir.
			File root = GminyApplication.rootDir != null ? GminyApplication.rootDir : context.getCacheDir();
			cacheDir = new File(root, CACHE_FOLDER);
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// An eighth of the heap, counted in bytes, e.g. a 64 MB heap gives an 8 MB cache.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times rows.
				return value.getRowBytes() * value.getHeight();
			}
		};
		executorService = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				// Daemon threads do not keep the process alive.
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, false);
	}

	/**
	 * Shows the image at once when it is in memory; otherwise shows the placeholder and loads it
	 * in the background. fullSize decodes the image without sampling it down.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean fullSize) {
		// Recorded before anything else, so a load still running for this view's older url sees it
		// was reused.
		imageViews.put(imageView, url);
		Bitmap bitmap = null;
		if (url != null) {
			// Full size and sampled images have separate keys, so a thumbnail never stands in for
			// a full-size one.
			bitmap = memoryCache.get(memoryKey(url, fullSize));
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// With a null url only the placeholder is shown and nothing loads.
			imageView.setImageResource(stub_id);
			if (url != null) {
				executorService.submit(new PhotosLoader(new PhotoToLoad(url, imageView, fullSize)));
			}
		}
	}

	/**
	 * Downloads the image into the file cache unless it is there already; blocking, so it is
	 * called from background threads.
	 */
	public void fetchAndCache(String url) {
		cachedFile(url);
	}

	/**
	 * Blocking: the image from the file cache or the network, sampled down; null on failure.
	 */
	public Bitmap getBitmap(String url) {
		return getBitmap(url, false);
	}

	private Bitmap getBitmap(String url, boolean fullSize) {
		return decodeFile(cachedFile(url), fullSize);
	}

	private String memoryKey(String url, boolean fullSize) {
		return fullSize ? url + "#full" : url;
	}

	private File cachedFile(String url) {
		if (url == null) {
			return null;
		}
		// Named by the url's hashCode, so the same url maps to the same file in every loader.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		// An empty file counts as missing and is fetched again.
		if (f.exists() && f.length() > 0) {
			return f;
		}
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// Made again in case the folder was removed after the constructor ran.
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// written aside first, so no other loader decodes a half-written file
			tmp = File.createTempFile("img", ".part", cacheDir);
			OutputStream os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			is.close();
			tmp.renameTo(f);
			// When the rename fails, f is absent and the result is null.
			return f.exists() ? f : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Removes the part file when the rename did not take it or the download failed.
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes the file, halving its size while both sides stay at least
	 * GminyApplication.LAZYLIST_REQUIRED_SIZE, unless fullSize is set.
	 */
	private Bitmap decodeFile(File f, boolean fullSize) {
		if (f == null) {
			return null;
		}
		try {
			if (fullSize) {
				return decodeStream(f, null);
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// Reads only the size; no pixels are decoded.
			decodeStream(f, o);

			int width = o.outWidth, height = o.outHeight;
			int scale = 1;
			// If the required size were 100, a 1000×600 image halves to 500×300 and 250×150, then
			// stops, since 75 is below 100: scale 4.
			while (width / 2 >= GminyApplication.LAZYLIST_REQUIRED_SIZE
					&& height / 2 >= GminyApplication.LAZYLIST_REQUIRED_SIZE) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The scale is always a power of two.
			o2.inSampleSize = scale;
			return decodeStream(f, o2);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decodeStream(File f, BitmapFactory.Options o) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(is, null, o);
		} finally {
			// Closed even when decoding throws.
			is.close();
		}
	}

	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public boolean fullSize;

		public PhotoToLoad(String u, ImageView i, boolean f) {
			url = u;
			imageView = i;
			fullSize = f;
		}
	}

	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = imageViews.get(photoToLoad.imageView);
		// A view with no url recorded counts as reused.
		return tag == null || !tag.equals(photoToLoad.url);
	}

	private class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			try {
				// Checked before downloading, so a view already showing another url costs no
				// download.
				if (imageViewReused(photoToLoad)) {
					return;
				}
				Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.fullSize);
				if (bmp == null) {
					// the placeholder stays
					return;
				}
				// Cached even when the view was reused, so the next request finds it in memory.
				memoryCache.put(memoryKey(photoToLoad.url, photoToLoad.fullSize), bmp);
				// Checked again, since the download may have taken long.
				if (imageViewReused(photoToLoad)) {
					return;
				}
				// Views are only touched on the main thread.
				handler.post(new BitmapDisplayer(bmp, photoToLoad));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// sets the bitmap on the UI thread
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
		}

		@Override
		public void run() {
			// Checked a third time, since the view can be reused between the post and this run.
			if (imageViewReused(photoToLoad)) {
				return;
			}
			photoToLoad.imageView.setImageBitmap(bitmap);
		}
	}
}
