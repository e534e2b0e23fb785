package com.lorveno.common.web;

/**
 * A key to bytes store. Holds the two app-wide caches: web answers and pictures.
 */
public abstract class FSCache {

	private static FSCache mWebCacheInstance = null;
	private static FSCache mPictureCacheInstance = null;

	public static FSCache getWebCacheInstance() {
		return mWebCacheInstance;
	}

	public static void setWebCacheInstance(FSCache cache) {
		mWebCacheInstance = cache;
	}

	public static FSCache getPictureCacheInstance() {
		return mPictureCacheInstance;
	}

	public static void setPictureCacheInstance(FSCache cache) {
		mPictureCacheInstance = cache;
	}

	/** The stored bytes, or null when absent or no longer valid. */
	public abstract byte[] get(String key);

	public abstract void put(String key, byte[] data);

	public abstract void remove(String key);

	/** Drops every entry. */
	public abstract void flush();
}
