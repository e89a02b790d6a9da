/*
 * Shows fitness history entries as rows of date, description and a whole-number value. Each row
 * has a delete button that appears in editable mode and reports the tapped entry and its index to
 * an OnDelFitnessHistory listener. The constructor prepares each model's date text up front, and
 * getView reads rows straight from the list passed in.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FitnessHistoryModel;

import java.util.List;

public class FitnessDataAdapter extends ArrayAdapter<FitnessHistoryModel> {

    /**
     * The same list is handed to the base constructor; getView indexes it directly instead of
     * going through getItem.
     */
    private List<FitnessHistoryModel> mHistoryModels;
    private OnDelFitnessHistory onDelListener;
    private boolean isEditable = false;

    public FitnessDataAdapter(Context context, List<FitnessHistoryModel> historyModels) {
        super(context, 0, historyModels);
        mHistoryModels = historyModels;

        // Runs once for each model present at construction, so getDateStr has its text before any
        // row binds.
        for (FitnessHistoryModel model : mHistoryModels) {
            model.parseDateToString();
        }

    }

    public void setOnDelListener(OnDelFitnessHistory onDelListener) {
        this.onDelListener = onDelListener;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return isEditable;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_fitness_data, parent, false);

            holder = new ViewHolder();
            holder.mDateTxt = (TextView) convertView.findViewById(R.id.date_txt);
            holder.mDesc = (TextView) convertView.findViewById(R.id.desc_txt);
            holder.mValueTxt = (TextView) convertView.findViewById(R.id.value_txt);
            holder.mDelBtn = convertView.findViewById(R.id.del_btn);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final FitnessHistoryModel history = mHistoryModels.get(position);

        holder.mDateTxt.setText(history.getDateStr());
        // TextUtils.isEmpty treats null and empty text alike, so a missing date or description
        // collapses its line instead of leaving a blank gap.
        holder.mDateTxt.setVisibility(TextUtils.isEmpty(history.getDateStr()) ? View.GONE : View.VISIBLE);
        holder.mDesc.setText(history.getDesc());
        holder.mDesc.setVisibility(TextUtils.isEmpty(history.getDesc()) ? View.GONE : View.VISIBLE);
        // %.0f rounds to a whole number with no decimals: 152.6 prints as 153 and 72.4 as 72.
        holder.mValueTxt.setText(String.format("%.0f", history.getValueConverted()));

        holder.mDelBtn.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        // A new listener is set on every bind and captures this row's model and position, so a
        // recycled button reports the row it now shows, not the row it was inflated for.
        holder.mDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a listener set after the rows are drawn still gets the
                // event.
                if (onDelListener != null) {
                    onDelListener.onDelete(history, position);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView mDateTxt;
        TextView mDesc;
        TextView mValueTxt;
        View mDelBtn;
    }

    /**
     * Receives the model and its list index; this adapter does not remove the entry itself.
     */
    public interface OnDelFitnessHistory {
        void onDelete(FitnessHistoryModel historyModel, int index);
    }
}
