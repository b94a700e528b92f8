package com.elteren.npd.connection;

import android.util.Log;

import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * POSTs requests to the server and returns the reply body, one line per line read followed by
 * "\n". Every method returns null when the request fails or the server does not answer 200.
 */
public class HttpConnection {

	private String TAG = getClass().getSimpleName();

	/**
	 * Sends the pairs as a form-urlencoded body.
	 */
	public String sendData(String url, List<NameValuePair> nameValuePairs) {
		return post(url, URLEncodedUtils.format(nameValuePairs, "UTF-8"),
				"application/x-www-form-urlencoded", PropertiesNew.TIME_OUT);
	}

	/**
	 * Same as sendData but with the short timeout, for lookups made while a call is ringing. The
	 * flag (a cached value is already shown) and the count do not change the request.
	 */
	public String sendDataFast(String url, List<NameValuePair> nameValuePairs, boolean cachedValueAvailable, int count) {
		return post(url, URLEncodedUtils.format(nameValuePairs, "UTF-8"),
				"application/x-www-form-urlencoded", PropertiesNew.TIME_OUT_SHORT);
	}

	/**
	 * Sends the JSON text as the request body.
	 */
	public String sendJSON(String url, String json) {
		return post(url, json, "application/json; charset=UTF-8", PropertiesNew.TIME_OUT);
	}

	private String post(String url, String body, String contentType, int timeOut) {
		HttpURLConnection connection = null;
		OutputStream out = null;
		InputStream is = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeOut);
			connection.setReadTimeout(timeOut);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);

			out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.flush();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "HTTP " + connection.getResponseCode() + " from " + url);
				return null;
			}
			is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is, PropertiesNew.CHAR_SET), PropertiesNew.BUF_SIZE);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
