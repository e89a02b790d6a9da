/*
 * Fills a list with one row per imported file entry, showing the entry's name and a tick when it
 * is checked. Each row is inflated once and then recycled, with a ViewHolder kept in the view's
 * tag so later binds skip the view lookups.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FileSessionModel;

public class ImportFileAdapter extends ArrayAdapter<FileSessionModel> {
    private final LayoutInflater mInflater;

    public ImportFileAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // The inflater is fetched once here and reused by every getView call that has to build a
        // new row.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FileSessionModel file = getItem(position);
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // stored in the tag; otherwise the holder saved by that earlier inflate is read back.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_jb_extention_file, parent, false);
            holder = new ViewHolder();
            holder.mTitleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.mCheckImage = (ImageView) convertView.findViewById(R.id.check_image);

            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTitleText.setText(file.getName());
        if (file.isChecked()) {
            holder.mCheckImage.setImageResource(R.drawable.tick);
        } else {
            // Resource id 0 clears the image, so a recycled row that was ticked shows no tick for
            // an unchecked entry.
            holder.mCheckImage.setImageResource(0);
        }
        return convertView;
    }
    static class ViewHolder
    {
        TextView mTitleText;
        ImageView mCheckImage;
    }

}
