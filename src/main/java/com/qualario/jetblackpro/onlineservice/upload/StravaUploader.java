/*
 * Talks to the Strava REST API through one shared instance: it stores OAuth tokens from token
 * replies, uploads a ride as a FIT file, and fetches segment data. Every request goes through
 * refreshAccessTokenIfExpired. That method either runs the request at once, or posts the stored
 * refresh token, saves the new tokens via exchangeToken and only then runs the request. The
 * request then reads the access token from PreferenceUtil again. An upload generates the FIT file
 * with the shared generator, posts it, and deletes it once Strava replies. It then turns the reply
 * into an HttpResponseModel for OnUploadFileCallback, and a 401 reply wipes the stored account.
 */
package com.qualario.jetblackpro.onlineservice.upload;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.onlineservice.AthleteStrava;
import com.qualario.jetblackpro.onlineservice.HttpResponseModel;
import com.qualario.jetblackpro.onlineservice.LoopjRestClient;
import com.qualario.jetblackpro.onlineservice.RefreshTokenCallback;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.file.HistoryFileGenerator;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;

import timber.log.Timber;

public class StravaUploader {

  /**
   * Created lazily by getInstance, so the single generator below is shared by every upload and by
   * cancelUpload.
   */
  private static StravaUploader instance;
  private HistoryFileGenerator generator = new HistoryFileGenerator();

  public static StravaUploader getInstance() {
    if (instance == null) {
      instance = new StravaUploader();
    }
    return instance;
  }

  private StravaUploader() {
  }

  /**
   * Returns null after storing the tokens, or the strava_get_token_error string when the body is
   * not a JSON object or access_token, refresh_token or expires_at is missing.
   */
  public String exchangeToken(String response) {
    Timber.tag("strava").d("Exchange token");
    JsonParser jsonParser = new JsonParser();
    Gson gson = new Gson();
    try {
      JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
      String accessToken = jsonObject.get("access_token").getAsString();
      String refreshToken = jsonObject.get("refresh_token").getAsString();
      long expiresAt = jsonObject.get("expires_at").getAsLong();
      AthleteStrava athlete = null;
      // expires_at is stored in milliseconds so isStravaTokenExpired can compare it with
      // System.currentTimeMillis(); for example 3600 becomes 3600000.
      expiresAt = expiresAt * 1000;
      // The athlete block is optional here, so a refresh response without it keeps the stored athlete
      // (saveStravaAccount ignores a null athlete).
      if (jsonObject.has("athlete")) {
        athlete = gson.fromJson(jsonObject.get("athlete").getAsJsonObject(), AthleteStrava.class);
      }
      saveStravaAccount(accessToken, refreshToken, expiresAt, athlete);
    } catch (Exception e) {
      e.printStackTrace();
      return AppApplication.get().getString(R.string.strava_get_token_error);
    }

    return null;
  }

