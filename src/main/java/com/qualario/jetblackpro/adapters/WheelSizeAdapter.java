/*
 * Shows wheel sizes as rows with a name and a check mark that is visible only for the selected
 * size. Rows are reused through a ViewHolder tag.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.WheelSizeModel;

/**
 * List view adapter to manage wheel sizes
 */
public class WheelSizeAdapter extends ArrayAdapter<WheelSizeModel> {

    static class ViewHolder {
        TextView mTitleTxt;
        /**
         * Kept as a plain View because only its visibility is changed.
         */
        View mCheckImg;
    }

    private LayoutInflater mInflater;

    public WheelSizeAdapter(Context context, int resource) {
        super(context, resource);
        // Gets the inflater from the context's system service, the same inflater
        // LayoutInflater.from returns.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WheelSizeModel model = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_wheel_size, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mTitleTxt = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.mCheckImg = convertView.findViewById(R.id.check_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (model != null) {
            viewHolder.mTitleTxt.setText(model.getName());
            // INVISIBLE rather than GONE keeps the check mark's space, so unselected rows keep the
            // same layout.
            viewHolder.mCheckImg.setVisibility(model.isSelected() ?
                    View.VISIBLE : View.INVISIBLE);
        } else {
            // A null item blanks the title and hides the mark, so a recycled row shows nothing
            // from its previous item.
            viewHolder.mTitleTxt.setText("");
            viewHolder.mCheckImg.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
