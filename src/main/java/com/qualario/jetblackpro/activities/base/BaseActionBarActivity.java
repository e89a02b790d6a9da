/*
 * Shows and hides a progress spinner for each HTTP request, driven by local broadcasts. While the
 * activity is started, an inner receiver listens for request-start and request-stop actions. On a
 * start action it builds a message from the HTTP verb and the path segments and, if that message
 * is not empty, asks the superclass to show a spinner keyed by the request URL. On a stop action
 * it hides the spinner for that URL. Stopping the activity unregisters the receiver and dismisses
 * every spinner still showing.
 */
package com.qualario.jetblackpro.activities.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.rest.interceptors.RequestStateInterceptor;
import com.qualario.jetblackpro.rest.service.meaning.ServiceMeaningFactory;

import java.util.ArrayList;

public abstract class BaseActionBarActivity extends MainBaseActionBarActivity {
	public static final String UPGRADE_SUBSCRIPTION_POSITIVE_TAG = "upgrade_subscription";
	public static final String LOAD_SUBSCRIPTION_FAILURE_TAG = "load_subscription_failed";
	
	private RequestStateTrackingReceiver mRequestTrackingReceiver;
	
	public BaseActionBarActivity() {
		// The receiver is created once per activity, so onStart registers and onStop unregisters
		// the same instance.
		mRequestTrackingReceiver = new RequestStateTrackingReceiver();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		registerHttpCallReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterHttpCallReceiver();
		
		// Once the receiver is unregistered, stop broadcasts no longer arrive, so any spinner
		// still showing is dismissed here rather than left on screen.
		hideAllHttpLoadingDialog();
	}

	
	public void showAlertDialog(int title, int message) {
		// The resource ids are resolved to strings and shown under the shared "alert_dialog" tag,
		// so a new alert replaces any earlier one.
		showAlertDialogWithTag(getString(title), getString(message), "alert_dialog");
	}

	public void registerHttpCallReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RequestStateInterceptor.ACTION_REQUEST_START);
		intentFilter.addAction(RequestStateInterceptor.ACTION_REQUEST_STOP);
		LocalBroadcastManager.getInstance(this)
		    .registerReceiver(mRequestTrackingReceiver, intentFilter);
	}
	
	public void unregisterHttpCallReceiver(){
		LocalBroadcastManager.getInstance(this)
	    	.unregisterReceiver(mRequestTrackingReceiver);
	}
	
	/**
	 * Generate http progress msg.
	 */
	private String generateHttpProgressMsg(String httpMethod, ArrayList<String> urlPaths) {
		String msg = ServiceMeaningFactory.getService(httpMethod, urlPaths).meaning();
		return msg;
	}
	
	class RequestStateTrackingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        if (RequestStateInterceptor.ACTION_REQUEST_START.equals(action)) {
	            final String requestUrl = intent.getStringExtra(RequestStateInterceptor.EXTRA_URL);
	            final String httpMethod = intent.getStringExtra(RequestStateInterceptor.EXTRA_HTTP_VERB);
	            final ArrayList<String> urlPaths = intent.getStringArrayListExtra(RequestStateInterceptor.EXTRA_PATH_SEGMENTS);
	            
	            // A null or empty message means no spinner is shown for this request.
	            if(!TextUtils.isEmpty(generateHttpProgressMsg(httpMethod, urlPaths))) {
	            	showLoadingCallHttp(requestUrl, generateHttpProgressMsg(httpMethod, urlPaths));
	            }
	        }
	        
	        if (RequestStateInterceptor.ACTION_REQUEST_STOP.equals(action)) {
	        	final String requestUrl = intent.getStringExtra(RequestStateInterceptor.EXTRA_URL);
	        	// The URL extra is the same key used when the spinner was shown, so this hides
	        	// only that request's dialog.
	        	hideLoadingCallHttp(requestUrl);
	        }
		}
	}
}
