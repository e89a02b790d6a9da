/*
 * Shows history entries in a popup list, one HistoryPopupRowItem per entry displaying its title.
 * Rows are created in code and recycled, with the title view cached in a ViewHolder stored in the
 * tag.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.widgets.HistoryPopupRowItem;

import java.util.List;

public class PopupHistoryAdapter extends ArrayAdapter<HistoryModel> {


    public PopupHistoryAdapter(Context context,
                               List<HistoryModel> histories) {
        // Resource id 0 is passed because getView builds its own rows and never falls back to the
        // superclass's layout.
        super(context, 0, histories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryModel history = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = new HistoryPopupRowItem(getContext());

            holder = new ViewHolder();
            holder.title = ((HistoryPopupRowItem) convertView).title;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(history.getTitle());

        return convertView;
    }

    static class ViewHolder {
        public TextView title;
    }

}
