/*
 * Lets the signed-in customer pick their product from a searchable spinner. The user is read in
 * onCreate, and the fragment closes if there is none. Each onStart fetches all products, adds a
 * none entry sorted to the top, then fetches the customer's own products and preselects the first
 * one's product. Failures re-enable the spinner and write the message into its selected view. The
 * host reads the choice through getProductSelected and getOwnDevice.
 */
package com.qualario.jetblackpro.activities.fragments.product;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.CustomerProduct;
import com.qualario.jetblackpro.models.loopback.Product;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class OwnProductFragment extends BaseFragment {

    /**
     * Null when no user is signed in; loadOwnDevices then skips the second request.
     */
    private Customer mCurrentUser;
    /**
     * First product record returned for the user; stays null when that list is empty or not yet
     * loaded.
     */
    private CustomerProduct mOwnDevice = null;

    private SearchableSpinner mProductSpinner;

    public static OwnProductFragment newInstance() {
        return new OwnProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initModels is run from onCreate, so the user is known before any view or request.
        initModels(savedInstanceState);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        // get current user
        loadCurrentUser();
    }

    private void loadCurrentUser() {
        mCurrentUser = Customer.getCurrentUser();
        if (mCurrentUser == null) {
            ToastUtil.show(R.string.cannot_found_current_user);
            finishFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_own_product, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        initProductSpinner(view);
    }

    private void initProductSpinner(View view) {
        mProductSpinner = (SearchableSpinner) view.findViewById(R.id.product_spinner);
        mProductSpinner.setTitle(AppApplication.get().getString(R.string.select_your_product));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment refetches products and reapplies the
        // selection.
        loadProducts();
    }

    private void loadProducts() {
        // Disabled during the request; every callback path re-enables it.
        mProductSpinner.setEnabled(false);
        Product.findAll(new ErrorHandledCallback<List<Product>>() {
            @Override
            public void onSuccess(Call<List<Product>> call, Response<List<Product>> response) {
                List<Product> products = response.body();
                mProductSpinner.setEnabled(true);

                if (products != null) {
                    updateProductToView(products);
                }

                // Own devices are requested only from this success path, after any adapter update,
                // so updateOwnDeviceToView can match against the loaded items; a failed product
                // request never loads them.
                loadOwnDevices();
            }

            @Override
            public boolean onRemoteError(Call<List<Product>> call, Response<List<Product>> response) {
                mProductSpinner.setEnabled(true);
                setErrorForSpinner(mProductSpinner, response.message());
                return true;
            }

            @Override
            public boolean onLocalError(Call<List<Product>> call, Throwable t) {
                mProductSpinner.setEnabled(true);
                setErrorForSpinner(mProductSpinner, t.getMessage());
                return true;
            }
        });
    }

    private void updateProductToView(List<Product> products) {
        //add none product
        final Product none = new Product();
        none.setName(AppApplication.get().getString(R.string.none));
        none.setNone(true);
        // Adds to the fetched list itself, which the adapter then sorts and shows.
        products.add(none);

        ArrayAdapter<Product> adapter = new ArrayAdapter<>(AppApplication.get(), R.layout.signup_spinner_item, products);
        // sort to none will always on the top
        adapter.sort(new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                // The none entry sorts first whichever side it is on; other items sort by display
                // text.
                if (lhs.isNone() || rhs.isNone()) {
                    return lhs.isNone() == rhs.isNone() ? 0 : (lhs.isNone() ? -1 : 1);
                }

                return lhs.toString().compareTo(rhs.toString());
            }
        });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProductSpinner.setAdapter(adapter);
    }

    /**
     * Shows the message in the spinner's currently selected item view; when no item view exists,
     * as before any adapter is set, nothing is shown.
     */
    private void setErrorForSpinner(Spinner spinner, String message) {
        //Implement error for spinner
        TextView errorText = (TextView) spinner.getSelectedView();
        if (errorText != null) {
            errorText.setError("");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(message);
        }
    }

    private void loadOwnDevices() {
        // load own products list
        if (mCurrentUser != null) {
            CustomerProduct.listProductsOfUser(mCurrentUser.getId(), new ErrorHandledCallback<List<CustomerProduct>>() {
                @Override
                public void onSuccess(Call<List<CustomerProduct>> call, Response<List<CustomerProduct>> response) {
                    List<CustomerProduct> ownDevices = response.body();
                    if (ownDevices != null && ownDevices.size() > 0) {
                        // Only the first record is used; further products of the user are ignored.
                        mOwnDevice = ownDevices.get(0);
                        updateOwnDeviceToView();
                    }
                }
            });
        }
    }

    /**
     * Selects the spinner row whose product id equals the owned product id, stopping at the first
     * match; with no match the selection is left as is.
     */
    private void updateOwnDeviceToView() {
        //set own product device with user
        if (mOwnDevice != null) {
            final SpinnerAdapter adapter = mProductSpinner.getAdapter();
            int size = adapter != null ? adapter.getCount() : 0;
            Product product;
            for (int i = 0; i < size; i++) {
                product = (Product) adapter.getItem(i);
                // Example: with rows [none, A id 5, B id 7] and an owned product id of 7, row 2 is
                // selected. Rows with a null id are skipped.
                if (product != null && product.getId() != null && product.getId().equals(mOwnDevice.getProductId())) {
                    mProductSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Null before the view is created; otherwise the selected row, which may be the none entry
     * (isNone true).
     */
    public Product getProductSelected() {
        return mProductSpinner != null ? (Product) mProductSpinner.getSelectedItem() : null;
    }

    /**
     * Null until loadOwnDevices succeeds with at least one record.
     */
    public CustomerProduct getOwnDevice() {
        return mOwnDevice;
    }
}
