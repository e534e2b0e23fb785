package com.lorveno.common.web;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.lorveno.common.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 *
 * FPSWebApiIntentService performs the HTTP API calls in the background.
 * In order to build a compatible HttpURLConnection,
 * it must be extended into a concrete subclass.
 */

public class FPSWebAPIIntentService extends IntentService {

    /**
     * Connection Errors
     */
    // Codes
    public static final int HTTP_SUCCESS = 0;
    /**
     * Sent as the ResultReceiver result code; HTTP_SUCCESS (0) is the only success value.
     */
    public static final int HTTP_ERROR = 1;
    public static final int HTTP_API_ERROR = 2;
    public static final int HTTP_NO_NETWORK = 3;
    public static final int HTTP_SERVER_UNREACHABLE = 4;
    public static final int HTTP_AUTH_ERROR = 5;

    /**
     * Actions
     */
    public static final String ACTION_API_CALL = "action_api_call";
    public static final String ACTION_FLUSH_CACHE = "action_flush_cache";


    protected static final String SERVICE_NAME = "WebAPIIntentService";

    /**
     * Extra keys. The request extras travel back to the receiver together with the response, error
     * message and cache flag.
     */
    protected static final String HTTP_RECEIVER = "http_receiver";
    protected static final String HTTP_REQUEST_METHOD = "http_request_method";
    protected static final String HTTP_REQUEST_CONTENT_TYPE = "http_request_content_type";
    protected static final String HTTP_REQUEST_METHOD_GET = "GET";
    protected static final String HTTP_REQUEST_METHOD_POST = "POST";
    protected static final String HTTP_REQUEST_METHOD_DELETE = "DELETE";
    protected static final String HTTP_REQUEST_METHOD_PUT = "PUT";
    protected static final String HTTP_DEBUG = "http_debug";
    protected static final String HTTP_CACHED = "http_cached";
    protected static final String HTTP_GUID = "http_guid";
    protected static final String HTTP_WAS_CACHED_USED = "http_was_cached_used";
    protected static final String HTTP_URL = "http_url";
    protected static final String HTTP_BODY = "http_body";
    protected static final String HTTP_MULTIPART_BODY = "http_multipart_body";
    protected static final String HTTP_RESPONSE = "http_response";
    protected static final String HTTP_ERROR_MESSAGE = "http_error_message";


    /**
     * A service also needs a public no-argument constructor, so a concrete subclass must supply
     * one that passes a name here.
     */
    public FPSWebAPIIntentService(String name) {
        super(name);
    }


    /**
     * IntentService implementation
     */

    protected void sendResponse(Intent intent, int resultCode) {
        // The request must carry a receiver. The whole extras bundle, request fields included, is
        // sent back.
        ResultReceiver receiver = intent.getParcelableExtra(HTTP_RECEIVER);
        receiver.send(resultCode, intent.getExtras());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Perform an API call or flush the cache, depending on the action.
        if (intent.getAction().equals(ACTION_API_CALL)) {
            performApiCall(intent);
        } else if (intent.getAction().equals(ACTION_FLUSH_CACHE)) {
            flushCache();
        }
    }

    /**
     * Check for network availability.
     * @return boolean True if network is available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Create an Intent to call the API.
     * @param intent Intent Intent to configure.
     * @param resultReceiver Receiver Receiver to get the call result from.
     * @param guid String Unique identifier of the call.
     * @param url String URL to call API with.
     * @param body String Body of the API call.
     * @param method String Can be static const HTTP_REQUEST_METHOD_*.
     * @param contentType String HTTP Content-Type header.
     * @param debugMode Boolean True if debug mode.
     * @param cache Boolean True if used HTTP cache.
     */
    protected static Intent createIntentRequest(Intent intent, FPSWebAPIResultReceiver.Receiver resultReceiver, String guid, String url, String body, String method, String contentType, boolean debugMode, boolean cache) {
        intent.setAction(ACTION_API_CALL);
        // new Handler() binds to the calling thread's Looper. Callers must be on a Looper thread,
        // and results are delivered on that thread.
        FPSWebAPIResultReceiver receiver = new FPSWebAPIResultReceiver(new Handler());
        receiver.setReceiver(resultReceiver);
        intent.putExtra(HTTP_RECEIVER, receiver);
        intent.putExtra(HTTP_GUID, guid);
        intent.putExtra(HTTP_URL, url);
        intent.putExtra(HTTP_BODY, body);
        // An empty array instead of null lets performApiCall read its length without a null check;
        // length zero means "not multipart".
        intent.putExtra(HTTP_MULTIPART_BODY, new byte[0]);
        intent.putExtra(HTTP_REQUEST_METHOD, method);
        intent.putExtra(HTTP_REQUEST_CONTENT_TYPE, contentType);
        intent.putExtra(HTTP_DEBUG, debugMode);
        intent.putExtra(HTTP_CACHED, cache);
        return intent;
    }
    /**
     * Create an Intent, using a byte[] as body, to call the API.
     * @param intent Intent Intent to configure.
     * @param resultReceiver Receiver Receiver to get the call result from.
     * @param guid String Unique identifier of the call.
     * @param url String URL to call API with.
     * @param body byte[] Body of the API call.
     * @param method String Can be static const HTTP_REQUEST_METHOD_*.
     * @param contentType String HTTP Content-Type header.
     * @param debugMode Boolean True if debug mode.
     * @param cache Boolean True if used HTTP cache.
     */
    protected static Intent createMultipartIntentRequest(Intent intent, FPSWebAPIResultReceiver.Receiver resultReceiver, String guid, String url, byte[] body, String method, String contentType, boolean debugMode, boolean cache) {
        intent.setAction(ACTION_API_CALL);
        FPSWebAPIResultReceiver receiver = new FPSWebAPIResultReceiver(new Handler());
        receiver.setReceiver(resultReceiver);
        intent.putExtra(HTTP_RECEIVER, receiver);
        intent.putExtra(HTTP_GUID, guid);
        intent.putExtra(HTTP_URL, url);
        intent.putExtra(HTTP_MULTIPART_BODY, body);
        // An empty string body adds 0 to Content-Length, so only the multipart bytes are counted.
        intent.putExtra(HTTP_BODY, "");
        intent.putExtra(HTTP_REQUEST_METHOD, method);
        intent.putExtra(HTTP_REQUEST_CONTENT_TYPE, contentType);
        intent.putExtra(HTTP_DEBUG, debugMode);
        intent.putExtra(HTTP_CACHED, cache);
        return intent;
    }

