/*
 * Runs the loopback model classes' REST calls against a BackendServer started on a local port for
 * each test. Each test checks both the reply that reached the callback and the records the server
 * kept, read through server.find. Every test starts with fresh singletons and a fresh server, and
 * RestClient.BASE_URL points at that server before any call. Calls are asynchronous, so each
 * request gets an Outcome callback that records what arrived and blocks in await or success until
 * a callback has run. The register, logIn and addOwnProduct helpers build the customer, session
 * and owned product that most tests need first.
 */
package com.qualario.jetblackpro.models.loopback;

import static com.qualario.jetblackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.rest.RestClient;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.interceptors.RequestStateInterceptor;
import com.qualario.jetblackpro.rest.service.meaning.ServiceMeaningFactory;
import com.qualario.jetblackpro.stubs.BackendServer;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The account, product and installation calls of the loopback models against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackRestTest {
    /**
     * Shared by register and every login, so a test that logs in again or checks a refused login
     * uses the registered credentials.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";

    /**
     * A new server per test, so records from one test never appear in another test's server.find
     * results.
     */
    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        // Singletons would keep an earlier test's Context and database.
        ReflectionHelpers.setStaticField(Connection.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceUtil.class, "instance", null);
        server = new BackendServer();
        server.start();
        // The field is static, so it must be set after start gives the server its port and before
        // the first request; noNetworkReachesOnLocalError overwrites it for its own test only,
        // since the next setUp sets it again.
        RestClient.BASE_URL = server.url();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void registerCreatesTheCustomer() {
        Customer customer = register();
        assertNotNull(customer.getId());
        assertEquals(EMAIL, customer.getEmail());
        // The id the client received must match the only Customers record the server stored.
        assertEquals(customer.getId(), server.find("Customers").get(0).get("id").getAsString());
    }

    @Test
    public void logInSavesTheEmbeddedUser() {
        Customer user = logIn();
        assertEquals(EMAIL, user.getEmail());
        assertEquals("Ann", user.getFirstName());
        // The locally saved token must be the id of the access token record the server issued at
        // login.
        assertEquals(server.find("AccessTokens").get(0).get("id").getAsString(), AccessToken.load(AppApplication.get()));
    }

    @Test
    public void logInWithoutGenderSavesTheUser() {
        Customer user = logIn();
        // Clears the gender on the server first, so the second login receives a customer without
        // one and must still save it locally.
        user.setGender(null);
        Outcome<Customer> update = new Outcome<>();
        assertTrue(user.update(update));
        update.success();
        Outcome<AccessToken> outcome = new Outcome<>();
        Customer.login(EMAIL, PASSWORD, outcome);
        outcome.success();
        // getCurrentUser reads the user saved by the second login, not the object changed above.
        assertNull(Customer.getCurrentUser().getGender());
    }

    @Test
    public void socialLogInSavesTheCustomer() {
        Outcome<Customer> outcome = new Outcome<>();
        Customer.loginGoogle("google-id-token", outcome);
        // The Google token is exchanged for a customer, and that customer must also become the
        // current user.
        assertEquals(outcome.success().body().getId(), Customer.getCurrentUser().getId());
    }

    @Test
    public void updateProfileReachesTheServer() {
        Customer user = logIn();
        user.setFirstName("Beth");
        Outcome<Customer> outcome = new Outcome<>();
        // A false result from update fails the test here rather than in the wait below.
        assertTrue(user.update(outcome));
        assertEquals("Beth", outcome.success().body().getFirstName());
        // Checks the stored record too, not only the echoed body.
        assertEquals("Beth", server.find("Customers").get(0).get("firstName").getAsString());
    }

    @Test
    public void uploadedAvatarIsTheCustomersAvatar() throws IOException {
        Customer user = logIn();
        File file = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs some content to send; its bytes are never checked.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n'});
        }
        Outcome<Avatar> upload = new Outcome<>();
        new Avatar().upload(file, upload);
        assertNotNull(upload.success().body().getMedium());
        Outcome<Avatar> avatar = new Outcome<>();
        // Read back through the logged-in customer, so the upload must be tied to that customer.
        user.getAvatar(avatar);
        assertNotNull(avatar.success().body().getMedium());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        logIn();
        Outcome<ResponseBody> change = new Outcome<>();
        Customer.updatePassword(PASSWORD, "newSecret", change);
        change.success();
        Outcome<AccessToken> oldPassword = new Outcome<>();
        Customer.login(EMAIL, PASSWORD, oldPassword);
        // await instead of success, because a refused login is the expected result here; response
        // holds the 401 reply.
        assertEquals(401, oldPassword.await().response.code());
        Outcome<AccessToken> newPassword = new Outcome<>();
        Customer.login(EMAIL, "newSecret", newPassword);
        newPassword.success();
    }

    @Test
    public void resetPasswordIsAcceptedForAKnownEmail() {
        register();
        Customer customer = new Customer();
        customer.setEmail(EMAIL);
        Outcome<ResponseBody> outcome = new Outcome<>();
        customer.reset(outcome);
        // 204 means the server accepted the request and sent no body.
        assertEquals(204, outcome.success().code());
    }

    @Test
    public void logOutEndsTheSession() {
        logIn();
        Outcome<ResponseBody> outcome = new Outcome<>();
        Customer.logOut(outcome);
        outcome.success();
        assertFalse(Customer.isLoggedIn());
        // The session ends on the server as well, where the access token record is deleted.
        assertTrue(server.find("AccessTokens").isEmpty());
    }

    @Test
    public void productsAreListed() {
        Outcome<List<Product>> outcome = new Outcome<>();
        Product.findAll(outcome);
        List<Product> products = outcome.success().body();
        assertFalse(products.isEmpty());
        assertNotNull(products.get(0).getSku());
        // A product's toString is its name.
        assertEquals(products.get(0).getName(), products.get(0).toString());
    }

    @Test
    public void addedOwnProductIsListedWithItsProduct() {
        Customer user = logIn();
        addOwnProduct(user, "1");
        Outcome<List<CustomerProduct>> outcome = new Outcome<>();
        // Listing by customer id must return the owned product with its product filled in, sku
        // included.
        CustomerProduct.listProductsOfUser(user.getId(), outcome);
        List<CustomerProduct> owned = outcome.success().body();
        assertEquals(1, owned.size());
        assertEquals("1", owned.get(0).getProduct().getId());
        assertNotNull(owned.get(0).getProduct().getSku());
    }

    @Test
    public void updatedOwnProductKeepsItsRecord() {
        CustomerProduct owned = addOwnProduct(logIn(), "1");
        owned.setProductId("2");
        Outcome<CustomerProduct> outcome = new Outcome<>();
        // owned came back from the first upsert, so this upsert must change that record rather
        // than add one; the count of 1 below checks it.
        owned.upsert(outcome);
        assertEquals("2", outcome.success().body().getProductId());
        List<JsonObject> stored = server.find("CustomerProducts");
        assertEquals(1, stored.size());
        assertEquals("2", stored.get(0).get("productId").getAsString());
    }

    @Test
    public void deletedOwnProductIsGone() {
        CustomerProduct owned = addOwnProduct(logIn(), "1");
        Outcome<ResponseBody> outcome = new Outcome<>();
        owned.delete(outcome);
        outcome.success();
        assertTrue(server.find("CustomerProducts").isEmpty());
    }

    @Test
    public void countriesAreFoundByNameAndById() {
        List<String> names = new ArrayList<>();
        // findSync returns its results on the calling thread, with no callback.
        for (Country country : Country.findSync("au")) {
            names.add(country.getName());
        }
        assertTrue(names.contains("Australia"));
        assertTrue(names.contains("Austria"));
        assertFalse(names.contains("Japan"));
        Outcome<Country> outcome = new Outcome<>();
        Country.findById("JPN", outcome);
        assertEquals("Japan", outcome.success().body().getName());
    }

    @Test
    public void riderLevelsAreListed() {
        Outcome<List<RiderLevel>> outcome = new Outcome<>();
        RiderLevel.findAll(outcome);
        List<RiderLevel> levels = outcome.success().body();
        assertFalse(levels.isEmpty());
        assertNotNull(levels.get(0).getId());
        assertNotNull(levels.get(0).toString());
    }

    @Test
    public void installationIsUpserted() {
        Customer user = logIn();
        Outcome<Installation> first = new Outcome<>();
        // Registers the device token for the logged-in customer; sending the same token twice must
        // return the same installation id and keep one record.
        Installation.sendTokenToServer("device-token", first);
        String id = first.success().body().getId();
        Outcome<Installation> again = new Outcome<>();
        Installation.sendTokenToServer("device-token", again);
        assertEquals(id, again.success().body().getId());
        List<JsonObject> stored = server.find("installations");
        assertEquals(1, stored.size());
        assertEquals("device-token", stored.get(0).get("deviceToken").getAsString());
        // The record is tied to the customer who was logged in when the token was sent.
        assertEquals(user.getId(), stored.get(0).get("userId").getAsString());
        assertEquals("android", stored.get(0).get("deviceType").getAsString());
    }

    @Test
    public void refusedLogInReachesOnRemoteError() {
        register();
        Outcome<AccessToken> outcome = new Outcome<>();
        Customer.login(EMAIL, "wrongPassword", outcome);
        assertEquals(401, outcome.await().response.code());
        // A refused login must leave no token saved.
        assertNull(AccessToken.load(AppApplication.get()));
    }

    @Test
    public void refusedSocialLogInReachesOnRemoteError() {
        Outcome<Customer> outcome = new Outcome<>();
        Customer.loginGoogle("", outcome);
        assertEquals(401, outcome.await().response.code());
    }

    @Test
    public void unhandledRemoteErrorShowsTheServerMessage() {
        // Only onSuccess is overridden, so the refused login of a customer that was never
        // registered goes to ErrorHandledCallback's own remote error handling, which must toast
        // the server's message.
        Customer.login(EMAIL, PASSWORD, new ErrorHandledCallback<AccessToken>() {
            @Override
            public void onSuccess(Call<AccessToken> call, Response<AccessToken> response) {
                fail("unknown customer logged in");
            }
        });
        // The toast appears only after the asynchronous reply, so it is polled rather than read at
        // once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("login failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkReachesOnLocalError() throws IOException {
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket when the try ends leaves
        // nothing listening there, so the request fails before any HTTP exchange.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        RestClient.BASE_URL = "http://127.0.0.1:" + closedPort + "/api/";
        Outcome<List<Product>> outcome = new Outcome<>();
        Product.findAll(outcome);
        assertNotNull(outcome.await().localError);
        // A local error has no reply, so response stays null.
        assertNull(outcome.response);
    }

    @Test
    public void requestsAreBroadcastForTheLoadingDialog() {
        final List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Listens for both the request start and request stop actions on the local broadcast
        // manager.
        IntentFilter filter = new IntentFilter(RequestStateInterceptor.ACTION_REQUEST_START);
        filter.addAction(RequestStateInterceptor.ACTION_REQUEST_STOP);
        LocalBroadcastManager.getInstance(AppApplication.get()).registerReceiver(receiver, filter);
        try {
            Outcome<List<Product>> outcome = new Outcome<>();
            Product.findAll(outcome);
            outcome.success();
            // The stop broadcast may arrive after the callback, so success alone is not enough to
            // wait for both.
            waitFor(() -> broadcasts.size() == 2);
        } finally {
            // Unregistered even when an assertion fails, so the receiver cannot collect broadcasts
            // from later tests.
            LocalBroadcastManager.getInstance(AppApplication.get()).unregisterReceiver(receiver);
        }
        Intent start = broadcasts.get(0);
        assertEquals(RequestStateInterceptor.ACTION_REQUEST_START, start.getAction());
        assertEquals(RequestStateInterceptor.ACTION_REQUEST_STOP, broadcasts.get(1).getAction());
        assertEquals(start.getStringExtra(RequestStateInterceptor.EXTRA_URL),
                broadcasts.get(1).getStringExtra(RequestStateInterceptor.EXTRA_URL));
        // The verb and path segments carried by the start broadcast must map to the loading
        // message for the products request.
        assertEquals("Loading products...", ServiceMeaningFactory.getService(
                start.getStringExtra(RequestStateInterceptor.EXTRA_HTTP_VERB),
                start.getStringArrayListExtra(RequestStateInterceptor.EXTRA_PATH_SEGMENTS)).meaning());
    }

    /**
     * Registers the shared customer and returns the server's copy, which carries its id; a false
     * result from register fails the test before any wait.
     */
    private Customer register() {
        Customer customer = new Customer();
        customer.setFirstName("Ann");
        customer.setLastName("Rider");
        customer.setGender(Customer.GENDER_FEMALE);
        customer.setEmail(EMAIL);
        customer.setPassword(PASSWORD);
        customer.setRepeatPassword(PASSWORD);
        customer.setWeight(60);
        customer.setHeight(170);
        Outcome<Customer> outcome = new Outcome<>();
        assertTrue(customer.register(outcome));
        return outcome.success().body();
    }

    /**
     * Registers and logs in; returns the locally saved user.
     */
    private Customer logIn() {
        register();
        Outcome<AccessToken> outcome = new Outcome<>();
        Customer.login(EMAIL, PASSWORD, outcome);
        outcome.success();
        // Returns the locally saved user rather than the login reply, which is an AccessToken.
        return Customer.getCurrentUser();
    }

    /**
     * Creates an owned product for the given customer through upsert and returns the server's
     * copy, whose id lets later upserts and deletes reach the same record.
     */
    private CustomerProduct addOwnProduct(Customer user, String productId) {
        CustomerProduct owned = new CustomerProduct();
        owned.setCustomerId(user.getId());
        owned.setProductId(productId);
        owned.setRegisterDate(System.currentTimeMillis());
        Outcome<CustomerProduct> outcome = new Outcome<>();
        owned.upsert(outcome);
        return outcome.success().body();
    }

    /**
     * Records what reached the callback; every error counts as handled.
     */
    private static class Outcome<T> extends ErrorHandledCallback<T> {
        /**
         * Set by whichever callback runs; await polls it.
         */
        private boolean done;
        /**
         * Holds the reply for both success and remote error, so tests can read codes such as 401.
         */
        private Response<T> response;
        /**
         * Set only by onLocalError, when no reply arrived.
         */
        private Throwable localError;

        @Override
        public void onSuccess(Call<T> call, Response<T> response) {
            this.response = response;
            done = true;
        }

        @Override
        public boolean onRemoteError(Call<T> call, Response<T> response) {
            this.response = response;
            done = true;
            // Returning true marks the error handled, so the base class's own reaction, the toast
            // seen in unhandledRemoteErrorShowsTheServerMessage, is left out.
            return true;
        }

        @Override
        public boolean onLocalError(Call<T> call, Throwable t) {
            localError = t;
            done = true;
            return true;
        }

        /**
         * Blocks through waitFor until a callback has set done, then returns this so calls can be
         * chained.
         */
        Outcome<T> await() {
            waitFor(() -> done);
            return this;
        }

        Response<T> success() {
            await();
            // Checked before response, which is null after a local error, so such a failure
            // reports the error instead of throwing a NullPointerException on response.code().
            assertNull(localError);
            assertTrue("HTTP " + response.code(), response.isSuccessful());
            return response;
        }
    }
}
