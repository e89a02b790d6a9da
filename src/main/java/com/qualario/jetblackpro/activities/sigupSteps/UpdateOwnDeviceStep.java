/*
 * Compares the selected Product with the customer's current CustomerProduct and takes one of three
 * paths: go straight to the next step, delete the current record, or fill in a record and upsert
 * it. Both server paths share NextStepCallback, so success always continues the chain, while any
 * failure stops it and goes to remoteError. The caller supplies remoteError and validateErrors by
 * subclassing. The caller must also pass a non-null next step, because both the skip path and the
 * success path call it.
 */
package com.qualario.jetblackpro.activities.sigupSteps;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.CustomerProduct;
import com.qualario.jetblackpro.models.loopback.Product;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Makes the customer's registered product match the choice, then runs the next step: "none"
 * removes it, another product adds or changes it, the same product or no choice (list not loaded)
 * leaves it.
 */
public abstract class UpdateOwnDeviceStep extends SignUpStep {

    private final CustomerProduct mOwnDevice;
    private final Product mProductSelected;
    private final SignUpStep mNext;

    public UpdateOwnDeviceStep(CustomerProduct ownDevice, Product productSelected, SignUpStep next) {
        mOwnDevice = ownDevice;
        mProductSelected = productSelected;
        mNext = next;
    }

    /**
     * The request failed; the server's message has already been shown.
     */
    public abstract void remoteError(Throwable t);

    /**
     * Nothing was sent because a field is missing (field name to message).
     */
    public abstract void validateErrors(Map<String, String> errors);

    @Override
    public void upload() {
        // The skip cases, traced: no selection; "none" with no device saved; or a real product
        // whose id equals the saved device's product id. For example, choosing product 7 over a
        // device with product 7 skips, but choosing it over product 3 falls through to the upsert
        // branch.
        if (mProductSelected == null || (mProductSelected.isNone() ? mOwnDevice == null
                : mOwnDevice != null && mProductSelected.getId().equals(mOwnDevice.getProductId()))) {
            mNext.upload();
        } else if (mProductSelected.isNone()) {
            mOwnDevice.delete(new NextStepCallback<>());
        } else {
            CustomerProduct device = mOwnDevice;
            // With no saved device, a new record is made for the current user. If no user is
            // signed in, nothing is sent and the problem is reported as a customerId field error.
            if (device == null) {
                Customer user = Customer.getCurrentUser();
                if (user == null) {
                    validateErrors(Collections.singletonMap("customerId", AppApplication.get().getString(R.string.cannot_found_current_user)));
                    return;
                }
                device = new CustomerProduct();
                device.setCustomerId(user.getId());
            }
            device.setProductId(mProductSelected.getId());
            device.setProduct(mProductSelected);
            device.setRegisterDate(System.currentTimeMillis());
            TrainerModel.updateTrainnerModelByProductSelected(mProductSelected);
            device.upsert(new NextStepCallback<>());
        }
    }

    private class NextStepCallback<T> extends ErrorHandledCallback<T> {
        @Override
        public void onSuccess(Call<T> call, Response<T> response) {
            mNext.upload();
        }

        @Override
        public boolean onRemoteError(Call<T> call, Response<T> response) {
            remoteError(new HttpException(response));
            return false;
        }

        @Override
        public boolean onLocalError(Call<T> call, Throwable t) {
            remoteError(t);
            return false;
        }
    }
}
