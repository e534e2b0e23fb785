package com.lorveno.common.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries a service result back to the thread of the Handler it was made with and hands it to
 * the Receiver set on it.
 */
public class FPSWebAPIResultReceiver extends ResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver = null;

	public FPSWebAPIResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
