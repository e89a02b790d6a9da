/*
 * Hook called with each failed request's status, headers, body and exception.
 */
package com.qualario.jetblackpro.onlineservice;

import org.apache.http.Header;

public interface IStrageryHandleError {
	public void handleError (int statusCode, Header[] headers, String responseByte, Throwable e);
}
