/*
 * Requests a Rong user token from the server API by posting the user's id, name and portrait URI
 * as a UTF-8 form with signed headers. Callers set APP_KEY and APP_SECRET before calling getToken.
 * The signature is the lowercase hex SHA-1 of the secret, a fresh UUID nonce and the millisecond
 * timestamp, and the nonce and timestamp are sent as headers beside it. Every call goes through
 * the singleton and shares one lazily created HTTP client.
 */
package com.zalrevio.plugin.rongyun.util;

import com.zalrevio.core.L;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RongApi {
	/** The system property "rong.api.url" points it elsewhere (a local server in runs and tests). */
	public static final String URL = System.getProperty("rong.api.url", "https://api.cn.ronghub.com/user/getToken.json");

	/**
	 * Static and empty until assigned; getToken reads both on every call, so they must be set
	 * before the first request.
	 */
	public static String APP_KEY = "";
	public static String APP_SECRET = "";

	private volatile DefaultHttpClient httpclient;
	private static RongApi mRongApi;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized RongApi getInstance() {
		if (mRongApi == null) {
			mRongApi = new RongApi();
		}
		return mRongApi;
	}
	
	public String getToken(String userId, String name, String portraitUri) throws NoSuchAlgorithmException, IOException, JSONException {
		
		String result = "";
		HttpPost httpPost = new HttpPost(URL);

		httpPost.setHeader("App-Key", APP_KEY);
		// A new nonce and timestamp for each request make every signature different, even for the
		// same user.
		String random = UUID.randomUUID().toString();
		httpPost.setHeader("Nonce", random);
		String timestamp = System.currentTimeMillis() + "";
		httpPost.setHeader("Timestamp", timestamp);
		String signature = APP_SECRET + random + timestamp;
		signature = sha1(signature);
		httpPost.setHeader("Signature", signature);

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("userId", userId));
		qparams.add(new BasicNameValuePair("name", name));
		qparams.add(new BasicNameValuePair("portraitUri", portraitUri));
		UrlEncodedFormEntity requestBody = new UrlEncodedFormEntity(qparams, "UTF-8");
		httpPost.setEntity(requestBody);
		HttpResponse response = getDefaultHttpClient().execute(httpPost);

		// Only status 200 yields a token: the body is parsed as JSON, and a missing token field
		// gives an empty string. Any other status is logged and its body consumed so the
		// connection can be reused, and the empty result is returned.
		if (response.getStatusLine().getStatusCode() == 200) {
			String resultStr = EntityUtils.toString(response.getEntity());
			JSONObject resultJsonObject = new JSONObject(resultStr);

			result = resultJsonObject.optString("token");
		} else {
			L.d("RongApi", response.getStatusLine().getStatusCode() + "");
			EntityUtils.consume(response.getEntity());
		}

		return result;
	}
	
	private String sha1(String signature) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		digest.update(signature.getBytes());
		StringBuffer hexString = new StringBuffer();
		byte[] mdbytes = digest.digest();

		for (int i = 0; i < mdbytes.length; i++) {
			// Java bytes are signed, so negative values are shifted into 0..255 and single-digit
			// values get a leading zero. Byte -1 becomes 255 and then ff; byte 10 becomes a,
			// padded to 0a. The 20-byte digest therefore always gives 40 hex characters.
			int value = mdbytes[i];
			if (value < 0) {
				value += 256;
			}
			if (value < 16) {
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(value));
		}
		return hexString.toString();
	}

	private DefaultHttpClient getDefaultHttpClient() {
		// Double-checked locking on the volatile field lets calls skip the lock once the client
		// exists.
		if (httpclient == null) {
			synchronized (this) {
				if (httpclient == null) {
					httpclient = new DefaultHttpClient();
				}
			}
		}
		return httpclient;
	}
}
