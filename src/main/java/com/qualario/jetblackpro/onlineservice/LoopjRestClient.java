/*
 * Static wrapper around one shared loopj AsyncHttpClient with a 30-second timeout, used for GET,
 * POST, PUT and DELETE. The GET and POST variants check connectivity first. When offline they show
 * a toast and drop the request. Most of them wrap the caller's handler so each request is logged
 * and failures reach the global error strategy before the caller. Every call first clears the
 * client's default headers, and per-request headers travel only with that request. The raw-entity
 * POST, PUT and DELETE pass the caller's handler unwrapped.
 */
package com.qualario.jetblackpro.onlineservice;

import android.content.Context;
import android.widget.Toast;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.hardware.NetworkUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class LoopjRestClient {
	/**
	 * Public and shared by every call, so its settings affect all requests, and each method's
	 * removeAllHeaders wipes default headers set on it.
	 */
	public static AsyncHttpClient mClient;
	/**
	 * One global failure hook, null until set; setting it again replaces the previous one for
	 * every wrapped request.
	 */
	private static IStrageryHandleError mHandleError;

	static 
	{
		mClient = new AsyncHttpClient();
		// Milliseconds: 30000 ms is 30 s.
		mClient.setTimeout(30000);
	}
	
	public static void setHandleError(IStrageryHandleError handleError) {
		mHandleError = handleError;
	}
	
	// GET
	public static void get(final String url, RequestParams params, TextHttpResponseHandler responseHandler) {
		// Offline, no handler callback runs at all, not even onFailure or onFinish, so the caller
		// gets no signal.
		if (!isNetworkConnected()) {
			return;
		}
		
		mClient.removeAllHeaders();
		mClient.get(url, params, makeWrapperHandler(url, responseHandler));
	}

	// GET
	public static void get(final String url, RequestParams params, HashMap<String, String> header, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		
		mClient.removeAllHeaders();

		mClient.get(null, url, requestHeaders(header), params, makeWrapperHandler(url, responseHandler));
	}

	/**
	 * The headers go with the one request, not on the shared client.
	 */
	public static Header[] requestHeaders(HashMap<String, String> header) {
		// Sized to the map and filled in its iteration order, so two entries give two
		// BasicHeaders. An empty map gives an empty array, and a null map throws
		// NullPointerException.
		Header[] requestHeaders = new Header[header.size()];
		int i = 0;
		for( String key : header.keySet()){
			String value = header.get(key);
			requestHeaders[i++] = new BasicHeader(key, value);
		}
		return requestHeaders;
	}

	// POST
	public static void post(final String url, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		mClient.removeAllHeaders();
		mClient.post(url, makeWrapperHandler(url, responseHandler));
	}
	
	public static void post(final String url, RequestParams params, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		mClient.removeAllHeaders();
		mClient.post(url, params, makeWrapperHandler(url, responseHandler));
	}
	
	public static void post(final String url, RequestParams params, HashMap<String, String> header, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		mClient.removeAllHeaders();
		mClient.post(null, url, requestHeaders(header), params, null, makeWrapperHandler(url, responseHandler));
	}
	
	public static void post(Context context, final String url, String params, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		mClient.removeAllHeaders();
		StringEntity entity;
		try {
			// A null params throws NullPointerException here, before anything is sent.
			entity = new StringEntity(params.toString(), "UTF-8");

			// The string is sent as-is under a JSON content type and is not validated.
			mClient.post(context, url, entity, "application/json", makeWrapperHandler(url, responseHandler));

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this branch is not expected to run. If
			// it did, nothing would be sent and the handler would get no callback.
			e.printStackTrace();
		}
	}
	
	public static void post(Context context, final String url, AbstractHttpEntity params, String content, TextHttpResponseHandler responseHandler) {
		if (!isNetworkConnected()) {
			return;
		}
		mClient.removeAllHeaders();
		// Unwrapped handler: nothing is logged and mHandleError never sees these failures.
		mClient.post(context, url, params, content, responseHandler);
	}

	// PUT
	public static void put(final String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// No connectivity check and no wrapper, so offline failures reach only the given handler.
		mClient.removeAllHeaders();
		mClient.put(url, params, responseHandler);
	}

	public static void put(Context context, final String url, String params, AsyncHttpResponseHandler responseHandler) {
		mClient.removeAllHeaders();
		StringEntity entity;
		try {
			entity = new StringEntity(params.toString(), "UTF-8");
			mClient.put(context, url, entity, "application/json", responseHandler);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// Delete
	public static void delete(final String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mClient.removeAllHeaders();
		mClient.delete(null, url, null, params, responseHandler);
	}
	
	private static boolean isNetworkConnected(){
		// A toast appears on every failed check, so repeated offline calls stack toasts.
		boolean isNetworkConnected = NetworkUtil.getInstance(AppApplication.get()).isConnect();
		if(!isNetworkConnected){
			Toast.makeText(AppApplication.get(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
		return isNetworkConnected;
	}
	
	/**
	 * Each callback logs with the url and then forwards. A null originHandler is allowed, and the
	 * request still gets logging and global error handling.
	 */
	private static TextHttpResponseHandler makeWrapperHandler(final String url, final TextHttpResponseHandler originHandler){
		TextHttpResponseHandler wrapperHandler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Log.d("response success for request " + url + ": " + responseString);
				if(originHandler != null){
					originHandler.onSuccess(statusCode, headers, responseString);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable e) {
				Log.d("response failure for request " + url + ": " + responseString);
				// The global strategy runs first, then the caller's onFailure, and both get the
				// same status, headers, body and exception.
				if(mHandleError != null){
					mHandleError.handleError(statusCode, headers,responseString, e);
				}
				if(originHandler != null){
					originHandler.onFailure(statusCode, headers,responseString, e);
				}

			}
			
			@Override
			public void onStart() {
				Log.d("start request " + url);
				if(originHandler != null){
					originHandler.onStart();
				}
			}

			@Override
			public void onFinish() {
				Log.d("finish request " + url);
				if(originHandler != null){
					originHandler.onFinish();
				}
			}
		};
		
		return wrapperHandler;
	}

}
