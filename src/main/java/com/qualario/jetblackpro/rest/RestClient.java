/*
 * Builds one OkHttp client with two interceptors and one Retrofit instance on top of it, then
 * creates every backend service from that instance. All services therefore share the same base
 * URL, JSON rules and headers. Gson maps only Expose fields, so model fields without that
 * annotation stay local. Responses reach enqueue callbacks on the main thread through an executor
 * backed by a Handler.
 */
package com.qualario.jetblackpro.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.qualario.jetblackpro.models.loopback.AccessToken;
import com.qualario.jetblackpro.rest.interceptors.RequestStateInterceptor;
import com.qualario.jetblackpro.rest.service.AvatarService;
import com.qualario.jetblackpro.rest.service.CountryService;
import com.qualario.jetblackpro.rest.service.CustomerProductService;
import com.qualario.jetblackpro.rest.service.CustomerService;
import com.qualario.jetblackpro.rest.service.InstallationService;
import com.qualario.jetblackpro.rest.service.ProductService;
import com.qualario.jetblackpro.rest.service.RiderLevelService;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services of the LoopBack backend. Requests carry the saved access token; callbacks run
 * on the main thread.
 */
public class RestClient {

    /**
     * Read when a client is built. Exactly one path segment (the API root) before the model names.
     */
    public static String BASE_URL = "http://127.0.0.1:3000/api/";

    /**
     * Each service is created once in the constructor from the shared Retrofit instance.
     */
    private final CustomerService mCustomerService;
    private final AvatarService mAvatarService;
    private final InstallationService mInstallationService;
    private final CustomerProductService mCustomerProductService;
    private final ProductService mProductService;
    private final CountryService mCountryService;
    private final RiderLevelService mRiderLevelService;

    public RestClient(final Context context) {
        // Interceptors run in the order they are added, so RequestStateInterceptor sees each
        // request before the Authorization header is added.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RequestStateInterceptor(context))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Loaded on every request rather than cached, so a token saved later is
                        // picked up without rebuilding the client.
                        String accessToken = AccessToken.load(context);
                        if (accessToken != null) {
                            // The token goes into Authorization as it is, with no scheme prefix.
                            // When no token is saved, the request goes out without the header.
                            request = request.newBuilder().header("Authorization", accessToken).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        // The main-looper Handler makes enqueue callbacks run on the UI thread. Blocking execute()
        // calls do not use this executor and return on the calling thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit requires the base URL to end in "/" so that relative endpoint paths resolve
        // beneath it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();

        // create returns a proxy that turns the interface's annotated methods into HTTP calls.
        mCustomerService = retrofit.create(CustomerService.class);
        mAvatarService = retrofit.create(AvatarService.class);
        mInstallationService = retrofit.create(InstallationService.class);
        mCustomerProductService = retrofit.create(CustomerProductService.class);
        mProductService = retrofit.create(ProductService.class);
        mCountryService = retrofit.create(CountryService.class);
        mRiderLevelService = retrofit.create(RiderLevelService.class);
    }

    public CustomerService getCustomerService() {
        return mCustomerService;
    }

    public AvatarService getAvatarService() {
        return mAvatarService;
    }

    public InstallationService getInstallationService() {
        return mInstallationService;
    }

    public CustomerProductService getCustomerProductService() {
        return mCustomerProductService;
    }

    public ProductService getProductService() {
        return mProductService;
    }

    public CountryService getCountryService() {
        return mCountryService;
    }

    public RiderLevelService getRiderLevelService() {
        return mRiderLevelService;
    }
}
