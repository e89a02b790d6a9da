/*
 * Uploads an image file to the avatar service as a multipart request and holds the server's
 * answer: an id and a list of resized copies. getMedium picks the copy tagged medium from that
 * list.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.service.AvatarService;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class Avatar {
    @Expose
    private String id;
    @Expose
    private List<MyJBFile> filesResize;

    private static AvatarService getAvatarService() {
        AvatarService sv = AppApplication.get()
                .getRestClient()
                .getAvatarService();

        return sv;
    }

    public void upload(File file, ErrorHandledCallback<Avatar> callback) {

        // The part is always labeled image/png, whatever the file's real format.
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/png"), file);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // The request runs asynchronously; callback receives the parsed Avatar or the error.
        Call<Avatar> uploadCall = getAvatarService().upload(body);
        uploadCall.enqueue(callback);
    }

    public MyJBFile getMedium() {
        return getFile("medium");
    }

    /**
     * Returns the first non-null entry whose app sub type equals subType. Returns null when the
     * list is absent or nothing matches.
     */
    private MyJBFile getFile(final String subType) {
        if (filesResize != null) {
            for (MyJBFile file : filesResize) {
                if (file != null && file.getAppSubType().equals(subType)) {
                    return file;
                }
            }
        }
        return null;
    }
}
