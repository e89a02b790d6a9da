/*
 * Registers this device's push token with the REST backend under the signed-in customer, and
 * deletes a registration by id. sendTokenToServer builds an Installation, derives a where filter
 * from its appId, deviceToken and userId, and passes both to InstallationService. Results arrive
 * asynchronously through the supplied ErrorHandledCallback, which also receives the local error
 * when no customer is signed in.
 */
package com.qualario.jetblackpro.models.loopback;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.service.InstallationService;
import com.qualario.jetblackpro.utils.AppUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public class Installation {
	@Expose
	private String id;

	@Expose
	private String userId;

	/**
	 * Fixed default that goes both into the request body and into the where filter, since
	 * sendTokenToServer never changes it.
	 */
	@Expose
	private String appId = "myjb-push-app";

	@Expose
	private String appVersion;

	@Expose
	private String deviceToken;

	@Expose
	private String deviceType = "android";

	/**
	 * Looked up from the application's REST client on each call rather than kept in a field.
	 */
	private static InstallationService getInstallationService() {
		return AppApplication.get().getRestClient().getInstallationService();
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public static void sendTokenToServer(String deviceToken, ErrorHandledCallback<Installation> callback) {
		Customer currentAccount = Customer.getCurrentUser();
		if (currentAccount != null) {
			Installation installation = new Installation();
			// The numeric version code from AppUtil is stored as its decimal string, so a code of
			// 42 becomes "42".
			installation.setAppVersion(String.valueOf(AppUtil.getVersionCode(AppApplication.get())));
			installation.setDeviceToken(deviceToken);
			installation.setUserId(currentAccount.getId());

			// Filter keys match the field names, so the JSON reads like
			// {"appId":…,"deviceToken":…,"userId":…}; HashMap gives no fixed key order.
			final Map<String, Object> where = new HashMap<>();
			where.put("appId", installation.appId);
			where.put("deviceToken", installation.deviceToken);
			where.put("userId", installation.userId);

			// Percent-encodes the JSON so its braces, quotes and colons travel as one URL
			// parameter value.
			String whereString = Uri.encode(new Gson().toJson(where));

			getInstallationService().upsertWithWhere(whereString, installation).enqueue(callback);

		} else {
			// With no current customer no request is made; the callback's local-error path gets a
			// null first argument and a localized message.
			callback.onLocalError(null, new Exception(AppApplication.get().getString(R.string.cannot_found_current_user)));
		}
	}

	/**
	 * Enqueues the delete for the given installation id; the outcome, with its body as a raw
	 * ResponseBody, reaches only the callback.
	 */
	public static void destroyTokenFromServer(String id, ErrorHandledCallback<ResponseBody> callback) {
		getInstallationService().delete(id).enqueue(callback);
	}
}
