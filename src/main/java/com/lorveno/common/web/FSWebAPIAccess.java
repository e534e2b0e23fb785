package com.lorveno.common.web;

import android.content.Intent;
import android.util.JsonReader;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ActivityArray;
import com.lorveno.common.objects.FSResponse_Auth;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_ChannelArray;
import com.lorveno.common.objects.FSResponse_Comment;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.objects.FSResponse_Conversation;
import com.lorveno.common.objects.FSResponse_ConversationArray;
import com.lorveno.common.objects.FSResponse_Email;
import com.lorveno.common.objects.FSResponse_Flag;
import com.lorveno.common.objects.FSResponse_Photo;
import com.lorveno.common.objects.FSResponse_PlayStoreProductArray;
import com.lorveno.common.objects.FSResponse_PlayStoreReceipt;
import com.lorveno.common.objects.FSResponse_PrivateMessage;
import com.lorveno.common.objects.FSResponse_PrivateMessageArray;
import com.lorveno.common.objects.FSResponse_RegionArray;
import com.lorveno.common.objects.FSResponse_SpecieArray;
import com.lorveno.common.objects.FSResponse_StatArray;
import com.lorveno.common.objects.FSResponse_User;
import com.lorveno.common.objects.FSResponse_UserArray;
import com.lorveno.common.objects.FSResponse_Waterbody;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * The API service FSWebAPIServiceHelper starts: adds the signed-in user's token, skips cancelled
 * calls, caches through FSCache and parses each answer into the FSResponse class of its
 * "responseType".
 */
public class FSWebAPIAccess extends FPSWebAPIIntentService {

	/** Key of the parsed FSResponse in the result bundle (read by FSWebAPIServiceHelper). */
	public static final String PARSED_RESPONSE = "fs_web_api_parsed_response";

	private static final String RESPONSE_TYPE = "responseType";

	private static final String AUTH_TOKEN = "user[auth_token]";

	private static final String AUTH_TOKEN_ENCODED = "user%5Bauth_token%5D";

	public FSWebAPIAccess() {
		super(SERVICE_NAME);
	}

	@Override
	protected void performApiCall(Intent intent) {
		if (FSWebAPIServiceHelper.getInstance().checkIfCancelled(intent.getStringExtra(HTTP_GUID))) {
			return;
		}
		try {
			addAuthToken(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.performApiCall(intent);
	}

	/**
	 * Puts the token as user[auth_token] in the query (GET, DELETE), the urlencoded body (POST,
	 * PUT) or a multipart text part, unless the request carries it already.
	 */
	private void addAuthToken(Intent intent) throws IOException {
		String token = FSAuthController.getInstance().getToken();
		if (token == null) {
			return;
		}
		byte[] multipart = intent.getByteArrayExtra(HTTP_MULTIPART_BODY);
		if (multipart.length > 0) {
			// ISO-8859-1 maps bytes one to one, so the search cannot be upset by binary parts.
			if (new String(multipart, "ISO-8859-1").contains("name=\"" + AUTH_TOKEN + "\"")) {
				return;
			}
			// The new part goes just before the closing boundary.
			int end = multipart.length - FSWebAPIServiceHelper.MULTIPART_END_TAG.length();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(multipart, 0, end);
			out.write(String.format(FSWebAPIServiceHelper.MULTIPART_ITEM_HEADER, AUTH_TOKEN).getBytes("UTF-8"));
			out.write(token.getBytes("UTF-8"));
			out.write(multipart, end, multipart.length - end);
			intent.putExtra(HTTP_MULTIPART_BODY, out.toByteArray());
			return;
		}
		String pair = AUTH_TOKEN_ENCODED + "=" + URLEncoder.encode(token, "UTF-8");
		String method = intent.getStringExtra(HTTP_REQUEST_METHOD);
		if (HTTP_REQUEST_METHOD_GET.equals(method) || HTTP_REQUEST_METHOD_DELETE.equals(method)) {
			String url = intent.getStringExtra(HTTP_URL);
			if (!url.contains(AUTH_TOKEN_ENCODED + "=")) {
				intent.putExtra(HTTP_URL, url + (url.contains("?") ? "&" : "?") + pair);
			}
		} else {
			String body = intent.getStringExtra(HTTP_BODY);
			if (body.length() == 0) {
				intent.putExtra(HTTP_BODY, pair);
			} else if (!body.contains(AUTH_TOKEN_ENCODED + "=")) {
				intent.putExtra(HTTP_BODY, body + "&" + pair);
			}
		}
	}

	@Override
	protected void sendResponse(Intent intent, int resultCode) {
		if (resultCode == HTTP_SUCCESS) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(
						new ByteArrayInputStream(intent.getByteArrayExtra(HTTP_RESPONSE)), "UTF-8"));
				intent.putExtra(PARSED_RESPONSE, parseResponse(intent.getIntExtra(RESPONSE_TYPE, 0), reader));
			} catch (Exception e) {
				// The parsers throw more than IOException. The bytes were cached before parsing.
				e.printStackTrace();
				resultCode = HTTP_API_ERROR;
				intent.putExtra(HTTP_ERROR_MESSAGE, getResources().getString(R.string.http_error_unknown));
				FSCache.getWebCacheInstance().remove(cacheKey(intent.getStringExtra(HTTP_GUID)));
			}
		}
		super.sendResponse(intent, resultCode);
	}

	protected FSResponse parseResponse(int responseType, JsonReader reader) throws IOException {
		switch (responseType) {
		case 1: return new FSResponse_Blert(reader);
		case 2: return new FSResponse_BlertArray(reader);
		case 3: return new FSResponse_User(reader);
		case 4: return new FSResponse_UserArray(reader);
		case 5: return new FSResponse_Comment(reader);
		case 6: return new FSResponse_CommentArray(reader);
		case 7: return new FSResponse_Auth(reader);
		case 8: return new FSResponse_RegionArray(reader);
		case 9: return new FSResponse_WaterbodyArray(reader);
		case 10: return new FSResponse_SpecieArray(reader);
		case 11: return new FSResponse_Photo(reader);
		case 12: return new FSResponse_ActivityArray(reader);
		case 13: return new FSResponse_Flag(reader);
		case 14: return new FSResponse_Email(reader);
		case 16: return new FSResponse_StatArray(reader);
		case 17: return new FSResponse_PrivateMessage(reader);
		case 18: return new FSResponse_PrivateMessageArray(reader);
		case 19: return new FSResponse_ChannelArray(reader);
		case 20: return new FSResponse_PlayStoreProductArray(reader);
		case 21: return new FSResponse_PlayStoreReceipt(reader);
		case 22: return new FSResponse_Waterbody(reader);
		case 24: return new FSResponse_Conversation(reader);
		case 25: return new FSResponse_ConversationArray(reader);
		default: return new FSResponse(reader);
		}
	}

	/**
	 * The request id holds no user, so the answer is kept under the id and the token it was
	 * asked with: no signed-in user is shown what was cached for another user or for no user.
	 */
	static String cacheKey(String guid) {
		return guid + " " + FSAuthController.getInstance().getToken();
	}

	@Override
	protected byte[] getCachedResponseForGuid(String guid) {
		return FSCache.getWebCacheInstance().get(cacheKey(guid));
	}

	@Override
	protected void setCachedResponseForGuid(String guid, byte[] response) {
		FSCache.getWebCacheInstance().put(cacheKey(guid), response);
	}

	@Override
	protected void flushCache() {
		FSCache.getWebCacheInstance().flush();
	}
}
