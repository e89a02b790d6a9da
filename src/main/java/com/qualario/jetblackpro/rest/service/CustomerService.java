/*
 * Retrofit endpoints for the customer account: password and OAuth login returning an access token,
 * logout, registration, profile read and update, password change and reset, serial registration
 * and avatar lookup. Calls typed as ResponseBody leave the reply unparsed for the caller.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.AccessToken;
import com.qualario.jetblackpro.models.loopback.Avatar;
import com.qualario.jetblackpro.models.loopback.Certificate;
import com.qualario.jetblackpro.models.loopback.CertificateOauth;
import com.qualario.jetblackpro.models.loopback.Customer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CustomerService {

    /**
     * The returned token embeds the customer as "user".
     */
    @POST("Customers/login")
    Call<AccessToken> login(@Body Certificate certificate);

    @POST("Customers/loginOauth")
    Call<AccessToken> loginOauth(@Body CertificateOauth certificate);

    @POST("Customers/logout")
    Call<ResponseBody> logout();

    /**
     * The id is inserted into the path, and Retrofit percent-encodes it; getAvatar below builds
     * its path the same way.
     */
    @GET("Customers/{id}")
    Call<Customer> getCustomer(@Path("id") String id);

    @POST("Customers")
    Call<Customer> register(@Body Customer customer);

    @PUT("Customers/{id}")
    Call<Customer> update(@Path("id") String id, @Body Customer customer);

    @FormUrlEncoded
    @POST("Customers/updatePassword")
    Call<ResponseBody> updatePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST("Customers/reset")
    Call<ResponseBody> forgotPassword(@Field("email") String email);

    /**
     * Registers a trainer serial number for the signed-in customer; the backend accepts or refuses it.
     */
    @FormUrlEncoded
    @POST("Customers/registerSerial")
    Call<ResponseBody> registerSerial(@Field("serial") String serial);

    @GET("Customers/{id}/avatar")
    Call<Avatar> getAvatar(@Path("id") String id);
}
