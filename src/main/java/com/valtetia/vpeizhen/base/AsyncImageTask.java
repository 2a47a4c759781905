package com.valtetia.vpeizhen.base;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/** Downloads a picture off the UI thread and hands it back on the UI thread. */
public class AsyncImageTask {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, int imageViewTag, String path);
	}

	/** The callback gets null when the download fails. */
	public void loadImage(final int tag, final String url, final String path,
			final ImageCallback callback) {
		new Thread() {
			public void run() {
				Drawable d = null;
				try {
					InputStream in = new URL(url).openStream();
					d = Drawable.createFromStream(in, path);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable result = d;
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(result, tag, path);
					}
				});
			}
		}.start();
	}
}
