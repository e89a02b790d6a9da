/*
 * Runs the OAuth2 authorization-code sign-in inside one WebView and turns its outcome into the
 * activity result. onCreate picks the OAuth2Server from mType, installs a client that watches for
 * the redirect and loads the authorize page. A caught code goes to exchangeCode, which posts it to
 * the token URL asynchronously, and both reply paths end in finishWithError. mType and mServer are
 * set once in onCreate and read by every later step, so the redirect check and the token request
 * use the same server instance that built the page.
 */
package com.qualario.jetblackpro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.onlineservice.LoopjRestClient;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.oauth2.OAuth2Server;
import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.onlineservice.oauth2.TrainingPeaksOAuth2;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.qualario.jetblackpro.onlineservice.upload.TrainingPeaksUploader;
import com.qualario.jetblackpro.utils.ToastUtil;

import org.apache.http.Header;

/**
 * Links the Strava or TrainingPeaks account named by the extra "type_online_service": the
 * provider's sign-in page runs in a WebView, its redirect to the app's redirect URI brings the
 * code, and the code is exchanged for tokens, which the uploader stores. Returns RESULT_OK with
 * "response_online_service" once the account is stored; anything else cancels.
 */
public class OnlineServiceActivity extends BaseActionBarActivity {

    private TypeOnlineService mType;
    private OAuth2Server mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = (TypeOnlineService) getIntent().getSerializableExtra("type_online_service");
        // Anything but STRAVA, including a missing extra, gets TrainingPeaks.
        mServer = mType == TypeOnlineService.STRAVA ? new StravaOauth2() : new TrainingPeaksOAuth2();
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs return false so the WebView loads the provider's pages itself; the
                // prefix test catches the redirect whatever query string follows it.
                if (!url.startsWith(mServer.getRedirectUri())) {
                    return false;
                }
                // A refused sign-in comes back without a code; a redirect without the state this
                // request sent is not its answer.
                String code = Uri.parse(url).getQueryParameter("code");
                // Either failure finishes with no result set, which leaves the default
                // RESULT_CANCELED.
                if (code == null || !TextUtils.equals(Uri.parse(url).getQueryParameter("state"), mServer.getState())) {
                    finish();
                } else {
                    exchangeCode(code);
                }
                // True stops the WebView from loading the redirect URI itself.
                return true;
            }
        });
        // A null extra adds nothing; otherwise it is joined with a leading ampersand after the
        // fixed parameters.
        String extra = mServer.getAuthExtra() == null ? "" : "&" + mServer.getAuthExtra();
        webView.loadUrl(mServer.getAuthUrl() + "?client_id=" + mServer.getClientId() + "&response_type=code&redirect_uri="
                + Uri.encode(mServer.getRedirectUri()) + extra);
    }

    private void exchangeCode(String code) {
        RequestParams params = new RequestParams();
        params.put("client_id", mServer.getClientId());
        params.put("client_secret", mServer.getClientSecret());
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        params.put("redirect_uri", mServer.getRedirectUri());
        // redirect_uri repeats the value sent to the authorize page, which the OAuth2 token
        // request must match.
        LoopjRestClient.post(mServer.getTokenUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // exchangeToken returns null once the tokens are stored and a message otherwise,
                // so its result is passed on unchanged as the error argument.
                finishWithError(mType == TypeOnlineService.STRAVA ? StravaUploader.getInstance().exchangeToken(responseString)
                        : TrainingPeaksUploader.getInstance().exchangeToken(responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any HTTP or network failure shows the provider's token error and finishes
                // cancelled.
                finishWithError(getString(mType == TypeOnlineService.STRAVA ? R.string.strava_get_token_error
                        : R.string.training_peak_get_token_error));
            }
        });
    }

    /**
     * A null error means the account is stored.
     */
    private void finishWithError(String error) {
        if (error == null) {
            setResult(RESULT_OK, new Intent().putExtra("response_online_service", mType));
        } else {
            ToastUtil.show(error);
        }
        finish();
    }
}
