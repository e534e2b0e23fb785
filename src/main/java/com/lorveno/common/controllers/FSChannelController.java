/*
 * Keeps the latest channel list from the web service and passes it to one delegate. The
 * constructor requests channels at once and registers a receiver with FSAuthController, so each
 * broadcast that receiver gets starts another fetch. Results return through dataReceived, which
 * stores the list and notifies the delegate.
 */
package com.lorveno.common.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ChannelArray;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSChannelController implements FSWebAPIServiceHelper.WebServiceHelperCallback
{
	/**
	 * Stays null until setInstance is called; getInstance never creates a controller.
	 */
	public static FSChannelController mInstance = null;
	
	public static FSChannelController getInstance() {
	    return mInstance;
	}
	
    public static void setInstance(FSChannelController controller) {
	    mInstance = controller;
	}
	
	public interface FSChannelControllerDelegate {
		public void FSChannelController_channelsUpdated(ArrayList<FSObject_Channel> channels);
	}
	
	private ArrayList<FSObject_Channel> mChannels;
	
	private FSChannelControllerDelegate mDelegate;

	public void setDelegate(FSChannelControllerDelegate delegate)
	{
		mDelegate = delegate;
	}

	public FSChannelController() {
		FSAuthController.getInstance().addListener(new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				fetchChannels();
			}
			
		});
		
		fetchChannels();
	}
	public void fetchChannels() {
		FSWebAPIServiceHelper.getInstance().getChannels(this, true, true);
	}
	
	/**
	 * Null until the first successful response has been received.
	 */
	public ArrayList<FSObject_Channel> getChannels() {
		return mChannels;
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Non-success results are ignored, so the previous list stays in place and the delegate is
		// not called.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS)
		{
			FSResponse_ChannelArray channels = (FSResponse_ChannelArray)response;
			
			mChannels = channels.getChannels();
			if (mDelegate != null) {
				mDelegate.FSChannelController_channelsUpdated(mChannels);
			}
		}
	}
}
