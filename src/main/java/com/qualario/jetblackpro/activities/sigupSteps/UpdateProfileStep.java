/*
 * upload has two failure routes. A false return from Customer.update leads to validateErrors with
 * mCustomer.getErrors, while failures of a request that was sent arrive in the callback and go to
 * remoteError. Only a response body that saveDb stores locally lets the chain move on.
 */
package com.qualario.jetblackpro.activities.sigupSteps;

import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Saves the customer's profile on the server, then as the local current user, then runs the next
 * step.
 */
public abstract class UpdateProfileStep extends SignUpStep {

    private final Customer mCustomer;
    private final SignUpStep mNext;

    public UpdateProfileStep(Customer customer, SignUpStep next) {
        mCustomer = customer;
        mNext = next;
    }

    /**
     * The request failed; the server's message has already been shown.
     */
    public abstract void remoteError(Throwable t);

    /**
     * The profile failed Customer's update_profile checks (field name to message); nothing was
     * sent.
     */
    public abstract void validateErrors(Map<String, String> errors);

    @Override
    public void upload() {
        boolean sent = mCustomer.update(new ErrorHandledCallback<Customer>() {
            @Override
            public void onSuccess(Call<Customer> call, Response<Customer> response) {
                if (response.body() != null && response.body().saveDb()) {
                    mNext.upload();
                } else {
                    // An empty body or a failed local save is turned into an IOException and
                    // handed to onFailure instead of continuing, so the next step never runs on a
                    // profile that was not stored locally.
                    onFailure(call, new IOException("Save user profile error"));
                }
            }

            @Override
            public boolean onRemoteError(Call<Customer> call, Response<Customer> response) {
                remoteError(new HttpException(response));
                return false;
            }

            @Override
            public boolean onLocalError(Call<Customer> call, Throwable t) {
                remoteError(t);
                return false;
            }
        });
        if (!sent) {
            validateErrors(mCustomer.getErrors());
        }
    }
}