    /**
     * Create an Intent to flush the cache.
     * @param intent Intent to configure.
     */
    protected static Intent createIntentCacheFlush(Intent intent) {
        intent.setAction(ACTION_FLUSH_CACHE);
        return intent;
    }

    /**
     * Perform an API call using the Intent passed.
     * @param intent Intent describing the call.
     */
    protected void performApiCall(Intent intent) {
        // Each step runs only while breakLoop is unset, so the first failure's code and message
        // are the ones reported. Every path sends exactly one response.
        HttpURLConnection urlConnection = null;
        byte[] response = null;

        String errorMessage = "";
        int errorCode = HTTP_SUCCESS;

        boolean makeCall = true;

        OutputStream out = null;

        // Get Intent extras.
        Bundle intentExtras = intent.getExtras();
        String iGuid = intentExtras.getString(HTTP_GUID);
        String iUrl = intentExtras.getString(HTTP_URL);
        String iBody = intentExtras.getString(HTTP_BODY);
        String iRequestMethod = intentExtras.getString(HTTP_REQUEST_METHOD);
        String iContentType = intentExtras.getString(HTTP_REQUEST_CONTENT_TYPE);
        boolean iDebug = intentExtras.getBoolean(HTTP_DEBUG);
        boolean iCached = intentExtras.getBoolean(HTTP_CACHED);
        byte[] iMultipartBody = intent.getExtras().getByteArray(HTTP_MULTIPART_BODY);
        // Multipart mode is decided only by a non-empty byte body.
        boolean iHasMultipart = iMultipartBody.length > 0;

        // Check if network is available.
        if (!isNetworkAvailable()) {
            // No network available - inform user.
            intent.putExtra(HTTP_ERROR_MESSAGE, getResources().getString(R.string.http_error_no_network));
            // With no network the cache is not consulted, and no response or cache flag is added.
            sendResponse(intent, HTTP_NO_NETWORK);
        } else {
            // Check if cache is available (and if we try the cache first).
            boolean wasCacheUsed = false;
            // The cache is tried only when requested; a null result counts as a miss and the
            // network call goes ahead.
            if (iCached) {
                response = getCachedResponseForGuid(iGuid);
                if (response !=null) {
                    makeCall = false;
                    wasCacheUsed = true;
                }
            }
            intent.putExtra(HTTP_WAS_CACHED_USED, wasCacheUsed);

            if (makeCall) {
                boolean breakLoop = false;
                URL url = null;

                // Compute URL.
                if (!breakLoop) {
                    try {
                        // A malformed URL throws MalformedURLException, which is an IOException,
                        // so it lands in this catch.
                        url = new URL(iUrl);
                    } catch (IOException e) {
                        errorCode = HTTP_API_ERROR;
                        errorMessage = getResources().getString(R.string.http_error_bad_url);
                        e.printStackTrace();
                        breakLoop = true;
                    }
                }

                // Open connection.
                if (!breakLoop) {
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();

                        // The subclass hook runs first, so the Content-Type, caching, timeout and
                        // method set below take precedence over the same settings made in the
                        // hook.
                        setHttpUrlConnectionExtraArgs(intent, urlConnection);

                        // Set additional args.
                        if (iContentType != null && iContentType.length() > 0) {
                            urlConnection.setRequestProperty("Content-Type", iContentType);
                        }
                        urlConnection.setUseCaches(iCached);
                        // 20-second read timeout; no connect timeout is set here.
                        urlConnection.setReadTimeout(20000);

                        urlConnection.setRequestMethod(iRequestMethod);

                    } catch (IOException e) {
                        errorCode = HTTP_API_ERROR;
                        errorMessage = getResources().getString(R.string.http_error_unknown);
                        e.printStackTrace();
                        breakLoop = true;
                    }
                }

                // Write body.
                if (!breakLoop) {
                    // A body is written when either form is non-empty. When both are present, only
                    // the multipart bytes are sent.
                    if (iBody != null && iBody.length() > 0 || iMultipartBody.length > 0) {
                        try {
                            // Content-Length counts the bytes actually written (UTF-8 encoded body).
                            urlConnection.setRequestProperty("Content-Length", String.format("%d", iBody.getBytes("UTF-8").length + iMultipartBody.length));
                            urlConnection.setDoOutput(true);
                            out = urlConnection.getOutputStream();
                            if (iHasMultipart) {
                                if (iMultipartBody.length > 0) {
                                    out.write(iMultipartBody);
                                }
                            } else {
                                if (iBody.length() > 0) {
                                    out.write(iBody.getBytes("UTF-8"));
                                    // Debug logging covers only string bodies, not multipart
                                    // bytes.
                                    if (iDebug) {
                                        Log.d("FPSWebApi", iBody);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            errorCode = HTTP_SERVER_UNREACHABLE;
                            errorMessage = getResources().getString(R.string.http_error_server_unreachable);
                            e.printStackTrace();
                            breakLoop = true;
                        }
                    }
                }

                // Verify status code.
                if (!breakLoop) {
                    try {
                        int responseCode = urlConnection.getResponseCode();
                        // Any status other than 200, including other 2xx codes, is reported as
                        // HTTP_ERROR with the code in the message.
                        if (responseCode != 200) {
                            errorCode = HTTP_ERROR;
                            errorMessage = String.format(getResources().getString(R.string.http_error_code), responseCode);
                            breakLoop = true;
                        }
                    } catch (IOException e) {
                        // Auth failures are recognised only by the word "authentication" in the
                        // exception message; anything else counts as unreachable.
                        if (e.getMessage()!=null && e.getMessage().contains("authentication")) {
                            errorCode = HTTP_AUTH_ERROR;
                            errorMessage = getResources().getString(R.string.http_error_auth_error);
                        } else {
                            errorCode = HTTP_SERVER_UNREACHABLE;
                            errorMessage = getResources().getString(R.string.http_error_server_unreachable);
                        }
                        e.printStackTrace();
                        breakLoop = true;
                    }
                }

                // Read InputStream.
                if (!breakLoop) {
                    try {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStream in = new BufferedInputStream(inputStream);

                        int size = 0;
                        // Reads may return fewer bytes than the buffer, so each chunk's length is
                        // recorded. A fresh array is allocated per chunk because the list keeps
                        // references to them. For example, 25000 bytes might arrive as 10240 +
                        // 10240 + 4520.
                        byte[] bData = new byte[10240];
                        ArrayList<byte[]> chunkBuffers = new ArrayList<byte[]>();
                        ArrayList<Integer> chunkSizes = new ArrayList<Integer>();
                        // Read data in chunks and append to buffers list.
                        int value = 0;
                        while (value != -1) {
                            value = in.read(bData);
                            if (value != -1) {
                                size += value;
                                chunkSizes.add(value);
                                chunkBuffers.add(bData);
                                bData = new byte[10240];
                            }
                        }
                        in.close();

                        // Create final buffer with full response.
                        response = new byte[size];
                        int offset = 0;
                        byte[] tempBuffer;
                        int tempSize;
                        for (int i = 0; i < chunkBuffers.size(); i += 1) {
                            tempBuffer = chunkBuffers.get(i);
                            tempSize = chunkSizes.get(i);
                            System.arraycopy(tempBuffer, 0, response, offset, tempSize);
                            offset += tempSize;
                        }
                        // Store cache.
                        setCachedResponseForGuid(iGuid, response);
                    } catch (IOException e) {
                        // A failure while reading leaves response null.
                        errorCode = HTTP_API_ERROR;
                        errorMessage = getResources().getString(R.string.http_error_unknown);
                        e.printStackTrace();
                    }
                }

                // Cleanup runs whatever step failed; errors while closing the output stream are
                // ignored.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }

            // On a cache hit the message is empty, the code is HTTP_SUCCESS and the response is
            // the cached bytes.
            intent.putExtra(HTTP_ERROR_MESSAGE, errorMessage);
            intent.putExtra(HTTP_RESPONSE, response);
            sendResponse(intent, errorCode);
        }
    }

    /**
     * Hook for subclasses to configure the connection before this class applies its own settings;
     * the default does nothing.
     */
    protected void setHttpUrlConnectionExtraArgs(Intent intent, HttpURLConnection conn) {

    }

    /**
     * FPSWebApi helpers
     */

    /**
     * Get the cached response for GUID.
     * @param guid String Unique identifier.
     * @return byte[]
     */
    protected byte[] getCachedResponseForGuid(String guid) {
        // To be implemented.
        return null;
    }

    /**
     * Store the cached response for GUID.
     * @param guid String Unique identifier.
     * @param response byte[]
     */
    protected void setCachedResponseForGuid(String guid, byte[] response) {
        // To be implemented.
    }

    /**
     * Flush all cached data.
     */
    protected void flushCache() {
        // To be implemented.
    }
}
