/*
 * Lists recovery test history entries, each row showing the entry's date string and its value
 * rounded to a whole number. Rows are inflated from item_recovery_test and recycled through a
 * ViewHolder, and the context passed in is stored and returned by getContext.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;

import java.util.List;

public class RecoveryTestAdapter extends ArrayAdapter<RecoveryTestHistoryModel> {
    protected Context mContext;
    private LayoutInflater mInflater;

    public RecoveryTestAdapter(Context context,
                               List<RecoveryTestHistoryModel> objects) {
        super(context, 0, objects);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_recovery_test, parent,
                    false);
            holder = new ViewHolder();

            holder.mTimeText = (TextView) convertView.findViewById(R.id.time_txt);
            holder.mValueText = (TextView) convertView.findViewById(R.id.value_txt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RecoveryTestHistoryModel history = getItem(position);

        if (history != null) {
            holder.mTimeText.setText(history.getDateStr());
            // "%.0f" rounds to no decimal places, so 72.6 is shown as "73"; digit formatting
            // follows the default locale.
            holder.mValueText.setText(String.format("%.0f", history.getValue()));
        }

        return convertView;
    }

    /**
     * Returns the context stored by the constructor instead of ArrayAdapter's own; both come from
     * the same constructor argument.
     */
    @Override
    public Context getContext() {
        return mContext;
    }

    private static class ViewHolder {
        public TextView mTimeText;
        public TextView mValueText;
    }

}
