/*
 * Retrofit endpoint that fetches the full list of rider levels, with no filter or paging.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.RiderLevel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RiderLevelService {

    @GET("RiderLevels")
    Call<List<RiderLevel>> findAll();
}
