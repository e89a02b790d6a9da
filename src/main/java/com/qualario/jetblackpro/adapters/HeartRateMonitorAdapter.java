/*
 * Lists HeartRateInSmartTrainer entries as sensor rows. Each row shows the sensor's name,
 * protocol, address and connection state, plus a progress view while a connection attempt runs.
 * getView recycles rows through a tagged holder and reads the item's public fields directly.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.model.HeartRateInSmartTrainer;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;

public class HeartRateMonitorAdapter extends ArrayAdapter<HeartRateInSmartTrainer> {
    private LayoutInflater mInflater;

    public HeartRateMonitorAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeartRateInSmartTrainer item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_heart_rate_monitor, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.protocolType = (TextView) convertView.findViewById(R.id.protocol_type);
            holder.connectingProgress = convertView.findViewById(R.id.connecting_progress);
            holder.address = (TextView) convertView.findViewById(R.id.sensor_address);
            holder.connectionStatus = (TextView) convertView.findViewById(R.id.sensor_connection_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.name.setText(item.name);
            // Only BLE and ANT have labels; any other protocol value, null included, falls back to
            // n_a.
            if (item.protocolType == ProtocolType.BLE) {
                holder.protocolType.setText(R.string.bluetooth);
            } else if (item.protocolType == ProtocolType.ANT) {
                holder.protocolType.setText(R.string.ant);
            } else {
                holder.protocolType.setText(R.string.n_a);
            }

            holder.address.setText(item.getAddress());
            // The status text follows isConnected alone, and isConnecting drives only the progress
            // view, so a row can read disconnected while its progress view shows.
            holder.connectionStatus.setText(item.isConnected ? R.string.connected : R.string.disconnected);
            holder.connectingProgress.setVisibility(item.isConnecting ? View.VISIBLE : View.GONE);
        } else {
            // A null entry shows unknown in the three identity lines, blanks the status and hides
            // the progress view, so no recycled state carries over.
            holder.name.setText(R.string.unknown);
            holder.protocolType.setText(R.string.unknown);
            holder.address.setText(R.string.unknown);
            holder.connectionStatus.setText("");
            holder.connectingProgress.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Cached child views of one sensor row, stored in the row's tag at inflate time.
     */
    static class ViewHolder {
        TextView name;
        TextView protocolType;
        View connectingProgress;

        TextView address;
        TextView connectionStatus;
    }
}
