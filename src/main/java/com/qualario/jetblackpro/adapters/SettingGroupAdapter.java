/*
 * Shows each setting group as a row with a name and a description, reusing row views through a
 * ViewHolder tag.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.loopback.SettingGroup;

public class SettingGroupAdapter extends ArrayAdapter<SettingGroup> {

    static class ViewHolder {
        TextView nameText;
        TextView descriptionText;
    }

    private LayoutInflater mInflater;

    public SettingGroupAdapter(Context context) {
        super(context, 0);
        // Gets the inflater from the context's system service, the same inflater
        // LayoutInflater.from returns.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Inflated against the parent for layout parameters but not attached; the list view
            // attaches it.
            view = mInflater.inflate(R.layout.item_serial, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.name_text);
            viewHolder.descriptionText = (TextView) view.findViewById(R.id.description_text);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SettingGroup settingGroup = getItem(position);
        // A null item shows n_a in both fields, which also overwrites text left on a recycled row.
        if (settingGroup != null) {
            viewHolder.nameText.setText(settingGroup.getName());
            viewHolder.descriptionText.setText(settingGroup.getDescription());
        } else {
            viewHolder.nameText.setText(R.string.n_a);
            viewHolder.descriptionText.setText(R.string.n_a);
        }

        return view;
    }
}
