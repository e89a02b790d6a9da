/*
 * Retrofit endpoints that create or update an installation record matching a where filter, and
 * delete one by id.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.Installation;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Because the where query is marked encoded, Retrofit inserts it verbatim; a JSON string that was
 * not encoded would reach the URL with its braces and quotes unchanged.
 */
public interface InstallationService {

    /**
     * The where filter comes already percent-encoded from the caller.
     */
    @POST("installations/upsertWithWhere")
    Call<Installation> upsertWithWhere(@Query(value = "where", encoded = true) String where, @Body Installation installation);

    @DELETE("installations/{id}")
    Call<ResponseBody> delete(@Path("id") String id);
}
