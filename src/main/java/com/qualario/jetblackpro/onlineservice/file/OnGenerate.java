/*
 * Receives a generator's result: the created file, or a failure signal.
 */
package com.qualario.jetblackpro.onlineservice.file;

import java.io.File;

public interface OnGenerate {
	void onGenerateSuccess(File file);

	void onGenerateFailure();
}
