/*
 * Retrofit endpoint for uploading an avatar; the caller builds the multipart part that holds the
 * image file and receives the stored Avatar record.
 */
package com.qualario.jetblackpro.rest.service;

import com.qualario.jetblackpro.models.loopback.Avatar;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AvatarService {

    /**
     * Uploads the avatar of the signed-in customer.
     */
    @Multipart
    @POST("Avatars/upload")
    Call<Avatar> upload(@Part MultipartBody.Part file);
}