  /**
   * With no stored access token this reports onErrorNoAccount at once and generates nothing.
   * Otherwise the file is generated only after the token check or refresh succeeds, so no file is
   * built for an account that cannot upload.
   */
  public void upload(final HistoryModel history, final OnUploadFileCallback onUploadFileCallback) {
    String stravaToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaAccessToken();
    if (!TextUtils.isEmpty(stravaToken)) {
      // refreshAccessTokenIfExpired only ever calls this handler's onFailure, so any refresh
      // problem becomes an unauthorized upload failure, and onSuccess has nothing to do.
      refreshAccessTokenIfExpired(new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          HttpResponseModel<String> responseModel = new HttpResponseModel<>();
          responseModel.makeUnauthorized();
          onUploadFileCallback.onUploadFailed(TypeOnlineService.STRAVA, responseModel);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
        }
      }, new RefreshTokenCallback() {
        @Override
        public void onSuccess() {
          String workoutFile = history.getWorkoutFile();
          // The generated file goes to uploadFile, which deletes it once Strava answers.
          generator.generateFITFile(null, workoutFile, history, new OnGenerate() {
            @Override
            public void onGenerateSuccess(File file) {
              uploadFile(history, file, onUploadFileCallback);
            }

            @Override
            public void onGenerateFailure() {
              onUploadFileCallback.onErrorGenerateFile(TypeOnlineService.STRAVA);
            }
          });
        }
      });
    } else {
      onUploadFileCallback.onErrorNoAccount(TypeOnlineService.STRAVA);
    }
  }

  /**
   * Acts on the shared generator, so it affects whichever upload is generating its file at the
   * time; a request already posted is not touched here.
   */
  public void cancelUpload() {
    generator.destroy();
  }

  /**
   * The caller's handler does double duty for all three segment requests. If the token cannot be
   * refreshed, it gets a 401 with an empty body and null headers; otherwise it gets the API
   * response itself.
   */
  public void getSegmentStarred(final TextHttpResponseHandler responseHandler) {
    refreshAccessTokenIfExpired(responseHandler, new RefreshTokenCallback() {
      @Override
      public void onSuccess() {
        String accessToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaAccessToken();
        LoopjRestClient.get(StravaOauth2.BASE_URL + "/api/v3/segments/starred", null,
            makeStravaHeader(accessToken), responseHandler);
      }
    });
  }

  public void getSegmentDirector(final int segmentId, final TextHttpResponseHandler responseHandler) {
    refreshAccessTokenIfExpired(responseHandler, new RefreshTokenCallback() {
      @Override
      public void onSuccess() {
        String accessToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaAccessToken();
        // segmentId goes into the path; for example 42 gives
        // /api/v3/segments/42/streams/latlng,altitude.
        LoopjRestClient.get(String.format(Locale.getDefault(), StravaOauth2.BASE_URL + "/api/v3/segments/%d/streams/latlng,altitude", segmentId), null,
            makeStravaHeader(accessToken), responseHandler);
      }
    });
  }

  public void getSegmentOnMap(final String bound, final TextHttpResponseHandler responseHandler) {
    refreshAccessTokenIfExpired(responseHandler, new RefreshTokenCallback() {
      @Override
      public void onSuccess() {
        RequestParams params = new RequestParams();
        // bound is passed unchanged as the bounds parameter; the activity_type filter is already
        // part of the URL.
        params.add("bounds", bound);
        String accessToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaAccessToken();
        LoopjRestClient.get(StravaOauth2.BASE_URL + "/api/v3/segments/explore?activity_type=riding", params,
            makeStravaHeader(accessToken), responseHandler);
      }
    });
  }

  /**
   * Runs callback synchronously while the stored expiry is still ahead. Otherwise it needs a
   * refresh token: without one, nextHandler fails at once with 401; with one, it posts a
   * refresh_token grant and runs callback only from the success reply. Callers therefore cannot
   * assume callback has run when this method returns.
   */
  private void refreshAccessTokenIfExpired(final TextHttpResponseHandler nextHandler, final RefreshTokenCallback callback) {
    if (!isStravaTokenExpired()) {
      callback.onSuccess();
    } else {
      String refreshToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaRefreshToken();
      if (TextUtils.isEmpty(refreshToken)) {
        nextHandler.onFailure(HttpURLConnection.HTTP_UNAUTHORIZED, null, "", null);
      } else {
        HashMap<String, String> mStravaHeader = new HashMap<>();
        mStravaHeader.put("Content-Type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();
        params.put("client_id", "YOUR_STRAVA_CLIENT_ID");
        params.put("client_secret", "YOUR_STRAVA_CLIENT_SECRET");
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        LoopjRestClient.post(StravaOauth2.BASE_URL + "/oauth/token", params, mStravaHeader, new TextHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Every refresh failure is reported as 401 with an empty body and null headers,
            // whatever the real status was.
            nextHandler.onFailure(HttpURLConnection.HTTP_UNAUTHORIZED, null, "", null);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Timber.tag("strava").d("Exchange token in refresh");
            // When the reply parses, the new tokens and expiry are stored here before callback
            // runs, so the callback's own preference read sees the fresh access token.
            exchangeToken(responseString);
            callback.onSuccess();
          }
        });
      }
    }
  }

  /**
   * expiresAt must already be in milliseconds, because isStravaTokenExpired compares it with the
   * current time.
   */
  private void saveStravaAccount(String accessToken, String refreshToken, long expiresAt, AthleteStrava athlete) {
    PreferenceUtil.getInstance(AppApplication.get()).setStravaAccessToken(accessToken);
    PreferenceUtil.getInstance(AppApplication.get()).setStravaRefreshToken(refreshToken);
    PreferenceUtil.getInstance(AppApplication.get()).setStravaExpiresAt(expiresAt);
    PreferenceUtil.getInstance(AppApplication.get()).saveStravaAccount(athlete);
  }

  /**
   * The -1 expiry makes isStravaTokenExpired report expired, and the null refresh token then makes
   * later segment requests fail with 401 without a network call. The null access token makes
   * upload report no account.
   */
  private void clearStravaAccount() {
    PreferenceUtil.getInstance(AppApplication.get()).setStravaAccessToken(null);
    PreferenceUtil.getInstance(AppApplication.get()).setStravaRefreshToken(null);
    PreferenceUtil.getInstance(AppApplication.get()).setStravaExpiresAt(-1);
    PreferenceUtil.getInstance(AppApplication.get()).clearStravaAccount();
  }

  /**
   * The file is deleted in both outcomes before the callback fires, so callers only ever receive
   * the parsed HttpResponseModel.
   */
  private void uploadFile(HistoryModel history, final File fitFile, final OnUploadFileCallback onUploadFileCallback) {
    String accessToken = PreferenceUtil.getInstance(AppApplication.get()).getStravaAccessToken();
    uploadFileStrava(history.getTitle(), accessToken, fitFile, new TextHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        if (fitFile != null) {
          fitFile.delete();
        }

        HttpResponseModel<String> response = handleUploadError(statusCode, responseString);
        onUploadFileCallback.onUploadFailed(TypeOnlineService.STRAVA, response);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        if (fitFile != null) {
          fitFile.delete();
        }

        HttpResponseModel<String> response = handleUploadSuccess(responseString);
        onUploadFileCallback.onUploadSuccess(TypeOnlineService.STRAVA, response);
      }
    });
  }

  /**
   * A 401 clears the stored account and yields the unauthorized model. Any other status takes its
   * message from the JSON error field, or, when that is absent or JSON null, from the field names
   * in the errors array.
   */
  private HttpResponseModel<String> handleUploadError(int statusCode, String response) {
    HttpResponseModel<String> model = new HttpResponseModel<>();
    switch (statusCode){
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        model = handleUnauthorized();
        break;
      default:
        try {
          JsonParser jsonParser = new JsonParser();
          JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();

          JsonElement error = jsonObject.get("error");
          if (error instanceof JsonNull || error == null) {
            JsonArray errorArray = jsonObject.getAsJsonArray("errors");
            if (errorArray != null) {
              // Field names are joined with no separator; for example errors
              // [{"field":"file"},{"field":"name"}] gives "filename", and an entry with an empty
              // field adds nothing.
              StringBuilder stringBuilder = new StringBuilder("");
              for (JsonElement e : errorArray) {
                JsonObject objectError = e.getAsJsonObject();
                String field = objectError.get("field").getAsString();
                if (!TextUtils.isEmpty(field)) {
                  stringBuilder.append(field);
                }
              }
              model.setError(stringBuilder.toString());
            }
          } else {
            model.setError(error.getAsString());
          }
        } catch (Exception e) {
          // A body that is not a JSON object, or an errors entry without a field, ends up here.
          model.setError("");
        } finally {
          // Runs after both the parsed and the failed path. If the model still reports no error,
          // it uses the raw body, or the upload_error string when the body is null or empty.
          if (!model.hasError()) {
            if (TextUtils.isEmpty(response)) {
              model.setError(AppApplication.get().getString(R.string.upload_error));
            } else {
              model.setError(response);
            }
          }
        }
        break;
    }

    return model;
  }

  private HttpResponseModel<String> handleUnauthorized() {
    clearStravaAccount();
    HttpResponseModel<String> model = new HttpResponseModel<>();
    model.makeUnauthorized();
    return model;
  }

  /**
   * Uses the reply's status text as the message. It falls back to the upload_to_strava_success
   * string when status is absent or JSON null, or when the body cannot be parsed.
   */
  private HttpResponseModel<String> handleUploadSuccess(String response) {
    HttpResponseModel<String> model = new HttpResponseModel<>();
    try {
      JsonParser jsonParser = new JsonParser();
      JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
      JsonElement status = jsonObject.get("status");
      if (status instanceof JsonNull || status == null) {
        model.setResponse(AppApplication.get().getString(R.string.upload_to_strava_success));
      } else {
        model.setResponse(status.getAsString());
      }
    } catch (Exception e) {
      model.setResponse(AppApplication.get().getString(R.string.upload_to_strava_success));
    }
    return model;
  }

  /**
   * A negative stored expiry, such as the -1 written by clearStravaAccount, counts as expired.
   * Otherwise the token is expired only when the stored millisecond time is strictly before now.
   */
  private boolean isStravaTokenExpired() {
    long expiresAt = PreferenceUtil.getInstance(AppApplication.get()).getStravaExpiresAt();
    Timber.tag("strava").d("Expires at: " + expiresAt);

    if (expiresAt < 0) {
      return true;
    }
    long current = System.currentTimeMillis();
    Timber.tag("strava").d("Current: " + current);

    return expiresAt < current;
  }

  private HashMap<String, String> makeStravaHeader(String accessToken) {
    HashMap<String, String> mAuthenHeader = new HashMap<>();
    mAuthenHeader.put("Authorization", "Bearer " + accessToken);
    return mAuthenHeader;
  }

  /**
   * Posts a multipart upload carrying the ride type, FIT format, title, trainer flag and the file,
   * with a bearer header.
   */
  private void uploadFileStrava(String title, final String accessToken, File file, final TextHttpResponseHandler handler) {
    RequestParams params = new RequestParams();
    params.put("activity_type", "ride");
    params.put("data_type", "fit");
    params.put("name", title);
    try {
      // Attaching the file can throw FileNotFoundException. handler.onFailure is then called
      // synchronously with 400 and the error_upload_strava string, so the caller sees it on its
      // normal failure path.
      params.put("file", file);
      params.put("trainer", "1");
      HashMap<String, String> mAuthenHeader = new HashMap<>();
      mAuthenHeader.put("Authorization", "Bearer " + accessToken);

      LoopjRestClient.post(StravaOauth2.BASE_URL + "/api/v3/uploads", params, mAuthenHeader, handler);
    } catch (FileNotFoundException e) {
      Log.e(e.toString());
      handler.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, AppApplication.get().getString(R.string.error_upload_strava), null);
    }
  }
}
