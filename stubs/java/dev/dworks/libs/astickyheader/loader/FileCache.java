// Stands in for astickyheader's loader FileCache: image files kept on disk by URL; the directory is resolved on first use, so it can be built before the context is ready.
package dev.dworks.libs.astickyheader.loader;

import android.content.Context;

import java.io.File;

public class FileCache {

	private Context context;
	private File cacheDir;

	public FileCache(Context context) {
		this.context = context;
	}

	private File getCacheDir() {
		if (cacheDir == null) {
			File base = context.getExternalCacheDir();
			if (base == null) {
				base = context.getCacheDir();
			}
			cacheDir = new File(base, "images");
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public File getFile(String url) {
		String filename = String.valueOf(url.hashCode());
		return new File(getCacheDir(), filename);
	}
}
