/*
 * Rider level read from the backend; Gson fills only its id and name. findAll fetches the whole
 * list asynchronously through RestClient's service, and the callback runs on the main thread.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;

import java.util.List;

public class RiderLevel {
    @Expose
    private String id;
    @Expose
    private String name;

    public static void findAll(ErrorHandledCallback<List<RiderLevel>> callback) {
        AppApplication.get().getRestClient().getRiderLevelService().findAll().enqueue(callback);
    }

    public String getId() {
        return id;
    }

    /**
     * The name, as shown by the rider level spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}
