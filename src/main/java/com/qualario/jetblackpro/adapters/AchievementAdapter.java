/*
 * Displays achievement rows, each with a value, a title and a checkbox that appears only in edit
 * mode. Items live in the ArrayAdapter's own storage. setList replaces them all, getList copies
 * them back out in display order, and hasItemSelected scans them for a selected flag. The
 * edit-mode flag is shared state that getView reads, so changing it refreshes the list to show or
 * hide the checkbox on every row.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.achievement.AchievementUI;

import java.util.ArrayList;
import java.util.List;

public class AchievementAdapter extends ArrayAdapter<AchievementUI> {

    private LayoutInflater inflater;
    private boolean isEditMode;

    public AchievementAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout and does not use the
        // base class's default view creation.
        super(context, 0);
        inflater = LayoutInflater.from(context);
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * clear() runs first so the new list replaces the old items instead of being appended to them;
     * an empty list leaves the adapter empty.
     */
    public void setList(List<AchievementUI> lst) {
        clear();
        addAll(lst);
        notifyDataSetChanged();
    }

    /**
     * Returns a new list, so adding or removing entries in it does not change the adapter, but the
     * item objects themselves are shared.
     */
    public List<AchievementUI> getList() {
        List<AchievementUI> lst = new ArrayList<>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            AchievementUI achUI = getItem(i);
            lst.add(achUI);
        }
        return lst;
    }

    public boolean hasItemSelected() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            AchievementUI achUI = getItem(i);
            // Null entries are skipped, so an empty adapter or one holding only nulls reports
            // false.
            if (achUI != null && achUI.isSelected()) return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AchievementUI achUI = getItem(position);
        ViewHolder holder;
        // convertView is null only when no recycled row is available; the new row's views are then
        // cached in a ViewHolder tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_achievements, parent, false);
            holder = new ViewHolder();
            holder.valueTxt = (TextView) convertView.findViewById(R.id.value_txt);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
            holder.selectedCbx = (CheckBox) convertView.findViewById(R.id.selected_cbx);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (achUI != null) {
            holder.valueTxt.setText(achUI.getValue());
            holder.titleTxt.setText(achUI.getTitle());
            holder.selectedCbx.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
            // The checked state is set on every bind because a recycled row may still carry
            // another item's checkbox state.
            holder.selectedCbx.setChecked(achUI.isSelected());
        } else {
            holder.valueTxt.setText(R.string.unknown);
            holder.titleTxt.setText(R.string.unknown);
            holder.selectedCbx.setVisibility(View.GONE);
            holder.selectedCbx.setChecked(false);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView valueTxt;
        TextView titleTxt;
        CheckBox selectedCbx;
    }
}
