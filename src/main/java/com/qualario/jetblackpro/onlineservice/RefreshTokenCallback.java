/*
 * Callback run when a token refresh succeeds; no failure method exists.
 */
package com.qualario.jetblackpro.onlineservice;

public interface RefreshTokenCallback {
	void onSuccess();
}
