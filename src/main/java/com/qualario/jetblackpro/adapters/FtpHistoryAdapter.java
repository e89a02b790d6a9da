/*
 * Shows FTP history entries as rows of a readable value and date, with a check image marking the
 * selected entry. Rows use the item_trainer layout and are recycled through a holder in the view's
 * tag.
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
import com.qualario.jetblackpro.models.FTPModel;

public class FtpHistoryAdapter extends ArrayAdapter<FTPModel> {
    private LayoutInflater mInflater;

    public FtpHistoryAdapter(Context context) {
        // The resource given to the base class matches the one getView inflates, though the
        // overridden getView does the inflating itself.
        super(context, R.layout.item_trainer);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FTPModel item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_trainer, parent, false);

            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.detailText = (TextView) convertView.findViewById(R.id.detail_text);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.check_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.titleText.setText(item.getValueReadable());
            holder.detailText.setText(item.getDateReadable());
            // INVISIBLE rather than GONE keeps the check image's space, so the text lines up
            // whether or not a row is selected.
            holder.checkImg.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // A null entry shows the unknown string in both lines and no check.
            holder.titleText.setText(R.string.unknown);
            holder.detailText.setText(R.string.unknown);
            holder.checkImg.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView titleText;
        TextView detailText;
        ImageView checkImg;
    }
}
