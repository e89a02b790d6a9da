/*
 * Binds a list of FitnessZone items to rows of row_zone_calculator, showing name, pre, watts and
 * heart-rate texts per zone. getView inflates a row only when no recycled view is offered, caches
 * its child views in a ViewHolder stored as the view's tag, and then fills them from the item at
 * that position. A tap on a row's info view is passed, with that row's zone, to whatever
 * OnClickRowListener is set when the tap happens.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FitnessZone;

import java.util.List;

public class ZoneCalculatorAdapter extends ArrayAdapter<FitnessZone> {
    protected Context mContext;
    private LayoutInflater mInflater;

    public ZoneCalculatorAdapter(Context context, List<FitnessZone> fitnessZones) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's default view creation.
        super(context, 0, fitnessZones);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public interface OnClickRowListener {
        void onClickInfo(FitnessZone fitnessZone);
    }

    /**
     * May stay null, in which case taps on the info view are ignored.
     */
    private ZoneCalculatorAdapter.OnClickRowListener onClickRowListener;

    public void setOnClickRowListener(ZoneCalculatorAdapter.OnClickRowListener onClickRowListener) {
        this.onClickRowListener = onClickRowListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FitnessZone item = getItem(position);
        View mView = convertView;
        ViewHolder mViewHolder;

        if (mView == null) {
            mView = mInflater.inflate(R.layout.row_zone_calculator, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.zoneNameTxt = (TextView) mView.findViewById(R.id.zone_name_txt);
            mViewHolder.zonePreTxt = (TextView) mView.findViewById(R.id.zone_pre_txt);
            mViewHolder.wattTxt = (TextView) mView.findViewById(R.id.watts_txt);
            mViewHolder.heartRateTxt = (TextView) mView.findViewById(R.id.heart_rate_txt);
            mViewHolder.infoView = mView.findViewById(R.id.info_img);

            // Storing the holder as the tag lets a recycled row skip the findViewById lookups on
            // later binds.
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }

        // With a null item, a recycled row keeps the texts and click handler of the zone it last
        // showed.
        if (item != null) {
            mViewHolder.zoneNameTxt.setText(item.getName());
            mViewHolder.zonePreTxt.setText(item.getPre());
            mViewHolder.wattTxt.setText(item.getWatts());
            mViewHolder.heartRateTxt.setText(item.getHr());

            // A new listener is set on each bind so that a recycled info view reports the zone it
            // now shows, not the one it was built for.
            mViewHolder.infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickRowListener != null) {
                        onClickRowListener.onClickInfo(item);
                    }
                }
            });
        }

        return mView;
    }

    private static class ViewHolder {
        public TextView zoneNameTxt;
        public TextView zonePreTxt;
        public TextView wattTxt;
        public TextView heartRateTxt;
        public View infoView;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
