/*
 * Shows sensors found during a search, one row per sensor with a connection-type icon, a
 * sensor-type icon, its name and a marker for sensors already saved. The icons come from
 * BaseSensorAdapter helpers that map a sensor to a drawable. Rows are inflated from
 * item_sensor_searching_with_icon and recycled, so both branches of the bind set the visibility of
 * all four views.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

public class SensorAdapter extends BaseSensorAdapter<SensorModel> {

    private LayoutInflater mLayoutInflater;

    public SensorAdapter(Context context) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorModel sensor = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.item_sensor_searching_with_icon, parent, false);

            holder = new ViewHolder();
            holder.connectionTypeImg = (ImageView) convertView
                    .findViewById(R.id.connection_type);
            holder.typeImg = (ImageView) convertView
                    .findViewById(R.id.device_type);
            holder.deviceNameTxt = (TextView) convertView
                    .findViewById(R.id.name_text);
            holder.selectedView = convertView
                    .findViewById(R.id.selected_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (sensor != null) {
            // Visibility is restored here because a recycled row may have hidden the icons while
            // it showed a null item.
            holder.typeImg.setVisibility(View.VISIBLE);
            holder.connectionTypeImg.setVisibility(View.VISIBLE);
            holder.connectionTypeImg.setImageResource(getImgResourceForConnectionType(sensor));
            holder.typeImg.setImageResource(getImgResourceForSensorType(sensor));
            String sensorText = sensor.getName();
            // A null or empty name falls back to the unknown string.
            if (!TextUtils.isEmpty(sensorText))
                holder.deviceNameTxt.setText(sensorText);
            else
                holder.deviceNameTxt.setText(R.string.unknown);
            // GONE takes the saved marker out of the layout for sensors that are not saved.
            holder.selectedView.setVisibility(sensor.isSaved() ? View.VISIBLE : View.GONE);
        } else {
            // For a null item the icons are hidden but keep their space, and the row shows the
            // unknown label.
            holder.typeImg.setVisibility(View.INVISIBLE);
            holder.connectionTypeImg.setVisibility(View.INVISIBLE);
            holder.deviceNameTxt.setText(R.string.unknown);
            holder.selectedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView connectionTypeImg;
        ImageView typeImg;
        TextView deviceNameTxt;
        View selectedView;
    }
}
