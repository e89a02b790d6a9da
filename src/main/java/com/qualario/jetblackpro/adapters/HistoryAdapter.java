/*
 * Lists history entries by title. Each row has a trailing icon that either opens the entry or
 * deletes it, depending on the adapter-wide deleteable flag. The icon, its click action and the
 * clickability of the row layout are all set from that flag on each bind. Taps are passed to an
 * OnActionHistoryListener.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryModel> {

    private LayoutInflater inflater;
    /**
     * Switches every row between delete and navigate behaviour; setDeleteable refreshes the rows
     * so the icon changes at once.
     */
    private boolean isDeleteable = false;

    // click listener
    private OnActionHistoryListener onActionHistoryListener;

    public HistoryAdapter(Context context, int resource, List<HistoryModel> objects) {
        super(context, resource, objects);

        inflater = LayoutInflater.from(context);
    }

    public void setOnActionHistoryListener(OnActionHistoryListener onActionHistoryListener) {
        this.onActionHistoryListener = onActionHistoryListener;
    }

    public void setDeleteable(boolean deleteable) {
        isDeleteable = deleteable;
        notifyDataSetChanged();
    }

    public boolean isDeleteable() {
        return isDeleteable;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history_popup, null);

            holder = new ViewItemHolder();
            holder.mNameTxt = (TextView) convertView.findViewById(R.id.title);
            holder.mArrow = (TextView) convertView.findViewById(R.id.arrow);
            holder.mLayoutClick = (LinearLayout) convertView.findViewById(R.id.layout_click);

            convertView.setTag(holder);
        } else
            holder = (ViewItemHolder) convertView.getTag();

        final HistoryModel history = getItem(position);
        holder.mNameTxt.setText(history.getTitle());
        // The icon is drawn as the TextView's right compound drawable: ic_delete when deleteable,
        // arrow otherwise.
        holder.mArrow.setCompoundDrawablesWithIntrinsicBounds(null, null, isDeleteable ?
                getContext().getResources().getDrawable(R.drawable.ic_delete) :
                getContext().getResources().getDrawable(R.drawable.arrow), null);
        // Reset on each bind so that the captured history and position match the row now shown.
        holder.mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionHistoryListener != null)
                {
                    // The flag is read when the icon is tapped, not when the row is bound, so the
                    // action follows the current mode even if the rows were not redrawn.
                    if (isDeleteable)
                        onActionHistoryListener.onDelete(history, position);
                    else
                        onActionHistoryListener.onGoToDetailHistory(history.getId());
                }
            }
        });

        // In delete mode the layout is clickable and takes taps on its area, so they do not reach
        // the list's own item click handling; in normal mode taps pass through.
        holder.mLayoutClick.setClickable(isDeleteable);
        return convertView;
    }


    static class ViewItemHolder {
        private TextView mNameTxt;
        private TextView mArrow;
        private LinearLayout mLayoutClick;
    }

    public interface OnActionHistoryListener {
        void onDelete(HistoryModel historyModel, int index);

        /**
         * Called with only the entry's id, while onDelete also gets the model and its position.
         */
        void onGoToDetailHistory(int id);
    }
}
