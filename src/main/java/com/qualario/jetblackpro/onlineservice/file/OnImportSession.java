/*
 * Receives an import's outcome: success, or failure with an error message.
 */
package com.qualario.jetblackpro.onlineservice.file;

public interface OnImportSession {

	void onImportSuccess();

	void onImportError(String error);
}
