/*
 * Receives the result of an upload to the service given by type: success or failure with the
 * response model, no stored account, or a workout file that could not be generated.
 */
package com.qualario.jetblackpro.onlineservice.upload;

import com.qualario.jetblackpro.onlineservice.HttpResponseModel;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;

public interface OnUploadFileCallback {
  void onUploadSuccess(TypeOnlineService type, HttpResponseModel<String> response);

  void onUploadFailed(TypeOnlineService type, HttpResponseModel<String> response);

  void onErrorNoAccount(TypeOnlineService type);

  void onErrorGenerateFile(TypeOnlineService type);
}
