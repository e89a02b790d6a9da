/*
 * Exercises the OAuth2 token exchange, the Strava and TrainingPeaks uploads and the Strava segment
 * calls end to end against a local OnlineServiceServer under Robolectric. setUp calls
 * TestSupport.reset, starts the server and points the static endpoint fields of both OAuth2
 * classes at it; tearDown shuts it down. Tests get tokens through requestToken, which walks the
 * authorize, redirect and token steps of OnlineServiceActivity over plain HTTP, then call the
 * uploaders. Replies arrive on callbacks that fill an array slot or an Outcome, and await keeps
 * polling until they are filled or 20 seconds pass.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmin.fit.Decode;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qualario.jetblackpro.activities.OnlineServiceActivity;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.listeners.RequestSegmentDetailListener;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.onlineservice.HttpResponseModel;
import com.qualario.jetblackpro.onlineservice.LoopjRestClient;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.oauth2.OAuth2Server;
import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.onlineservice.oauth2.TrainingPeaksOAuth2;
import com.qualario.jetblackpro.onlineservice.upload.OnUploadFileCallback;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.qualario.jetblackpro.onlineservice.upload.TrainingPeaksUploader;
import com.qualario.jetblackpro.stubs.OnlineServiceServer;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Linking Strava and TrainingPeaks, uploading a ride to them and reading Strava segments, against
 * the online service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
    private OnlineServiceServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new OnlineServiceServer();
        server.start();
        // The endpoint fields are static, so they are set here before any test builds a
        // StravaOauth2 or TrainingPeaksOAuth2 and stay pointed at this run's server.
        StravaOauth2.BASE_URL = server.stravaUrl();
        TrainingPeaksOAuth2.OAUTH_URL = server.trainingPeaksOAuthUrl();
        TrainingPeaksOAuth2.API_URL = server.trainingPeaksApiUrl();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void stravaTokenExchangeThenFitUpload() throws Exception {
        // A null return means the token reply was accepted and stored, as the preference checks
        // below confirm.
        assertNull(StravaUploader.getInstance().exchangeToken(requestToken(new StravaOauth2())));
        PreferenceUtil preferences = PreferenceUtil.getInstance(AppApplication.get());
        assertFalse(preferences.getStravaAccessToken().isEmpty());
        // The expiry is compared with System.currentTimeMillis, so it is held in milliseconds and
        // must lie more than an hour ahead.
        assertTrue(preferences.getStravaExpiresAt() > System.currentTimeMillis() + 3600_000);

        Outcome outcome = new Outcome();
        StravaUploader.getInstance().upload(ride(), outcome);
        await(() -> outcome.text != null);
        assertEquals("success Your activity is still being processed.", outcome.text);
        OnlineServiceServer.Upload upload = server.uploads().get(0);
        // Strava's form carries the type as ride, the format as fit, the history title as name and
        // trainer as 1.
        assertEquals(Arrays.asList("ride", "fit", "Evening Ride", "1"), Arrays.asList(upload.fields.get("activity_type"),
                upload.fields.get("data_type"), upload.fields.get("name"), upload.fields.get("trainer")));
        // The posted bytes must pass the FIT SDK's integrity check, so a truncated or unencoded
        // file fails here.
        assertTrue(new Decode().checkFileIntegrity(new ByteArrayInputStream(upload.file)));
        // The file sent under upload.fileName must not be left in the workout folder once the
        // upload has reported.
        assertFalse(new File(Key.FOLDER_WORKOUT_PATH, upload.fileName).exists());
    }

    @Test
    public void eachStravaSignInSendsANewState() {
        Intent intent = new Intent(AppApplication.get(), OnlineServiceActivity.class)
                .putExtra("type_online_service", TypeOnlineService.STRAVA);
        String[] states = new String[2];
        for (int i = 0; i < states.length; i++) {
            // Each pass builds a fresh activity, and so a fresh OAuth2Server, from the same
            // intent.
            OnlineServiceActivity activity = Robolectric.buildActivity(OnlineServiceActivity.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // The state is read back from the URL the WebView was told to load.
            states[i] = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        }
        // Equal states would let a redirect from one sign-in pass the other's state check.
        assertNotEquals(states[0], states[1]);
    }

    @Test
    public void trainingPeaksUploadRefreshesTheTokenOnceOn401() throws Exception {
        assertNull(TrainingPeaksUploader.getInstance().exchangeToken(requestToken(new TrainingPeaksOAuth2())));
        PreferenceUtil preferences = PreferenceUtil.getInstance(AppApplication.get());
        String firstToken = preferences.getTrainingPeakAccessToken();
        // The server now refuses the tokens just issued, so the first file post gets 401.
        server.expireAccessTokens();
        // Calls made so far belong to the token exchange; only those after this index are
        // compared.
        int before = server.calls().size();

        Outcome outcome = new Outcome();
        TrainingPeaksUploader.getInstance().upload(ride(), outcome);
        await(() -> outcome.text != null);
        assertEquals("success " + AppApplication.get().getString(R.string.upload_to_trainingPeaks_success), outcome.text);
        List<String> calls = server.calls();
        // Exactly one 401, one refresh and one retried post answered 201; a second refresh or
        // retry would lengthen the list.
        assertEquals(Arrays.asList("POST /trainingpeaks-api/v1/file 401", "POST /trainingpeaks-oauth/oauth/token 200",
                "POST /trainingpeaks-api/v1/file 201"), calls.subList(before, calls.size()));
        // The refreshed token must have replaced the stored one.
        assertNotEquals(firstToken, preferences.getTrainingPeakAccessToken());
        OnlineServiceServer.Upload upload = server.uploads().get(0);
        // TrainingPeaks names its fields UploadClient, Title and Type, unlike Strava's.
        assertEquals(Arrays.asList("QualaRio Cycling", "Evening Ride", "bike"), Arrays.asList(upload.fields.get("UploadClient"),
                upload.fields.get("Title"), upload.fields.get("Type")));
        assertTrue(new Decode().checkFileIntegrity(new ByteArrayInputStream(upload.file)));
    }

    @Test
    public void starredSegmentsTheirStreamsAndExplore() throws Exception {
        assertNull(StravaUploader.getInstance().exchangeToken(requestToken(new StravaOauth2())));
        String[] starred = new String[1];
        StravaUploader.getInstance().getSegmentStarred(into(starred));
        await(() -> starred[0] != null);
        // The starred reply is a JSON array, parsed straight into segment models.
        SegmentExploreModel[] segments = new Gson().fromJson(starred[0], SegmentExploreModel[].class);
        assertEquals(2, segments.length);
        assertEquals("Observatory Hill Climb", segments[0].getName());

        SegmentExploreModel[] detailed = new SegmentExploreModel[1];
        // requestDetail fetches the segment's streams and hands the filled model back; a failure
        // fails the test.
        segments[0].requestDetail(new RequestSegmentDetailListener() {
            @Override
            public void onRequestSuccess(SegmentExploreModel segment) {
                detailed[0] = segment;
            }

            @Override
            public void onRequestFailure() {
                fail("segment streams failed");
            }
        });
        await(() -> detailed[0] != null);
        SegmentExploreModel segment = detailed[0];
        assertEquals(11, segment.getMiddle_latlng().size());
        assertEquals(-33.8590f, segment.getMiddle_latlng().get(0)[0], 1e-4);
        // The last cumulative distance, index 10 of 11, must be within 0.5 of the segment's total
        // distance.
        assertEquals(segment.getDistance(), segment.getDistances().get(10), 0.5);
        assertEquals(Arrays.asList(10f, 42f), Arrays.asList(segment.getElevations().get(0), segment.getElevations().get(10)));
        // Asking for the position at the full distance must land on the end point's longitude.
        assertEquals(segment.getEnd_latlng()[1], segment.getLocationFromDistance(segment.getDistance())[1], 1e-4);

        String[] explored = new String[1];
        // The bounds are four comma-separated coordinates; the explore reply wraps its list in a
        // segments object.
        StravaUploader.getInstance().getSegmentOnMap("-33.87,151.20,-33.84,151.22", into(explored));
        await(() -> explored[0] != null);
        assertEquals(2, JsonParser.parseString(explored[0]).getAsJsonObject().getAsJsonArray("segments").size());
    }

    /**
     * Does what the sign-in screen does: opens the authorize page, takes the code from the redirect
     * and exchanges it for tokens; returns the token response.
     */
    private static String requestToken(OAuth2Server service) throws Exception {
        String extra = service.getAuthExtra() == null ? "" : "&" + service.getAuthExtra();
        HttpURLConnection authorize = (HttpURLConnection) new URL(service.getAuthUrl() + "?client_id="
                + service.getClientId() + "&response_type=code&redirect_uri=" + Uri.encode(service.getRedirectUri())
                + extra).openConnection();
        // Redirects are not followed, so the Location header holding the code can be read instead
        // of being fetched.
        authorize.setInstanceFollowRedirects(false);
        // Reading the header sends the request.
        Uri redirect = Uri.parse(authorize.getHeaderField("Location"));
        // The authorize page must answer with the app's redirect URI plus a query.
        assertTrue(redirect.toString().startsWith(service.getRedirectUri() + "?"));
        RequestParams params = new RequestParams();
        params.put("client_id", service.getClientId());
        params.put("client_secret", service.getClientSecret());
        params.put("code", redirect.getQueryParameter("code"));
        params.put("grant_type", "authorization_code");
        String[] response = new String[1];
        // into fails the test on any non-success reply, so a response that does come back is
        // always a success body.
        LoopjRestClient.post(service.getTokenUrl(), params, into(response));
        await(() -> response[0] != null);
        return response[0];
    }

    /**
     * Returns a handler that writes the body into slot 0 of the given array, which callers poll
     * through await; a failure status fails the test with its code and body.
     */
    private static TextHttpResponseHandler into(String[] body) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                body[0] = responseString;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                fail("HTTP " + statusCode + " " + responseString);
            }
        };
    }

    /**
     * A ride dated now, titled Evening Ride, with time 300 × 1000 = 300000 and a workout file from
     * TestSupport.recordRide with the same 300.
     */
    private static HistoryModel ride() {
        HistoryModel history = new HistoryModel();
        history.setTitle("Evening Ride");
        history.setDate(new Date());
        history.setTime(300 * 1000f);
        history.setWorkoutFile(TestSupport.recordRide(300));
        return history;
    }

    /**
     * Runs the main looper until the background work has reported back.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s from the first call; the assertion ends the test with timed out
        // once it passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Between checks TestSupport.idle runs and the thread sleeps 10 ms, so the condition
            // is polled roughly every 10 ms.
            TestSupport.idle();
            Thread.sleep(10);
        }
    }

    /**
     * The upload's outcome as text, e.g. "success <message>" or "failed <error>".
     */
    private static class Outcome implements OnUploadFileCallback {
        /**
         * Stays null until one of the four callbacks fires, which is what await waits for.
         */
        String text;

        @Override
        public void onUploadSuccess(TypeOnlineService type, HttpResponseModel<String> response) {
            text = "success " + response.getResponse();
        }

        @Override
        public void onUploadFailed(TypeOnlineService type, HttpResponseModel<String> response) {
            text = "failed " + response.getError();
        }

        @Override
        public void onErrorNoAccount(TypeOnlineService type) {
            // The no-account and no-file cases get fixed texts so a failed assertion shows which
            // path ran.
            text = "no account";
        }

        @Override
        public void onErrorGenerateFile(TypeOnlineService type) {
            text = "no file";
        }
    }
}
