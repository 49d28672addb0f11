// Stands in for astickyheader's loader ImageLoader: downloads an image over HTTP on a background thread, keeps it in a FileCache and shows it in the ImageView.
package dev.dworks.libs.astickyheader.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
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

public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private static final ExecutorService executorService = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});

	private FileCache fileCache;
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public ImageLoader(Context context, BaseAdapter adapter) {
		this(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url);
		executorService.submit(new PhotosLoader(url, imageView));
	}

	public File getFile(String url) {
		File f = fileCache.getFile(url);
		if (!f.exists()) {
			download(url, f);
		}
		return f;
	}

	public Uri getUri(String url) {
		return Uri.fromFile(getFile(url));
	}

	protected Bitmap prepare(Bitmap bitmap) {
		return bitmap;
	}

	private void download(String url, File f) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + url + " answered " + conn.getResponseCode());
				return;
			}
			File tmp = File.createTempFile("img", ".tmp", f.getParentFile());
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
			}
			os.close();
			is.close();
			if (!tmp.renameTo(f)) {
				tmp.delete();
			}
		} catch (IOException e) {
			Log.e(TAG, "download " + url + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}

	private class PhotosLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		PhotosLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}
			File f = getFile(url);
			Bitmap decoded = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
			if (decoded == null) {
				return;
			}
			final Bitmap bitmap = prepare(decoded);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
