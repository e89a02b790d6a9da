/*
 * Groups detected sensors into four fixed categories (smart trainer, speed/cadence, heart rate,
 * power) for an expandable list. updateSensors empties the four per-category lists and refills
 * them, using getGeneralSensorType to pick each sensor's category and dropping sensors that match
 * none. Group position i always means types.get(i), and the child rows of a group are read from
 * the typeAndSensors list stored under that type. Group headers show a localized category name and
 * a sensor count, and child rows show sensor details styled by connection state.
 * getGroupHasConnectedSensors reports which group positions hold at least one connected sensor.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * list view adapter to manage sensors.
 */
public class SensorTypeConnectionAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the child row's views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        View background;
        TextView name;
        TextView protocolType;
        TextView connectionStatus;
        TextView battery;
    }

    /**
     * Holds the header row's views and is stored as the header's tag in the same way.
     */
    static class ViewHeaderHolder {
        TextView typeName;
        TextView totalSensors;
    }

    /**
     * These are the list's categories; group order comes from the types list built in the
     * constructor, not from these ordinals.
     */
    public enum GeneralSensorType {
        SMART_TRAINER,
        SPEED_CADENCE,
        HEART_RATE,
        POWER
    }

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Fixed group order; group position i maps to types.get(i) in every group method.
     */
    private List<GeneralSensorType> types;
    /**
     * Has one list per category, created once in the constructor and only cleared afterwards, so
     * get never returns null for any of the four types.
     */
    private HashMap<GeneralSensorType, List<SensorModel>> typeAndSensors;


    public SensorTypeConnectionAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        // This insertion order sets the group positions: 0 smart trainer, 1 speed/cadence, 2 heart
        // rate, 3 power.
        types = new ArrayList<>();

        types.add(GeneralSensorType.SMART_TRAINER);
        types.add(GeneralSensorType.SPEED_CADENCE);
        types.add(GeneralSensorType.HEART_RATE);
        types.add(GeneralSensorType.POWER);

        // Filled with empty lists up front so updateSensors, getChildrenCount and getGroupView can
        // call get(type) without a null check.
        typeAndSensors = new HashMap<>();

        typeAndSensors.put(GeneralSensorType.SMART_TRAINER, new ArrayList<SensorModel>());
        typeAndSensors.put(GeneralSensorType.SPEED_CADENCE, new ArrayList<SensorModel>());
        typeAndSensors.put(GeneralSensorType.HEART_RATE, new ArrayList<SensorModel>());
        typeAndSensors.put(GeneralSensorType.POWER, new ArrayList<SensorModel>());
    }

    /**
     * Replaces all grouped contents with the given sensors. The list itself must not be null, but
     * a null element or an unmapped sensor type gets a null category and is skipped.
     */
    public void updateSensors(List<SensorModel> sensors) {
        for (GeneralSensorType type : types) {
            // Clears the existing lists rather than replacing them, so a sensor missing from the
            // new input no longer appears.
            typeAndSensors.get(type).clear();
        }

        for (SensorModel sensor : sensors) {
            // For example, a BIKE_CADENCE sensor maps to SPEED_CADENCE and lands in group 1.
            GeneralSensorType generalSensorType = getGeneralSensorType(sensor);
            if (generalSensorType != null) {
                typeAndSensors.get(generalSensorType).add(sensor);
            }
        }

        // Makes the list view redraw its headers and rows from the refilled lists.
        notifyDataSetChanged();
    }

    /**
     * Returns group positions, not categories. If only a heart rate sensor is connected, the
     * result is [2].
     */
    public List<Integer> getGroupHasConnectedSensors() {
        List<Integer> groups = new ArrayList<>();
        int i = 0;
        for (GeneralSensorType type : types) {
            List<SensorModel> sensors = typeAndSensors.get(type);
            for (SensorModel sensor : sensors) {
                if (sensor.isConnected()) {
                    // The break stops the scan at the first connected sensor, so each group
                    // position is added at most once.
                    groups.add(i);
                    break;
                }
            }

            // The counter advances for every type, connected or not, so it stays equal to that
            // type's group position.
            i++;
        }

        return groups;
    }

    /**
     * Maps a category to its localized label. Each of the four values has a branch, so only a null
     * type reaches the null return.
     */
    private String getGeneralSensorTypeName(GeneralSensorType type) {
        if (type == GeneralSensorType.SMART_TRAINER) {
            return context.getString(R.string.smart_trainer);
        } else if (type == GeneralSensorType.SPEED_CADENCE) {
            return context.getString(R.string.speed_cadence);
        } else if (type == GeneralSensorType.HEART_RATE) {
            return context.getString(R.string.heart_rate);
        } else if (type == GeneralSensorType.POWER) {
            return context.getString(R.string.power);
        } else {
            return null;
        }
    }

    /**
     * A null model leaves sensorType null, which matches no branch and yields null. The three bike
     * speed and cadence types all merge into one category.
     */
    private GeneralSensorType getGeneralSensorType(SensorModel sensorModel) {
        HardwareConnectorTypes.SensorType sensorType = null;

        if (sensorModel != null) {
            sensorType = sensorModel.getSensorType();
        }

        if (sensorType == HardwareConnectorTypes.SensorType.FITNESS_EQUIP) {
            return GeneralSensorType.SMART_TRAINER;
        } else if (sensorType == HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE ||
                sensorType == HardwareConnectorTypes.SensorType.BIKE_SPEED ||
                sensorType == HardwareConnectorTypes.SensorType.BIKE_CADENCE) {
            return GeneralSensorType.SPEED_CADENCE;
        } else if (sensorType == HardwareConnectorTypes.SensorType.HEARTRATE) {
            return GeneralSensorType.HEART_RATE;
        } else if (sensorType == HardwareConnectorTypes.SensorType.BIKE_POWER) {
            return GeneralSensorType.POWER;
        } else {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        return types.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition must be between 0 and 3, otherwise types.get throws.
        return typeAndSensors.get(types.get(groupPosition)).size();
    }

    @Override
    public GeneralSensorType getGroup(int groupPosition) {
        return types.get(groupPosition);
    }

    @Override
    public SensorModel getChild(int groupPosition, int childPosition) {
        // Throws if childPosition is outside the group's current list, for example after
        // updateSensors shrank it.
        return typeAndSensors.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids are only positions within a group, so the same id repeats across groups, and
     * hasStableIds returns false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHeaderHolder viewHeaderHolder;
        if (convertView == null) {
            // The header view is built once here; later calls reuse it through the tag.
            convertView = layoutInflater.inflate(R.layout.item_sensor_type_header, null);

            viewHeaderHolder = new ViewHeaderHolder();
            viewHeaderHolder.typeName = (TextView) convertView.findViewById(R.id.sensor_type_text);
            viewHeaderHolder.totalSensors = (TextView) convertView.findViewById(R.id.total_sensors);
            convertView.setTag(viewHeaderHolder);
        } else {
            viewHeaderHolder = (ViewHeaderHolder) convertView.getTag();
        }

        GeneralSensorType type = getGroup(groupPosition);

        if (type != null) {
            viewHeaderHolder.typeName.setText(getGeneralSensorTypeName(type));
            int total = typeAndSensors.get(type).size();
            // The count is shown only when the group has sensors. For example, 2 sensors format
            // total_sensors with 2, while an empty group gets an empty string, which also clears a
            // count left on a recycled header.
            if (total > 0) {
                viewHeaderHolder.totalSensors.setText(context.getString(R.string.total_sensors, total));
            } else {
                viewHeaderHolder.totalSensors.setText("");
            }
        } else {
            viewHeaderHolder.typeName.setText(R.string.unknown);
            viewHeaderHolder.totalSensors.setText("");
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SensorModel sensorModel = getChild(groupPosition, childPosition);

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated against the parent for layout parameters but not attached, because the list
            // view attaches the rows itself.
            convertView = layoutInflater.inflate(R.layout.item_sensor_type_child, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.background = convertView.findViewById(R.id.sensor_layout);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.protocolType = (TextView) convertView.findViewById(R.id.protocol_type);
            viewHolder.connectionStatus = (TextView) convertView.findViewById(R.id.connection_status);
            viewHolder.battery = (TextView) convertView.findViewById(R.id.battery);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (sensorModel != null) {
            viewHolder.name.setText(sensorModel.getName());
            viewHolder.protocolType.setText(sensorModel.getProtocolTypeString());
            viewHolder.connectionStatus.setText(sensorModel.getConnectStateString(AppApplication.get()));
            viewHolder.battery.setText(sensorModel.getBatteryString());
            viewHolder.battery.setCompoundDrawablesWithIntrinsicBounds(sensorModel.getBatteryDrawable(context), null, null, null);

            // Each branch sets text colors, background and battery visibility, so a recycled row
            // never keeps the other state's styling. Connected rows get white text, the inverted
            // selector and a visible battery; disconnected rows get the detail color, the plain
            // selector and a battery set to GONE.
            if (sensorModel.isConnected()) {
                viewHolder.protocolType.setTextColor(context.getResources().getColor(android.R.color.white));
                viewHolder.connectionStatus.setTextColor(context.getResources().getColor(android.R.color.white));
                viewHolder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector_inverted));
                viewHolder.battery.setVisibility(View.VISIBLE);
            } else {
                viewHolder.protocolType.setTextColor(context.getResources().getColor(R.color.text_detail));
                viewHolder.connectionStatus.setTextColor(context.getResources().getColor(R.color.text_detail));
                viewHolder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector));
                viewHolder.battery.setVisibility(View.GONE);
            }
        } else {
            viewHolder.name.setText(R.string.unknown);
            viewHolder.protocolType.setText(R.string.unknown);
            viewHolder.connectionStatus.setText(R.string.unknown);
            viewHolder.background.setBackground(context.getResources().getDrawable(R.drawable.layout_selector));
        }

        return convertView;
    }

    /**
     * Every child row is selectable, so clicks on sensor rows reach the list's child click
     * handling.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
