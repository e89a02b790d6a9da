/*
 * Lists Bluetooth LE devices during firmware checking. Each row shows the device name and a status
 * line that moves from connecting, to checking the version, to showing the version. Devices enter
 * through addDevice, which keeps one entry per address. Each bind reads the device's current
 * state, so callers refresh the adapter as connection and version details arrive.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.dfu.BleFirmwareDevice;

public class BleFirmwareAdapter extends ArrayAdapter<BleFirmwareDevice> {

    private Context ctx;

    private LayoutInflater mLayoutInflater; // for getting View

    public BleFirmwareAdapter(Context ctx) {
        super(ctx, 0);
        this.ctx = ctx;
        mLayoutInflater = LayoutInflater.from(ctx);
    }

    /**
     * Linear scan comparing address strings with equals; the first match stops the scan and the
     * new device is not added. For example, a second scan result with an address already listed is
     * ignored even if its name differs, so the first object stays. Each call costs time
     * proportional to the list size.
     */
    public void addDevice(BleFirmwareDevice bleDevice) {
        boolean isExisted = false;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            BleFirmwareDevice dvc = getItem(i);
            if (dvc.getAddress().equals(bleDevice.getAddress())) {
                isExisted = true;
                break;
            }
        }
        if (!isExisted) add(bleDevice);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleFirmwareDevice device = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_sensor_firmware_checking, parent, false);
            holder = new ViewHolder();
            holder.deviceTypeImg = (ImageView) convertView.findViewById(R.id.device_type);
            holder.deviceNameTxt = (TextView) convertView.findViewById(R.id.sensor_name_txt);
            holder.deviceStatusTxt = (TextView) convertView.findViewById(R.id.sensor_status_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (device != null) {
            final String name = device.getName();
            // TextUtils.isEmpty covers both null and empty names, and either one shows the unknown
            // label.
            if (!TextUtils.isEmpty(name)) {
                holder.deviceNameTxt.setText(name);
            } else {
                holder.deviceNameTxt.setText(R.string.unknown);
            }
            holder.deviceTypeImg.setVisibility(View.VISIBLE);

            // Connecting is checked before connected, so a device flagged as both shows
            // connecting.
            if (device.isConnecting()) {
                holder.deviceStatusTxt.setText(R.string.connecting);

            } else if (device.isConnected()) {
                // An empty or null version means the version read has not completed yet.
                if (TextUtils.isEmpty(device.getFirmwareVersion())) {
                    holder.deviceStatusTxt.setText(R.string.checking_firmware_version);
                } else {
                    String versionStr = ctx.getString(R.string.firmware_version, device.getFirmwareVersion());
                    // The formatted firmware_version string is parsed as HTML so any markup in it
                    // renders as styled text.
                    holder.deviceStatusTxt.setText(Html.fromHtml(versionStr));
                }
            } else {
                // A device that is neither connecting nor connected shows a blank status.
                holder.deviceStatusTxt.setText("");
            }

        } else {
            holder.deviceStatusTxt.setText(R.string.unknown);
            holder.deviceNameTxt.setText(R.string.unknown);
            holder.deviceTypeImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView deviceTypeImg;
        TextView deviceNameTxt;
        TextView deviceStatusTxt;
    }
}
