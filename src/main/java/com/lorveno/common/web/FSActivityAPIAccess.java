package com.lorveno.common.web;

import android.content.Context;

import com.lorveno.common.controllers.FSAuthController;

import java.util.Date;

/**
 * The API service for the recent activities; it also keeps the date of the last fetch.
 */
public class FSActivityAPIAccess extends FSWebAPIAccess {

	private static final String LAST_FETCH_DATE = "activity_last_fetch_date";

	/** The date of the last fetch; the epoch when there was none yet. */
	public static Date getLastFetchDate(Context context) {
		return new Date(context.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE)
				.getLong(LAST_FETCH_DATE, 0));
	}

	/** Records now as the date of the last fetch. */
	public static void setLastFetchDate(Context context) {
		context.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(LAST_FETCH_DATE, new Date().getTime()).commit();
	}
}
