/*
 * Lists starred segments, each row showing the segment name and its distance divided by 1000, with
 * one decimal and a "Km" suffix. The adapter starts empty, and its rows are SegmentStarredRowItem
 * views built in code whose text views are cached in a ViewHolder.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.widgets.SegmentStarredRowItem;

public class SegmentStarredAdapter extends ArrayAdapter<SegmentExploreModel> {


    public SegmentStarredAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        SegmentExploreModel segment = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = new SegmentStarredRowItem(getContext());

            holder = new ViewHolder();
            SegmentStarredRowItem rowItem = (SegmentStarredRowItem) convertView;
            holder.mNameStarred = rowItem.mNameStarred;
            holder.mDistanceStarred = rowItem.mDistanseStarred;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mNameStarred.setText(segment.getName());
        // For a distance of 12345 the division gives 12.345, printed as "12.3 Km"; digit
        // formatting follows the default locale.
        holder.mDistanceStarred.setText(String.format("%.01f Km", segment.getDistance() / 1000.0f));

        return convertView;
    }

    static class ViewHolder {
        TextView mNameStarred;
        TextView mDistanceStarred;
    }

}
