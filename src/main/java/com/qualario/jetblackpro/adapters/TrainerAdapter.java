/*
 * Shows trainers as rows with a name, a type label and a checked state. Rows are reused through a
 * ViewHolder tag. The checked state is drawn on a check image or a radio button, whichever the
 * inflated layout contains. getList copies the adapter's current items into a new list.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.TrainerModel;

import java.util.ArrayList;
import java.util.List;

public class TrainerAdapter extends ArrayAdapter<TrainerModel> {

    static class ViewHolder {
        ImageView mCheckImage;
        RadioButton mCheckRadio;
        TextView mDetailText;
        TextView mTitleText;
    }

    private LayoutInflater mInflater;

    public TrainerAdapter(Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Builds a new list in adapter order. Adding or removing items in it does not change the
     * adapter, but it holds the same model objects.
     */
    public List<TrainerModel> getList() {
        List<TrainerModel> models = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            models.add(getItem(i));
        }

        return models;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is used without a null check, so every item in the adapter must be non-null.
        TrainerModel model = getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_trainer, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mCheckImage = (ImageView) convertView.findViewById(R.id.check_image);
            viewHolder.mDetailText = (TextView) convertView.findViewById(R.id.detail_text);
            viewHolder.mTitleText = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.mCheckRadio = (RadioButton) convertView.findViewById(R.id.check_radio);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mTitleText.setText(model.getName());

        // trainer type: 1 magnetic, 0 fluid, 2 smart
        if (model.getType() == 1) {
            viewHolder.mDetailText.setText(R.string.magnetic);
        } else if (model.getType() == 0) {
            viewHolder.mDetailText.setText(R.string.fluid);
        } else if (model.getType() == 2) {
            viewHolder.mDetailText.setText(R.string.smart);
        } else {
            // Any other type value blanks the label, which also clears text left on a recycled
            // row.
            viewHolder.mDetailText.setText("");
        }

        // findViewById returns null when the layout lacks that id, so each indicator is updated
        // only if it exists.
        if (viewHolder.mCheckImage != null) {
            viewHolder.mCheckImage.setVisibility(model.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }

        if (viewHolder.mCheckRadio != null) {
            viewHolder.mCheckRadio.setChecked(model.isChecked());
        }

        return convertView;
    }
}
