/*
 * Shows ZoneModel entries as history rows, each with a zone title, an average value and the time
 * spent in that zone. The row layout is chosen from the entry's category only when a view is
 * inflated, and child views are cached in a ViewHolder kept in the view's tag. On every bind, the
 * title comes from titleZones indexed by zone type, the value is formatted by category, and
 * DateUtil turns the time in zone into text.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.util.List;

public class ZoneHistoryAdapter extends ArrayAdapter<ZoneModel> {
    protected Context mContext;
    private LayoutInflater mInflater;
    private List<ZoneModel> zones;

    public ZoneHistoryAdapter(Context context, List<ZoneModel> zoneModels) {
        super(context, 0, zoneModels);
        this.mContext = context;
        this.zones = zoneModels;
        this.mInflater = LayoutInflater.from(mContext);

        // Holds six string ids in order, so only zone types 0 to 5 get a title.
        titleZones = new int[]{
                R.string.zone_recovery_name,
                R.string.zone_aerobic_name,
                R.string.zone_tempo_name,
                R.string.zone_anerobic_name,
                R.string.zone_v02_name,
                R.string.zone_vv02_name
        };
    }

    private int[] titleZones;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ZoneModel item = getItem(position);
        View mView = convertView;
        ViewHolder mViewHolder;

        if (mView == null) {
            // category 0 is power, anything else uses the heart rate layout
            if (item.getZoneCategory() != 0) {
                mView = mInflater.inflate(R.layout.item_zone_history_heart_rate, parent, false);
            } else {
                mView = mInflater.inflate(R.layout.item_zone_history_power, parent, false);
            }
            mViewHolder = new ViewHolder();
            mViewHolder.title = (TextView) mView.findViewById(R.id.title_txt);
            mViewHolder.time = (TextView) mView.findViewById(R.id.time_txt);
            mViewHolder.value = (TextView) mView.findViewById(R.id.value_txt);
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }

        //gen title of zone
        int zoneNo = item.getZoneType();
        // A zone type outside 0..5 leaves the title unchanged, which on a recycled row is the
        // previous entry's title.
        if(zoneNo>=0&&zoneNo<titleZones.length){
            mViewHolder.title.setText(titleZones[zoneNo]);
        }

        //gen value of zone
        switch (item.getZoneCategory()){
            // Only categories 0 and 1 set a value; any other category leaves the value text as it
            // was.
            case 0:
                // Rounds the average to a whole number and adds a unit suffix, so a power average
                // of 212.6 becomes "213W" and a heart-rate average of 148.4 becomes "148bpm".
                mViewHolder.value.setText(String.format("%.0fW", item.getPowerAve()));
                break;
            case 1:
                mViewHolder.value.setText(String.format("%.0fbpm", item.getHeartRateAve()));
                break;
        }

        //gen time value
        String timeText = DateUtil.getIntervalTimeHHMMSS((long) item.getTimeInZone());
        mViewHolder.time.setText(timeText);

        return mView;
    }

    private static class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView value;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
