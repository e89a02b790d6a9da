/*
 * Lists a customer's registered products, one row each with the product name and a
 * registration-date line. A delete button shows on every row while edit mode is on. Rows are
 * recycled through a holder kept in the view's tag.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.loopback.CustomerProduct;

public class CustomerProductAdapter extends ArrayAdapter<CustomerProduct> {

    private LayoutInflater mInflater;
    /**
     * Has no getter; only setEditMode changes it, and getView reads it on each bind.
     */
    private boolean isEditMode;

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public CustomerProductAdapter(Context context) {
        // The base class never inflates resource 0 because getView supplies its own layout.
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_customer_product, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.registerDateText = (TextView) convertView.findViewById(R.id.register_date_text);
            holder.delBtn = convertView.findViewById(R.id.del_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CustomerProduct customerProduct = getItem(position);

        // Both the entry and its product must be present; if either is null, both lines fall back
        // to the n_a string, so a recycled row keeps no stale name.
        if (customerProduct != null && customerProduct.getProduct() != null) {
            holder.nameText.setText(customerProduct.getProduct().getName());
            holder.registerDateText.setText(AppApplication.get().getString(R.string.register_product_at, customerProduct.getRegisterDateString()));
        } else {
            holder.nameText.setText(R.string.n_a);
            holder.registerDateText.setText(R.string.n_a);
        }

        // Shown only in edit mode; no click handler is attached to it in this adapter.
        holder.delBtn.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
        TextView registerDateText;
        View delBtn;
    }
}
