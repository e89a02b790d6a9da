/*
 * Shows the sensors the user has selected, each row with its name, protocol and sensor type,
 * battery, on/off state, a value and two icons. The value is formatted by the sensor itself in the
 * unit stored in UserDefaults, and the icons come from BaseSensorAdapter helpers. Rows are
 * inflated from item_sensor_with_icon and recycled through a ViewHolder.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

public class SensorSelectedAdapter extends BaseSensorAdapter<SensorModel> {

    private LayoutInflater mLayoutInflater;

    public SensorSelectedAdapter(Context context) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorModel sensor = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.item_sensor_with_icon, parent, false);

            holder = new ViewHolder();
            holder.typeText = (TextView) convertView
                    .findViewById(R.id.device_type_text);
            holder.batteryText = (TextView) convertView
                    .findViewById(R.id.device_battery_text);
            holder.stateText = (TextView) convertView
                    .findViewById(R.id.device_state_text);
            holder.typeImg = (ImageView) convertView
                    .findViewById(R.id.device_type);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.device_name_text);
            holder.valueText = (TextView) convertView
                    .findViewById(R.id.device_sensor_text);
            holder.connectionTypeImg = (ImageView) convertView
                    .findViewById(R.id.device_connection_type);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (sensor != null) {
            // The sensor name goes into the view held as typeText, while nameText receives the
            // protocol and sensor type joined by " - ", so protocol "A" and type "B" give "A - B".
            holder.typeText.setText(sensor.getName());
            holder.nameText.setText(sensor.getProtocolTypeString()
                    + " - " + sensor.getSensorTypeString());
            holder.batteryText.setText(sensor.getBatteryString());
            // Connected sensors show the on string and all others the off string, both read
            // through the application's context.
            holder.stateText
                    .setText(sensor.isConnected() ? AppApplication.get().getString(R.string.on) : AppApplication.get().getString(R.string.off));
            // The connection icon is made visible again because a null-item bind may have set it
            // to GONE.
            holder.connectionTypeImg.setVisibility(View.VISIBLE);
            holder.connectionTypeImg.setImageResource(getImgResourceForConnectionType(sensor));
            holder.typeImg.setImageResource(getImgResourceForSensorType(sensor));
            // The unit is read from UserDefaults on every bind, so a changed unit shows up the
            // next time the row is drawn.
            holder.valueText.setText(sensor.toString(UserDefaults
                    .getInstance().unit()));
        } else {
            // For a null item the name and value read unknown, the generic sensor icon is used and
            // the connection icon is removed; the type, battery and state texts are not set in
            // this branch.
            holder.nameText.setText(R.string.unknown);
            holder.valueText.setText(R.string.unknown);
            holder.typeImg.setImageResource(R.drawable.ic_sensor_generic_small);
            holder.connectionTypeImg.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView typeText;
        ImageView typeImg;
        TextView nameText;
        TextView valueText;
        TextView batteryText;
        TextView stateText;
        ImageView connectionTypeImg;

    }
}
