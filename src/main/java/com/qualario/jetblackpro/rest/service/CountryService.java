/*
 * Retrofit endpoints that read countries, either a capped list matching a name pattern or a single
 * country by id.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.Country;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * In findByNameLike, a pattern such as "Ger%" with limit 10 returns at most ten countries whose
 * names start with "Ger".
 */
public interface CountryService {

    /**
     * Countries whose name matches a LoopBack "like" pattern (% for any text).
     */
    @GET("Countries")
    Call<List<Country>> findByNameLike(@Query("filter[where][name][like]") String pattern, @Query("filter[limit]") int limit);

    @GET("Countries/{id}")
    Call<Country> findById(@Path("id") String id);
}
