/*
 * Product record from the backend, filled by Gson from its Expose fields and fetched as a whole
 * list through findAll. The name setter and the none flag let a list add a local placeholder entry
 * that never came from the server.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;

import java.util.List;

/**
 * A product a customer can register; its sku names the matching trainer.
 */
public class Product {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String sku;

    /**
     * Local only: marks the "none" entry of a product list.
     */
    private boolean none;

    /**
     * The callback runs on the main thread, because RestClient posts callbacks there.
     */
    public static void findAll(ErrorHandledCallback<List<Product>> callback) {
        AppApplication.get().getRestClient().getProductService().findAll().enqueue(callback);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public boolean isNone() {
        return none;
    }

    public void setNone(boolean none) {
        this.none = none;
    }

    /**
     * The name, as shown by list adapters.
     */
    @Override
    public String toString() {
        // Returns null while name is unset, so a placeholder entry needs setName before an adapter
        // can show any text for it.
        return name;
    }
}
