/*
 * Retrofit endpoints for the products a customer owns: list them with their product attached, and
 * create, replace or delete a single record by id.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.CustomerProduct;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The list call keeps the fixed include filter in its relative URL, and Retrofit appends the
 * customerId where filter to it, so both filters reach the server.
 */
public interface CustomerProductService {

    /**
     * The customer's products, each with its product included.
     */
    @GET("CustomerProducts?filter[include]=product")
    Call<List<CustomerProduct>> findByUserId(@Query("filter[where][customerId]") String userId);

    @DELETE("CustomerProducts/{id}")
    Call<ResponseBody> delete(@Path("id") String id);

    @POST("CustomerProducts")
    Call<CustomerProduct> create(@Body CustomerProduct customerProduct);

    @PUT("CustomerProducts/{id}")
    Call<CustomerProduct> update(@Path("id") String id, @Body CustomerProduct customerProduct);
}
