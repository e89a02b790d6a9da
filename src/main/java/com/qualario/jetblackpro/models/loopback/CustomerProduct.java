/*
 * Links a customer to a registered product and wraps the REST calls that list, create, update and
 * delete these links. upsert picks create or update depending on whether id is set.
 * getRegisterDateString formats the registration time for display.
 */
package com.qualario.jetblackpro.models.loopback;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.service.CustomerProductService;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class CustomerProduct {

    @Expose
    private String id;
    @Expose
    private String customerId;
    @Expose
    private String productId;
    /**
     * Epoch milliseconds; zero or less means no date is shown.
     */
    @Expose
    private long registerDate;
    @Expose
    private Product product;

    private static CustomerProductService getCustomerProductService() {
        CustomerProductService sv = AppApplication.get()
                .getRestClient()
                .getCustomerProductService();

        return sv;
    }
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    private long getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(long registerDate) {
        this.registerDate = registerDate;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Returns an empty string when registerDate is 0 or negative. Otherwise it converts the
     * millisecond value to a Date and formats it as two-digit month, two-digit day and four-digit
     * year joined by slashes.
     */
    public String getRegisterDateString() {
        String registeredDate = "";
        Calendar calendar = Calendar.getInstance();
        if (getRegisterDate() > 0) {
            calendar.setTimeInMillis(getRegisterDate());
            registeredDate = StringUtil.convertDateToString(calendar.getTime(), "MM/dd/yyyy");
        }
        return registeredDate;
    }

    public static void listProductsOfUser(String userId, final ErrorHandledCallback<List<CustomerProduct>> callback) {
        getCustomerProductService().findByUserId(userId)
                .enqueue(callback);
    }

    /**
     * Deletes the server record by this object's id; nothing local changes.
     */
    public void delete(final ErrorHandledCallback<ResponseBody> callback) {
        getCustomerProductService().delete(this.id)
                .enqueue(callback);
    }

    /**
     * A null or empty id sends a create; any other id updates that record. The new id from the
     * server's reply reaches only the callback, so this instance keeps its empty id and calling
     * upsert again creates another record.
     */
    public void upsert(final ErrorHandledCallback<CustomerProduct> callback) {
        Call<CustomerProduct> action;

        if (TextUtils.isEmpty(this.id)) {
            action = getCustomerProductService().create(this);
        } else {
            action = getCustomerProductService().update(this.id, this);
        }

        action.enqueue(callback);
    }
}
