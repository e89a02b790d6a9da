/*
 * Gson-mapped reply holding either an error string or a typed payload. hasError treats a null or
 * empty error as success. One fixed error text marks an expired access token: makeUnauthorized
 * sets it and isUnauthorized tests for it.
 */
package com.qualario.jetblackpro.onlineservice;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class HttpResponseModel<T> {

	private final static String ACCESS_TOKEN_EXPIRED = "access token expired";
	
	@SerializedName("error")
	private String error;
	
	@SerializedName("response")
	private T response;
	
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public T getResponse() {
		return response;
	}
	public void setResponse(T response) {
		this.response = response;
	}
	
	public boolean hasError(){
		return !TextUtils.isEmpty(error);
	}
	
	@Override
	public String toString() {
		return "HttpResponseModel [error=" + error + ", response=" + response
				+ "]";
	}
	
	/**
	 * Exact, case-sensitive match, so any other error text counts as an ordinary error.
	 */
	public boolean isUnauthorized() {
		return ACCESS_TOKEN_EXPIRED.equals(error);
	}
	
	public void makeUnauthorized() {
		error = ACCESS_TOKEN_EXPIRED;
	}
}
