package com.qualario.jetblackpro.rest.errorHandle;

import com.google.gson.JsonParser;
import com.qualario.jetblackpro.utils.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Splits a call's outcome into success, an error answered by the server and a local error (no
 * network, unreadable reply). An error the subclass does not handle (returns false) is toasted.
 * The call may be null when a caller reports an error without sending a request of this type.
 */
public abstract class ErrorHandledCallback<T> implements Callback<T> {

    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * Returns true when handled; false leaves it to the default handling.
     */
    public boolean onRemoteError(Call<T> call, Response<T> response) {
        return false;
    }

    /**
     * Returns true when handled; false leaves it to the default handling.
     */
    public boolean onLocalError(Call<T> call, Throwable t) {
        return false;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else if (!onRemoteError(call, response)) {
            ToastUtil.show(getErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (!onLocalError(call, t)) {
            ToastUtil.show(t.getMessage());
        }
    }

    /**
     * The message of the LoopBack error body {error:{statusCode,name,message}}, else the HTTP
     * reason phrase.
     */
    private String getErrorMessage(Response<T> response) {
        try {
            return JsonParser.parseString(response.errorBody().string())
                    .getAsJsonObject().getAsJsonObject("error").get("message").getAsString();
        } catch (Exception e) {
            return response.message();
        }
    }
}
