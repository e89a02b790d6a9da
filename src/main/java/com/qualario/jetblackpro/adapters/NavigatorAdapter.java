/*
 * Turns a list of navigation entries into NavigatorRowItem views, each showing an icon and a name.
 * Rows are built in code rather than inflated, and their child views are cached in a ViewHolder
 * stored in the tag for reuse.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.qualario.jetblackpro.models.NavigatorModel;
import com.qualario.jetblackpro.widgets.CustomTextView;
import com.qualario.jetblackpro.widgets.NavigatorRowItem;

import java.util.List;

public class NavigatorAdapter  extends ArrayAdapter<NavigatorModel>
{
    public NavigatorAdapter(Context context, int textViewResourceId,
                            List<NavigatorModel> objects)
    {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        NavigatorModel navigator = getItem(position);
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = new NavigatorRowItem(getContext());

            holder = new ViewHolder();
            // The row widget exposes its icon and name views directly, so the holder copies those
            // references instead of calling findViewById.
            NavigatorRowItem rowItem = (NavigatorRowItem) convertView;
            holder.mIcon = rowItem.mIcon;
            holder.mNameText = rowItem.mNameText;

            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The entry's id is passed straight in as the drawable resource id for the icon.
        holder.mIcon.setImageResource(navigator.getId());
        holder.mNameText.setText(navigator.getName());


        return convertView;
    }

    static class ViewHolder
    {
        public ImageView mIcon;
        public CustomTextView mNameText;
    }

}
