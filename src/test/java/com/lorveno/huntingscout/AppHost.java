package com.lorveno.huntingscout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.lorveno.common.web.FSWebAPIServiceHelper;
import com.lorveno.standin.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.security.Security;

/**
 * Does the host's part under Robolectric, which records startService but runs nothing: runs the
 * services the app started (FSWebAPIAccess, FSActivityAPIAccess) on the main thread, where a
 * device delivers their results, and idles the main looper until nothing is left to run.
 */
public class AppHost {

	/**
	 * Points the app at a server on this machine (the stand-in of stubs/server). Requests the app
	 * queued before, such as HSApplication's start, are sent there too, as a host's network would.
	 */
	public static void useServer(String baseUrl) {
		FSWebAPIServiceHelper.getInstance().setBaseURL(baseUrl);
	}

	/** Gives the app a new device keystore (the stand-in of stubs/android), as a device's platform does. */
	public static void useKeyStore() {
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		String base = FSWebAPIServiceHelper.getInstance().getBaseURL();
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String url = intent.getStringExtra("http_url");
			if (url != null && url.startsWith(FSWebAPIServiceHelper.FS_PRODUCTION_SERVER_ADDRESS)) {
				intent.putExtra("http_url", base + url.substring(FSWebAPIServiceHelper.FS_PRODUCTION_SERVER_ADDRESS.length()));
			}
			Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			ServiceController<? extends IntentService> controller = Robolectric.buildService(cls, intent).create();
			handle.invoke(controller.get(), intent);
			controller.destroy();
		}
		throw new AssertionError("the app keeps starting services");
	}

	/** Idles the main looper while background work (picture fetches) finishes. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			runServices();
			Thread.sleep(20);
		}
		runServices();
	}
}
