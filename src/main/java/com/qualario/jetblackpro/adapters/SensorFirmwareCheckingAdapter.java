/*
 * Lists Wahoo sensors for a firmware check, each row with a type icon, the name and a status line.
 * One sensor at a time is marked as being checked through setSensorChecking, and only the row
 * whose sensor matches it by sameSensor shows a status: a checking message until a firmware
 * revision is present, then that revision. Setting or clearing the marked sensor redraws the list.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.model.BleSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;

import java.util.ArrayList;
import java.util.List;

public class SensorFirmwareCheckingAdapter extends BaseSensorAdapter<WahooSensorModel> {
    private Context ctx;
    private LayoutInflater mLayoutInflater;
    /**
     * The sensor whose firmware is being checked, or null after clearSensorChecking; it is
     * compared with each row's sensor on every bind.
     */
    private BleSensorModel sensorChecking;

    public SensorFirmwareCheckingAdapter(Context context) {
        super(context);
        ctx = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setSensorChecking(BleSensorModel sensorChecking) {
        this.sensorChecking = sensorChecking;
        notifyDataSetChanged();
    }

    public void clearSensorChecking() {
        this.sensorChecking = null;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WahooSensorModel sensor = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.item_sensor_firmware_checking, parent, false);

            holder = new ViewHolder();
            holder.deviceTypeImg = (ImageView) convertView
                    .findViewById(R.id.device_type);
            holder.deviceNameTxt = (TextView) convertView
                    .findViewById(R.id.sensor_name_txt);
            holder.deviceStatusTxt = (TextView) convertView
                    .findViewById(R.id.sensor_status_txt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (sensor != null) {
            String sensorText = sensor.getName();
            if (!TextUtils.isEmpty(sensorText))
                holder.deviceNameTxt.setText(sensorText);
            else
                holder.deviceNameTxt.setText(R.string.unknown);

            holder.deviceTypeImg.setVisibility(View.VISIBLE);
            holder.deviceTypeImg.setImageResource(getImgResourceForSensorType(sensor));
            // Rows for any other sensor get an empty status, so a recycled row does not keep the
            // status text it showed before.
            if(sensor.sameSensor(sensorChecking)){
                // While the revision is null or empty the checking message is shown; a later
                // rebind after the revision is filled shows the version.
                if (TextUtils.isEmpty(sensor.getFirmwareRevision())) {
                    holder.deviceStatusTxt.setText(R.string.checking_firmware_version);
                }else{
                    // The revision is inserted into the firmware_version string and the result
                    // parsed as HTML, so any markup in that resource is rendered as styling.
                    String fFirmware = ctx.getString(R.string.firmware_version, sensor.getFirmwareRevision());
                    holder.deviceStatusTxt.setText(Html.fromHtml(fFirmware));
                }
            }else{
                holder.deviceStatusTxt.setText("");
            }

        } else {
            // For a null item both texts read unknown and the type icon is taken out of the
            // layout.
            holder.deviceStatusTxt.setText(R.string.unknown);
            holder.deviceNameTxt.setText(R.string.unknown);
            holder.deviceTypeImg.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Copies the adapter's current items into a new list typed as SensorModel; later changes to
     * the adapter do not change the returned list, though its elements are the same objects.
     */
    public List<SensorModel> getItems() {
        List<SensorModel> arrays = new ArrayList<>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            arrays.add(getItem(i));
        }
        return arrays;
    }

    static class ViewHolder {
        ImageView deviceTypeImg;
        TextView deviceNameTxt;
        TextView deviceStatusTxt;
    }
}
