/*
 * Shows a list of custom session sets in one of three row layouts and tracks which sets are ticked
 * for editing. The layout is chosen once by the integer session type given to the constructor.
 * getView sends each row to one of three binders. Each binder inflates or reuses a row and fills
 * it from the SessionSetModel at that position. It then sets the checkbox, drag handle and info
 * icon visibility from the shared edit-mode flag. Callers fill the list with setList, read it back
 * with getList or getListSelected, and switch edit mode with setEditMode, which rebinds the
 * visible rows.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomSessionAdapter extends ArrayAdapter<SessionSetModel> {

    /**
     * Chooses the row layout for every row and never changes after construction, so every recycled
     * view carries the same holder class and the casts in the binders always match; only 10, 11
     * and 12 are handled.
     */
    private int typeSession;
    private LayoutInflater mInflater;
    /**
     * Drives checkbox, drag handle and info icon visibility in every binder; it is read at bind
     * time and is not stored per row.
     */
    private boolean isEditMode;

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        // Rebinding is what makes the new mode appear; without it, rows already on screen keep
        // their old checkbox and handle visibility.
        notifyDataSetChanged();
    }

    public CustomSessionAdapter(Context context, int typeSession) {
        // Resource 0 is passed because getView is overridden and inflates its own layouts, so the
        // base class never inflates this resource.
        super(context, 0);
        this.typeSession = typeSession;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole content with the given sets; an empty list leaves the adapter empty.
     */
    public void setList(List<SessionSetModel> sets) {
        clear();
        addAll(sets);
        notifyDataSetChanged();
    }

    public List<SessionSetModel> getList() {
        // A fresh list is built on each call, so adding to or removing from it does not change the
        // adapter; the items are the same objects, though, so edits to them show on the next bind.
        List<SessionSetModel> sets = new ArrayList<>();
        for (int i = 0, count = getCount(); i < count; i++) {
            sets.add(getItem(i));
        }
        return sets;
    }

    public List<SessionSetModel> getListSelected() {
        List<SessionSetModel> sets = new ArrayList<>();
        for (int i = 0, count = getCount(); i < count; i++) {
            SessionSetModel setSession = getItem(i);
            // Null items are skipped, so the result holds only real sets whose selected flag is
            // set, kept in list order.
            if (setSession != null && setSession.isSelected()) {
                sets.add(setSession);
            }
        }
        return sets;
    }

    public boolean hasSetSelected() {
        // Builds the whole selected list just to test whether it is empty, so the cost grows with
        // the row count.
        return getListSelected().size() > 0;
    }

    public void clearListSelected() {
        for (int i = 0, count = getCount(); i < count; i++) {
            // Clears the flag on the model itself because each bind redraws the checkbox from
            // isSelected; the refresh that follows unticks the rows on screen.
            getItem(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 10 = normal, 11 = ERG, 12 = resistance session
        switch (typeSession) {
            case 11:
                return convertViewForERGSession(position, convertView, parent);
            case 12:
                return convertViewForResistanceSession(position, convertView, parent);
            case 10:
                return convertViewForNormalSession(position, convertView, parent);
            default:
                // Any other constructor value fails here on every getView call, so a wrong type
                // throws as soon as the list draws its first row.
                throw new IllegalArgumentException("No type session for custom set adapter");
        }

    }

    /**
     * Binds one ERG row. A view is inflated only when the list supplies no recycled one; otherwise
     * the holder stored in the tag supplies the child views without another round of lookups.
     */
    private View convertViewForERGSession(int position, View convertView, ViewGroup parent) {
        ERGViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_custom_erg_session_set, parent, false);

            holder = new ERGViewHolder();
            holder.orderTxt = (TextView) convertView.findViewById(R.id.set_order);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.set_name);
            holder.infoImg = convertView.findViewById(R.id.set_info_img);

            holder.countTxt = (TextView) convertView.findViewById(R.id.count_txt);
            holder.timeSetTxt = (TextView) convertView.findViewById(R.id.set_time_txt);
            holder.powerSetTxt = (TextView) convertView.findViewById(R.id.set_watt_txt);
            holder.powerRestTxt = (TextView) convertView.findViewById(R.id.rest_watt_txt);
            holder.timeRestTxt = (TextView) convertView.findViewById(R.id.rest_time_txt);

            holder.selectedCbx = (CheckBox) convertView.findViewById(R.id.selected_cbx);
            holder.dragView = convertView.findViewById(R.id.drag_handle);

            // The holder is kept in the tag so that a recycled view can skip the findViewById
            // calls above.
            convertView.setTag(holder);
        } else {
            holder = (ERGViewHolder) convertView.getTag();
        }

        SessionSetModel item = getItem(position);

        if (item != null) {
            // The order label is 1-based: position 0 shows as set 1 and position 4 as set 5,
            // passed through the session_set_row_order format string.
            holder.orderTxt.setText(AppApplication.get().getString(R.string.session_set_row_order, position + 1));
            holder.nameTxt.setText(String.valueOf(item.getName()));
            holder.countTxt.setText(AppApplication.get().getString(R.string.session_set_row_count, item.getCount()));
            String timeSet = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getSetTime(), 1);
            holder.timeSetTxt.setText(timeSet);
            holder.powerSetTxt.setText(AppApplication.get().getString(R.string.session_set_row_power, item.getSetTargetPower()));
            holder.powerRestTxt.setText(AppApplication.get().getString(R.string.session_rest_row_power, item.getRestTargetPower()));
            String timeRest = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getRestTime(), 1);
            // Rest time is formatted first and then wrapped in the session_set_row_rest_time
            // string, while the set time above is shown with no wrapper string.
            holder.timeRestTxt.setText(AppApplication.get().getString(R.string.session_set_row_rest_time, timeRest));

            holder.selectedCbx.setChecked(item.isSelected());
        } else {
            // An empty slot blanks every text so that a recycled row shows nothing left over from
            // the set it showed before.
            holder.orderTxt.setText("");
            holder.nameTxt.setText("");
            holder.countTxt.setText("");
            holder.timeSetTxt.setText("");
            holder.powerSetTxt.setText("");
            holder.powerRestTxt.setText("");
            holder.timeRestTxt.setText("");
            holder.selectedCbx.setVisibility(View.GONE);
        }

        // Edit-mode visibility is applied after both branches, so it decides the checkbox's
        // visibility for every row, empty ones included.
        holder.selectedCbx.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        // In edit mode the first row's handle is INVISIBLE, which keeps its space so the columns
        // line up, while other rows show it; outside edit mode it is GONE. For example, edit mode
        // gives INVISIBLE at position 0 and VISIBLE at position 3.
        holder.dragView.setVisibility(isEditMode() ? (position == 0 ? View.INVISIBLE : View.VISIBLE) : View.GONE);

        // The info icon and the edit controls swap places: the info icon shows only outside edit
        // mode.
        holder.infoImg.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Follows the same flow as the ERG binder but uses the resistance layout, showing set and rest
     * resistance where that binder shows power.
     */
    private View convertViewForResistanceSession(int position, View convertView, ViewGroup parent) {
        ResistanceViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_custom_resistance_session_set, parent, false);

            holder = new ResistanceViewHolder();
            holder.orderTxt = (TextView) convertView.findViewById(R.id.set_order);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.set_name);
            holder.infoImg = convertView.findViewById(R.id.set_info_img);

            holder.countTxt = (TextView) convertView.findViewById(R.id.count_txt);
            holder.timeSetTxt = (TextView) convertView.findViewById(R.id.set_time_txt);
            holder.resistanceSetTxt = (TextView) convertView.findViewById(R.id.set_resistance_txt);
            holder.resistanceRestTxt = (TextView) convertView.findViewById(R.id.rest_resistance_txt);
            holder.timeRestTxt = (TextView) convertView.findViewById(R.id.rest_time_txt);

            holder.selectedCbx = (CheckBox) convertView.findViewById(R.id.selected_cbx);
            holder.dragView = convertView.findViewById(R.id.drag_handle);

            convertView.setTag(holder);
        } else {
            holder = (ResistanceViewHolder) convertView.getTag();
        }

        SessionSetModel item = getItem(position);

        if (item != null) {
            holder.orderTxt.setText(AppApplication.get().getString(R.string.session_set_row_order, position + 1));
            holder.nameTxt.setText(String.valueOf(item.getName()));
            holder.countTxt.setText(AppApplication.get().getString(R.string.session_set_row_count, item.getCount()));
            String timeSet = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getSetTime(), 1);
            holder.timeSetTxt.setText(timeSet);
            holder.resistanceSetTxt.setText(AppApplication.get().getString(R.string.session_set_row_resistance, item.getSetResistance()));
            holder.resistanceRestTxt.setText(AppApplication.get().getString(R.string.session_rest_row_resistance, item.getRestResistance()));
            String timeRest = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getRestTime(), 1);
            holder.timeRestTxt.setText(AppApplication.get().getString(R.string.session_set_row_rest_time, timeRest));

            holder.selectedCbx.setChecked(item.isSelected());
        } else {
            holder.orderTxt.setText("");
            holder.nameTxt.setText("");
            holder.countTxt.setText("");
            holder.timeSetTxt.setText("");
            holder.resistanceSetTxt.setText("");
            holder.resistanceRestTxt.setText("");
            holder.timeRestTxt.setText("");
            holder.selectedCbx.setVisibility(View.GONE);
        }

        holder.selectedCbx.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        holder.dragView.setVisibility(isEditMode() ? (position == 0 ? View.INVISIBLE : View.VISIBLE) : View.GONE);

        holder.infoImg.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Follows the same flow with the plain layout, which shows a single value from getSetPRE in
     * place of a set/rest pair.
     */
    private View convertViewForNormalSession(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_custom_session_set, parent, false);

            holder = new ViewHolder();
            holder.orderTxt = (TextView) convertView.findViewById(R.id.set_order);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.set_name);
            holder.infoImg = convertView.findViewById(R.id.set_info_img);

            holder.countTxt = (TextView) convertView.findViewById(R.id.count_txt);
            holder.timeSetTxt = (TextView) convertView.findViewById(R.id.set_time_txt);
            holder.preSetTxt = (TextView) convertView.findViewById(R.id.set_pre_txt);
            holder.timeRestTxt = (TextView) convertView.findViewById(R.id.rest_time_txt);

            holder.selectedCbx = (CheckBox) convertView.findViewById(R.id.selected_cbx);
            holder.dragView = convertView.findViewById(R.id.drag_handle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SessionSetModel item = getItem(position);

        if (item != null) {
            holder.orderTxt.setText(AppApplication.get().getString(R.string.session_set_row_order, position + 1));
            holder.nameTxt.setText(String.valueOf(item.getName()));
            holder.countTxt.setText(AppApplication.get().getString(R.string.session_set_row_count, item.getCount()));
            String timeSet = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getSetTime(), 1);
            holder.timeSetTxt.setText(timeSet);
            holder.preSetTxt.setText(AppApplication.get().getString(R.string.session_set_row_pre, item.getSetPRE()));
            String timeRest = DateUtil.IRC_timeFormatedStringWithTimeInterval(item.getRestTime(), 1);
            holder.timeRestTxt.setText(AppApplication.get().getString(R.string.session_set_row_rest_time, timeRest));

            holder.selectedCbx.setChecked(item.isSelected());
        } else {
            holder.orderTxt.setText("");
            holder.nameTxt.setText("");
            holder.countTxt.setText("");
            holder.timeSetTxt.setText("");
            holder.preSetTxt.setText("");
            holder.timeRestTxt.setText("");
            holder.selectedCbx.setVisibility(View.GONE);
        }

        holder.selectedCbx.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        holder.dragView.setVisibility(isEditMode() ? (position == 0 ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        holder.infoImg.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);

        return convertView;
    }


    /* ==== Holder == */

    static class ResistanceViewHolder {
        /**
         * Views of the resistance row, found once by convertViewForResistanceSession at inflate
         * time and reused through the row's tag.
         */
        TextView orderTxt;
        TextView nameTxt;
        View infoImg;

        TextView countTxt;
        TextView timeSetTxt;
        TextView resistanceSetTxt;
        TextView resistanceRestTxt;
        TextView timeRestTxt;

        CheckBox selectedCbx;
        View dragView;
    }

    /**
     * Child views of the plain session row, filled once at inflate time and stored as the row's
     * tag.
     */
    static class ViewHolder {
        TextView orderTxt;
        TextView nameTxt;
        View infoImg;

        TextView countTxt;
        TextView timeSetTxt;
        TextView preSetTxt;
        TextView timeRestTxt;

        CheckBox selectedCbx;
        View dragView;
    }

    /**
     * Child views of the ERG row: orderTxt through timeRestTxt receive text, while selectedCbx,
     * dragView and infoImg change only in visibility.
     */
    static class ERGViewHolder {
        TextView orderTxt;
        TextView nameTxt;
        View infoImg;

        TextView countTxt;
        TextView timeSetTxt;
        TextView powerSetTxt;
        TextView powerRestTxt;
        TextView timeRestTxt;

        CheckBox selectedCbx;
        View dragView;
    }
}
