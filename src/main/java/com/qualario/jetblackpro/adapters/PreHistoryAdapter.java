/*
 * Lists PRE records, each row showing a numbered title and the time spent in that PRE. The list
 * handed to the constructor backs the adapter, and rows are inflated from item_pre_history and
 * recycled through a ViewHolder.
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
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.util.List;

public class PreHistoryAdapter extends ArrayAdapter<PREModel> {
    protected Context mContext;
    private LayoutInflater mInflater;
    private List<PREModel> pres;

    public PreHistoryAdapter(Context context, List<PREModel> pres) {
        super(context, 0, pres);
        this.mContext = context;
        this.pres = pres;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_pre_history, parent,
                    false);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title_txt);
            holder.time = (TextView) convertView.findViewById(R.id.time_txt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PREModel pre = getItem(position);

        // Binding is skipped entirely when the item is null.
        if (pre != null) {
            // The PRE type is shown one-based: a type of 0 is inserted into the title string as 1.
            holder.title.setText(AppApplication.get().getString(
                    R.string.pre_history_title, pre.getPreType() + 1));
            // The time in PRE is cast to long before DateUtil formats it, so any fractional part
            // is dropped first.
            String intervalTime = DateUtil.getIntervalTimeHHMMSS((long) pre
                    .getTimeInPRE());
            holder.time.setText(intervalTime);
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView title;
        public TextView time;
    }

}
