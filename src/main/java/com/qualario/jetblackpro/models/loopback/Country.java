/*
 * Gson fills only the Expose fields from country JSON returned by the backend service that the
 * app's RestClient provides. findById is asynchronous and reports through an error-handling
 * callback. findSync blocks the calling thread, so it must not run on the main thread.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.service.CountryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * A country; its alpha-3 code is the id customers refer to.
 */
public class Country {
    /**
     * Cap on the number of countries returned per search.
     */
    private static final int MAX_RESULTS = 10;

    @Expose
    private String name;
    @Expose
    private String alpha3;

    private static CountryService getCountryService() {
        return AppApplication.get().getRestClient().getCountryService();
    }

    public static void findById(String id, ErrorHandledCallback<Country> callback) {
        getCountryService().findById(id).enqueue(callback);
    }

    /**
     * Blocking: countries whose name starts with the query. Empty on any error, never null.
     */
    public static List<Country> findSync(String query) {
        try {
            // The appended % turns the query into a prefix match; for example, "Ger" is sent as
            // "Ger%" with a limit of 10.
            Response<List<Country>> response = getCountryService().findByNameLike(query + "%", MAX_RESULTS).execute();
            // A non-2xx status or an empty body falls through to the empty list.
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getAlpha3() {
        return alpha3;
    }

    /**
     * The name, as an autocomplete field shows the chosen country.
     */
    @Override
    public String toString() {
        return name;
    }
}
