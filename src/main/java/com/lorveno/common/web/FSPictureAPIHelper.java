package com.lorveno.common.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches pictures on background threads through the picture cache and answers each listener's
 * imageReceived on the main thread. The request ID is the picture's URL.
 */
public class FSPictureAPIHelper {

	public interface PictureServiceHelperCallback {
		void imageReceived(String requestId, int resultCode, Bitmap bmp);
	}

	private static FSPictureAPIHelper mInstance = null;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	// Daemon threads, so a pending fetch never keeps the process alive.
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "FSPictureAPIHelper");
			thread.setDaemon(true);
			return thread;
		}
	});

	// Listeners per request ID, and the IDs being fetched; main thread only.
	private final HashMap<String, ArrayList<PictureServiceHelperCallback>> mListeners = new HashMap<String, ArrayList<PictureServiceHelperCallback>>();
	private final ArrayList<String> mFetching = new ArrayList<String>();

	/** Made on first use: nothing installs an instance. */
	public static FSPictureAPIHelper getInstance() {
		if (mInstance == null) {
			mInstance = new FSPictureAPIHelper();
		}
		return mInstance;
	}

	public void flushCache(Context context) {
		FSCache.getPictureCacheInstance().flush();
	}

	/** The cached picture, or null. */
	public Bitmap getImageFromCache(String url) {
		byte[] data = FSCache.getPictureCacheInstance().get(url);
		return (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	/**
	 * Starts fetching the picture and returns the request ID; the answer always comes later, on
	 * the main thread. Failures come with a non-zero code and a null bitmap.
	 */
	public String getImage(Context context, PictureServiceHelperCallback requester, final String url,
			final boolean shouldCache, final boolean displayError) {
		if (url == null) {
			return null;
		}
		ArrayList<PictureServiceHelperCallback> listeners = mListeners.get(url);
		if (listeners == null) {
			listeners = new ArrayList<PictureServiceHelperCallback>();
			mListeners.put(url, listeners);
		}
		if (!listeners.contains(requester)) {
			listeners.add(requester);
		}
		if (!mFetching.contains(url)) {
			mFetching.add(url);
			mExecutor.execute(new Runnable() {
				public void run() {
					fetch(url, shouldCache, displayError);
				}
			});
		}
		return url;
	}

	public void removeListener(PictureServiceHelperCallback requester, String requestId) {
		ArrayList<PictureServiceHelperCallback> listeners = (requestId != null) ? mListeners.get(requestId) : null;
		if (listeners != null) {
			listeners.remove(requester);
			if (listeners.isEmpty()) {
				mListeners.remove(requestId);
			}
		}
	}

	// Background thread.
	private void fetch(final String url, boolean shouldCache, boolean displayError) {
		int resultCode = FPSWebAPIIntentService.HTTP_SUCCESS;
		Bitmap bmp = null;
		byte[] data = shouldCache ? FSCache.getPictureCacheInstance().get(url) : null;
		try {
			if (data == null) {
				data = download(url);
				if (data == null) {
					resultCode = FPSWebAPIIntentService.HTTP_ERROR;
				} else {
					FSCache.getPictureCacheInstance().put(url, data);
				}
			}
			if (data != null) {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp == null) {
					resultCode = FPSWebAPIIntentService.HTTP_API_ERROR;
				}
			}
		} catch (IOException e) {
			resultCode = FPSWebAPIIntentService.HTTP_SERVER_UNREACHABLE;
		}
		if (resultCode != FPSWebAPIIntentService.HTTP_SUCCESS && displayError) {
			Log.w("FSPictureAPIHelper", "Picture not loaded (" + resultCode + "): " + url);
		}
		final int code = resultCode;
		final Bitmap result = bmp;
		mMainHandler.post(new Runnable() {
			public void run() {
				mFetching.remove(url);
				ArrayList<PictureServiceHelperCallback> listeners = mListeners.remove(url);
				if (listeners != null) {
					for (PictureServiceHelperCallback listener : listeners) {
						listener.imageReceived(url, code, result);
					}
				}
			}
		});
	}

	/** The bytes of a 200 answer, null for any other status. */
	private byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(20000);
		try {
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[10240];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
