/*
 * Renders sensor rows with name, protocol, type, connection status, battery and a data line,
 * switching text colours and background according to connection state. Each bind reads the sensor
 * model directly, so callers refresh the list to show new readings. The strictData flag, fixed at
 * construction, decides the data line. Either the model's full text in the user's unit setting is
 * shown, or only a power or cadence value with its unit label for those two sensor types.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.HardwareConnectorTypes;

public class BeautySensorAdapter extends ArrayAdapter<SensorModel> {

    /**
     * Used for resource lookups (colours, drawables, strings) in getView and getStatusSensor.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * When true, only power and cadence sensors get a data line and every other type shows empty
     * text.
     */
    private boolean strictData;
    private String cadenceUnitStr;
    private String powerUnitStr;

    public BeautySensorAdapter(Context context, boolean strictData) {
        super(context, 0);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Unit labels are looked up once at construction and reused on every strict-mode bind.
        cadenceUnitStr = Units.unitTypeName(9);
        powerUnitStr = Units.unitTypeName(10);
        this.strictData = strictData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorModel sensorModel = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_beauty_sensor, parent, false);
            holder = new ViewHolder();
            holder.background = convertView.findViewById(R.id.sensor_layout);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.protocolType = (TextView) convertView.findViewById(R.id.protocol_type);
            holder.sensorType = (TextView) convertView.findViewById(R.id.sensor_type);
            holder.connectionStatus = (TextView) convertView.findViewById(R.id.connection_status);
            holder.sensorData = (TextView) convertView.findViewById(R.id.sensor_data);
            holder.battery = (TextView) convertView.findViewById(R.id.battery);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (sensorModel != null) {
            holder.name.setText(sensorModel.getName());
            holder.protocolType.setText(sensorModel.getProtocolTypeString());
            holder.sensorType.setText(sensorModel.getSensorTypeString());
            holder.connectionStatus.setText(getStatusSensor(sensorModel));
            holder.battery.setText(sensorModel.getBatteryString());
            // The battery icon is drawn at the right end of the battery text, loaded through the
            // application context.
            holder.battery.setCompoundDrawablesWithIntrinsicBounds(null, null, sensorModel.getBatteryDrawable(AppApplication.get()), null);
            // Connected rows get white text on the inverted background and show data and battery;
            // other rows get the detail colour and the normal background and hide both. Both
            // branches set every field so a recycled row never keeps the other state's look.
            if (sensorModel.isConnected()) {
                holder.protocolType.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.sensorType.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.connectionStatus.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.sensorData.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.sensorData.setVisibility(View.VISIBLE);
                holder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector_inverted));
                holder.battery.setVisibility(View.VISIBLE);
            } else {
                holder.protocolType.setTextColor(context.getResources().getColor(R.color.text_detail));
                holder.sensorType.setTextColor(context.getResources().getColor(R.color.text_detail));
                holder.connectionStatus.setTextColor(context.getResources().getColor(R.color.text_detail));
                holder.sensorData.setTextColor(context.getResources().getColor(R.color.text_detail));
                holder.sensorData.setVisibility(View.GONE);
                holder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector));
                holder.battery.setVisibility(View.GONE);
            }
            // Non-strict mode formats all of the model's data in the unit system read from
            // UserDefaults.
            if (!strictData) {
                String data = sensorModel.toString(UserDefaults.getInstance().unit());
                holder.sensorData.setText(data);
            } else {
                // power_cadence_data takes the value and the label, so a power sensor reading 250
                // shows 250 followed by powerUnitStr; a cadence sensor uses getCadence with
                // cadenceUnitStr instead.
                if (sensorModel.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_POWER) {
                    holder.sensorData.setText(context.getString(R.string.power_cadence_data, sensorModel.getPower(), powerUnitStr));
                } else if (sensorModel.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_CADENCE) {
                    holder.sensorData.setText(context.getString(R.string.power_cadence_data, sensorModel.getCadence(), cadenceUnitStr));
                } else {
                    holder.sensorData.setText("");
                }
            }
        } else {
            // A null item gets unknown placeholders, empty data and battery text, and the normal
            // background.
            holder.name.setText(R.string.unknown);
            holder.protocolType.setText(R.string.unknown);
            holder.connectionStatus.setText(R.string.unknown);
            holder.sensorData.setText("");
            holder.battery.setText("");
            holder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector));
        }
        return convertView;
    }

    /**
     * Connected takes precedence over connecting, and a sensor in neither state gets empty status
     * text.
     */
    private String getStatusSensor(SensorModel sensorModel) {
        if (sensorModel.isConnected())
            return context.getString(R.string.connected);
        else if (sensorModel.isConnecting())
            return context.getString(R.string.connecting);
        else
            return "";
    }

    static class ViewHolder {
        View background;
        TextView connectionStatus;
        TextView protocolType;
        TextView name;
        TextView sensorType;
        TextView sensorData;
        TextView battery;
    }
}
