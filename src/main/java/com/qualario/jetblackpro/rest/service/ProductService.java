/*
 * Retrofit endpoint that fetches every product in one list, with no filter or paging.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.Product;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ProductService {

    @GET("Products")
    Call<List<Product>> findAll();
}
