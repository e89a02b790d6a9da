/*
 * Shows the dashboard configuration items, each labelled from
 * DashboardLayoutViewHandler.NAME_CONFIGURE by the model's type. Outside edit mode the icon is a
 * tick for visible items and blank for hidden ones. In edit mode every row shows a drag handle.
 * Item ids are list positions and are reported as stable.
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
import com.qualario.jetblackpro.models.SessionConfigureDashboardModel;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;

/**
 * Adapter for the dashboard configuration list; shows drag handles in edit mode.
 */
public class SessionConfigureDashboardAdapter extends ArrayAdapter<SessionConfigureDashboardModel> {

    static class ViewHolder {
        ImageView mIcon;
        TextView mText;
    }

    /**
     * Returned by getItemId for a position outside the current item range.
     */
    private final int INVALID_ID = -1;
    private boolean editMode;

    public SessionConfigureDashboardAdapter(Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
    }

    private boolean isEditMode() {
        return editMode;
    }

    /**
     * Only stores the flag. Rows already drawn keep their icons until the list redraws, for
     * example after notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SessionConfigureDashboardModel model = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_session_configure_dashboard, null);

            viewHolder = new ViewHolder();

            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.drag_handle);
            viewHolder.mText = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // model.getType() must be a valid index into NAME_CONFIGURE, otherwise the array access
        // throws.
        viewHolder.mText.setText(
                DashboardLayoutViewHandler.NAME_CONFIGURE[model.getType()]);

        if (!isEditMode()) {
            if (!model.isHidden()) {
                viewHolder.mIcon.setImageResource(R.drawable.tick);
            } else {
                // Resource 0 clears the image, so a recycled row that showed a tick goes blank for
                // a hidden item.
                viewHolder.mIcon.setImageResource(0);
            }
        } else {
            viewHolder.mIcon.setImageResource(R.drawable.ic_drag);
        }

        return convertView;
    }

    /**
     * Valid positions are their own ids; for example, position 3 of 5 gives 3, while 5 or -1 gives
     * INVALID_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= getCount()) {
            return INVALID_ID;
        }
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Declared here but assigned in the constructor before any getView call can use it.
     */
    private LayoutInflater mInflater;
}
