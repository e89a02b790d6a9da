/*
 * Builds a URL string from scheme, host, port and path parts, or from a whole URL passed to
 * setUrl, then appends the stored query pairs, each UTF-8 form-encoded. Setters chain, and the
 * part setters clear any whole URL so the parts are used again; query pairs persist until removed
 * or reset.
 */
package com.ralrevio.connector.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

	private String mScheme = "http";
	private String mHost;
	/**
	 * Port 80 is the default, and buildUrl never writes it into the URL.
	 */
	private int mPort = 80;
	private String mPath;
	private String mUrl;

	/**
	 * Adding a name that is already present replaces its value, and a HashMap gives the pairs back
	 * in no fixed order.
	 */
	private final Map<String, String> mQuery = new HashMap<String, String>();

	public UrlBuilder setScheme(String scheme) {
		mScheme = scheme;
		mUrl = null;
		return this;
	}

	public UrlBuilder setHost(String host) {
		mHost = host;
		mUrl = null;
		return this;
	}

	public UrlBuilder setPort(int port) {
		mPort = port;
		mUrl = null;
		return this;
	}

	public UrlBuilder setPath(String path) {
		mPath = path;
		mUrl = null;
		return this;
	}

	public UrlBuilder addQuery(String name, String value) {
		mQuery.put(name, value);
		return this;
	}

	public UrlBuilder removeQuery(String name) {
		mQuery.remove(name);
		return this;
	}


	public UrlBuilder setUrl(String url) {
		mUrl = url;
		return this;
	}

	public String buildUrl() {

		final StringBuilder sb = new StringBuilder();

		if (mUrl != null) {

			sb.append(mUrl);

		} else {

			sb.append(mScheme).append("://").append(mHost);

			if (mPort != 80)
				sb.append(":").append(mPort);

			sb.append("/").append(mPath);
		}

		if (! mQuery.isEmpty()) {
			sb.append("?");

			for (Map.Entry<String, String> entry : mQuery.entrySet()) {
				String key   = entry.getKey();
				String value = entry.getValue();

				sb.append(urlEncodeUTF8(key))
				.append("=")
				.append(urlEncodeUTF8(value))
				.append("&");
			}
		}

		// Strips the single trailing ampersand, so pairs a=1 and b=2 give "?a=1&b=2" or
		// "?b=2&a=1".
		return sb.toString().replaceAll("&$", "");
	}

	public String buildQuery() {

		final StringBuilder sb = new StringBuilder();

		if (! mQuery.isEmpty()) {
			sb.append("?");

			for (Map.Entry<String, String> entry : mQuery.entrySet()) {
				final  String key   = entry.getKey();
				final  String value = entry.getValue();

				sb.append(urlEncodeUTF8(key))
				.append("=")
				.append(urlEncodeUTF8(value))
				.append("&");
			}
		}

		return sb.toString().replaceAll("&$", "");
	}

	/**
	 * Form encoding turns a space into "+". Java requires every platform to support UTF-8, so the
	 * empty-string fallback is not reached in practice.
	 */
	public static String urlEncodeUTF8(final String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public UrlBuilder resetQuery() {
		mQuery.clear();
		return this;
	}

}
