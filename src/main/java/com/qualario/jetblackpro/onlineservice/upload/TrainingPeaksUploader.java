/*
 * Uploads a ride to TrainingPeaks through one shared instance. The FIT file is generated first,
 * then sent Base64-encoded inside a JSON body with the stored bearer token. The account is just
 * the access and refresh tokens kept in PreferenceUtil, with no expiry stored, so a 401 from the
 * upload is what starts a token refresh. After a successful refresh the upload is retried once
 * with refreshing turned off, and a second 401 clears the account. The generated file is deleted
 * when a reply other than 401 arrives, or when no account is stored.
 */
package com.qualario.jetblackpro.onlineservice.upload;

import android.text.TextUtils;
import android.util.Base64;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.onlineservice.HttpResponseModel;
import com.qualario.jetblackpro.onlineservice.LoopjRestClient;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.file.HistoryFileGenerator;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.onlineservice.oauth2.TrainingPeaksOAuth2;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.loopj.android.http.Base64OutputStream;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPeaksUploader {
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    /**
     * Created lazily by getInstance; the generator is shared by every upload and by cancelUpload.
     */
    private static TrainingPeaksUploader instance;
    private HistoryFileGenerator generator = new HistoryFileGenerator();

    public static TrainingPeaksUploader getInstance() {
        if (instance == null) {
            instance = new TrainingPeaksUploader();
        }
        return instance;
    }

    private TrainingPeaksUploader(){
    }

    /**
     * Stores both tokens and returns null, or returns the training_peak_get_token_error string
     * when the body is not JSON or either key is missing; no expiry is read.
     */
    public String exchangeToken(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String accessToken = jsonObject.getString(KEY_ACCESS_TOKEN);
            String refreshToken = jsonObject.getString(KEY_REFRESH_TOKEN);

            saveTrainingPeakAccount(accessToken, refreshToken);
        } catch (Exception e) {
            e.printStackTrace();
            return AppApplication.get().getString(R.string.training_peak_get_token_error);
        }

        return null;
    }

  /**
   * The account is not checked before generating. uploadFile checks it afterwards, deleting the
   * file and reporting onErrorNoAccount if no token is stored. This first attempt is allowed to
   * refresh on a 401.
   */
  public void upload(final HistoryModel history, final OnUploadFileCallback onUploadFileCallback) {
    String workoutFile = history.getWorkoutFile();
    generator.generateFITFile(null, workoutFile, history, new OnGenerate() {
      @Override
      public void onGenerateSuccess(File file) {
        uploadFile(history, file, onUploadFileCallback, true);
      }

      @Override
      public void onGenerateFailure() {
        onUploadFileCallback.onErrorGenerateFile(TypeOnlineService.TRAINING_PEAKS);
      }
    });
  }

  public void cancelUpload() {
    generator.destroy();
  }

    private void saveTrainingPeakAccount(String accessToken, String refreshToken) {
        PreferenceUtil.getInstance(AppApplication.get()).setTrainingPeakAccessToken(accessToken);
        PreferenceUtil.getInstance(AppApplication.get()).setTrainingPeakRefreshToken(refreshToken);
    }

    /**
     * With both tokens null, isExistAccount returns false, so later uploads report no account.
     */
    private void clearTrainingPeakAccount() {
        PreferenceUtil.getInstance(AppApplication.get()).setTrainingPeakAccessToken(null);
        PreferenceUtil.getInstance(AppApplication.get()).setTrainingPeakRefreshToken(null);
    }

    private String getAccessToken() {
        return PreferenceUtil.getInstance(AppApplication.get()).getTrainingPeakAccessToken();
    }

    private String getRefreshToken() {
        return PreferenceUtil.getInstance(AppApplication.get()).getTrainingPeakRefreshToken();
    }

  private void uploadFile(HistoryModel history, final File fitFile, final OnUploadFileCallback onUploadFileCallback, final boolean refreshTokenIfExpired) {
    if (isExistAccount()) {
      final HistoryModel finalHistory = history;
      String accessToken = getAccessToken();
      uploadFileTrainingPeaks(history.getTitle(), accessToken, fitFile, new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          // On a 401 this returns before the delete below, so the same fitFile can be resent after
          // a refresh.
          if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // refreshTokenIfExpired is true only on the first attempt, which stops a retried
            // upload from refreshing again in a loop.
            if (refreshTokenIfExpired) {
              handleRefreshToken(finalHistory, fitFile, onUploadFileCallback);
            } else {
              handleUnauthorized(onUploadFileCallback);
            }
            return;
          }

          if (fitFile != null) {
            fitFile.delete();
          }

          HttpResponseModel<String> response = handleUploadError(statusCode, responseString);
          onUploadFileCallback.onUploadFailed(TypeOnlineService.TRAINING_PEAKS, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (fitFile != null) {
            fitFile.delete();
          }

          HttpResponseModel<String> response = handleUploadSuccess(responseString);
          onUploadFileCallback.onUploadSuccess(TypeOnlineService.TRAINING_PEAKS, response);
        }
      });
    } else {
      if (fitFile != null) {
        fitFile.delete();
      }
      onUploadFileCallback.onErrorNoAccount(TypeOnlineService.TRAINING_PEAKS);
    }
  }

    /**
     * A 401 never reaches this method, because uploadFile handles it first. Local read or JSON
     * failures in uploadFileTrainingPeaks are reported as 400, so they appear here as "Bad
     * request" rather than as their own error string.
     */
    private HttpResponseModel<String> handleUploadError(int statusCode, String response) {
        HttpResponseModel<String> model = new HttpResponseModel<>();
        switch (statusCode) {
            case 400:
                model.setError("Bad request");
                break;
            case 415:
                model.setError("Unsupported Media Type");
                break;
            case 501:
                model.setError("Not Implemented");
                break;
            case 503:
                model.setError("Service unavailable");
                break;
            default:
                model.setError(response);
                break;
        }
        return model;
    }

    /**
     * The reply body is not examined; every success yields the upload_to_trainingPeaks_success
     * string.
     */
    private HttpResponseModel<String> handleUploadSuccess(String response) {
        HttpResponseModel<String> model = new HttpResponseModel<>();
        model.setResponse(AppApplication.get().getString(R.string.upload_to_trainingPeaks_success));
        return model;
    }

  /**
   * Without a refresh token the upload fails as unauthorized. A failed refresh request clears the
   * account and reports no account. A successful one also clears the old tokens before
   * exchangeToken stores the new pair, so an unparsable reply leaves no account behind and is
   * reported the same way.
   */
  private void handleRefreshToken(final HistoryModel history, final File fitFile, final OnUploadFileCallback onUploadFileCallback) {
    String refreshToken = getRefreshToken();
    if (TextUtils.isEmpty(refreshToken)) {
      handleUnauthorized(onUploadFileCallback);
    } else {
      //refresh
      String clientId = "YOUR_TRAININGPEAKS_CLIENT_ID";
      String clientSecret = "YOUR_TRAININGPEAKS_CLIENT_SECRET";
      String endpoint = TrainingPeaksOAuth2.OAUTH_URL + "/oauth/token";
      TrainingPeaksUploader.this.refreshTrainingPeakAccessToken(clientId, clientSecret, refreshToken, endpoint, new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          TrainingPeaksUploader.this.clearTrainingPeakAccount();
          onUploadFileCallback.onErrorNoAccount(TypeOnlineService.TRAINING_PEAKS);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          TrainingPeaksUploader.this.clearTrainingPeakAccount();
          String errorFromExchange = TrainingPeaksUploader.this.exchangeToken(responseString);
          if (!TextUtils.isEmpty(errorFromExchange)) {
            onUploadFileCallback.onErrorNoAccount(TypeOnlineService.TRAINING_PEAKS);
          } else {
            //upload again
            uploadFile(history, fitFile, onUploadFileCallback, false);
          }
        }
      });
    }

  }

  /**
   * Final unauthorized path: it wipes both tokens, so the next upload reports onErrorNoAccount,
   * and fails this upload with the unauthorized model.
   */
  private void handleUnauthorized(OnUploadFileCallback onUploadFileCallback) {
    clearTrainingPeakAccount();
    HttpResponseModel<String> responseModel = new HttpResponseModel<>();
    responseModel.makeUnauthorized();
    onUploadFileCallback.onUploadFailed(TypeOnlineService.TRAINING_PEAKS, responseModel);
  }

    /**
     * Only the access token decides this; an account with an empty access token but a stored
     * refresh token counts as absent.
     */
    private boolean isExistAccount() {
        String accessToken = getAccessToken();
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Posts a form-encoded refresh_token grant to endpoint; the reply goes to handler unparsed.
     */
    private void refreshTrainingPeakAccessToken(String clientId, String clientSecret, String refreshToken,
                                                String endpoint, final TextHttpResponseHandler handler) {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        LoopjRestClient.post(endpoint, params, header, handler);
    }

    /**
     * Puts the whole file, Base64-encoded, into the Data field and posts the JSON as
     * application/json through the shared client with the bearer header. If reading the file,
     * building the JSON or creating the entity fails, handler.onFailure is called synchronously
     * with 400.
     */
    private void uploadFileTrainingPeaks(String title, final String accessToken, File file, final TextHttpResponseHandler handler) {
        try {
            String fileContent = convertFileToBase64(file);
            HashMap<String, String> headers = makeTrainingPeakHeader(accessToken);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("UploadClient", "QualaRio Cycling");
            jsonParams.put("Filename", file.getName());
            jsonParams.put("Data", fileContent);
            jsonParams.put("Title", title);
            jsonParams.put("Type", "bike");
            StringEntity entity = new StringEntity(jsonParams.toString());
            LoopjRestClient.mClient.post(AppApplication.get(), TrainingPeaksOAuth2.API_URL + "/v1/file", LoopjRestClient.requestHeaders(headers), entity, "application/json", handler);
        } catch (IOException | JSONException e) {
            Log.e(e.toString());
            handler.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, AppApplication.get().getString(R.string.error_upload_training_peak), null);
        }
    }

    private HashMap<String, String> makeTrainingPeakHeader(String accessToken) {
        HashMap<String, String> mTrainingPeakHeader = new HashMap<>();
        mTrainingPeakHeader.put("Content-Type", "application/json");
        mTrainingPeakHeader.put("Authorization", "Bearer " + accessToken);
        return mTrainingPeakHeader;
    }

    /**
     * Reads the file in 8192-byte chunks through a Base64 encoder into memory, so the whole
     * encoded file is held as one string about four thirds the size of the file.
     */
    private String convertFileToBase64(File file) throws IOException {
        String fileContent;
        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing the encoder writes the last partial 3-byte group with padding, so it must happen
        // before toString. For example, a 10-byte file gives three full groups plus one leftover
        // byte, 16 Base64 characters in all.
        output64.close();
        fileContent = output.toString();
        return fileContent;
    }
}
