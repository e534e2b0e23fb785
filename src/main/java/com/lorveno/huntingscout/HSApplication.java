package com.lorveno.huntingscout;

import android.app.Application;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSChannelController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.web.FSCache;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSTempCache;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Android calls onCreate once per process, before any activity, service or receiver starts, so the
 * singletons installed here exist for every one of them.
 */
public class HSApplication extends Application {

	//set for 10 minutes
	private static final long FS_WEB_CACHE_TIMEOUT = 600000;
	//set for 24 hours
	private static final long FS_IMAGE_CACHE_TIMEOUT = 86400000;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		//start the webserviceHelper first
		FSWebAPIServiceHelper.setInstance(new FSWebAPIServiceHelper(getApplicationContext()));
		
		//set the webcache and flush it out if none is set yet
		if(FSCache.getWebCacheInstance() == null){
			FSCache.setWebCacheInstance(new FSTempCache(getApplicationContext(),FS_WEB_CACHE_TIMEOUT,"fsWebCacheFile.db"));
			// This uses the helper installed above, so that line must stay first.
			FSWebAPIServiceHelper.getInstance().flushCache(getApplicationContext());
		}
		
		//set the image cache and flush it out if none is set yet
		if(FSCache.getPictureCacheInstance() == null){
			FSCache.setPictureCacheInstance(new FSTempCache(getApplicationContext(),FS_IMAGE_CACHE_TIMEOUT,"fsPictureCacheFile.db"));
			FSPictureAPIHelper.getInstance().flushCache(getApplicationContext());
		}
				
		//start up the auth controller, message controller, cred helper, object manager and channel controller
		FSAuthController.setInstance(new FSAuthController(getApplicationContext()));
		FSMessageController.setInstance(new FSMessageController(getApplicationContext()));
		FSCredHelper.setInstance(new FSCredHelper(getApplicationContext()));
		FSObjectManager.setInstance(new FSObjectManager(getApplicationContext()));
		FSChannelController.setInstance(new FSChannelController());
		
		//start the billing api
		GoogleBillingApiV3.setInstance(new GoogleBillingApiV3(getApplicationContext()));

	
		
	}
	
	
}
