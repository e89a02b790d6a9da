/*
 * Shows rider coefficient entries using the item_wheel_size row layout, each with its name and a
 * check mark when selected. The adapter starts empty, so entries must be added through
 * ArrayAdapter's add methods; rows are recycled with a ViewHolder kept in the tag.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.RiderCoefficientModel;

public class RiderCalibrationAdapter extends ArrayAdapter<RiderCoefficientModel> {
    private LayoutInflater mInflater;

    public RiderCalibrationAdapter(Context context) {
        super(context, 0);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            RiderCoefficientModel item = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_wheel_size,
                        parent, false);
                holder = new ViewHolder();
                holder.mTitleTxt = (TextView) convertView
                        .findViewById(R.id.title_text);
                holder.mCheckImg = convertView.findViewById(R.id.check_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null item clears the title and hides the check, so a recycled row shows nothing
            // from the entry it held before.
            if (item != null) {
                holder.mTitleTxt.setText(item.getName());
                // INVISIBLE rather than GONE keeps the space the check takes in the layout, so
                // rows keep the same shape whether or not they are selected.
                holder.mCheckImg.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.mTitleTxt.setText("");
                holder.mCheckImg.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        static class ViewHolder {
            TextView mTitleTxt;
            View mCheckImg;
        }
}
