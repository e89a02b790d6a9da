/*
 * Maps each BTLE product type to the set of capability types it supports, filtered by feature
 * flags and cached per type. getCapabilities looks the type up in a shared static map. On a miss
 * it builds a set from the fixed array that getCapabilityTypes returns, removes the three
 * flag-gated capabilities whose flags are off, and stores the result. The map is only touched
 * inside the synchronized getCapabilities, so one result per type is stored even when several
 * threads ask at once. Flags are read only on that first computation, so later flag changes do not
 * alter an entry that is already cached.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BTLEProductCapabilityLookup {

    /**
     * Shared cache from product type to its filtered capability set. It is read and written only
     * inside the synchronized getCapabilities, which keeps the plain HashMap consistent across
     * threads. Entries are never removed, so it holds at most one entry per product type.
     */
    private static final Map<ProductType, Collection<CapabilityType>> sCachedLookup = new HashMap<>();

    /**
     * Returns the cached set itself, the same mutable instance for every caller with that product
     * type. Callers must not add to it or remove from it, or they change what all later callers
     * see. A null product type gets past the map lookup but fails with a NullPointerException in
     * the switch inside getCapabilityTypes.
     */
    @NonNull
    public static synchronized Collection<CapabilityType> getCapabilities(@NonNull ProductType productType) {
        Collection<CapabilityType> capabilityTypes = sCachedLookup.get(productType);
        // A null from the map means this type has not been computed yet. An empty set, for a type
        // with no capabilities, is cached like any other and is not recomputed.
        if (capabilityTypes == null) {

            // Copying into a HashSet is needed because the list view from Arrays.asList cannot
            // shrink, so the removals below would fail on it. The set also drops any repeated
            // entry.
            capabilityTypes = new HashSet<>(Arrays.asList(getCapabilityTypes(productType)));

            // Each flag check removes one capability, and only if the product listed it; removing
            // an absent value does nothing. Example: the 14-entry list that has ActivityControl,
            // ActivityDownload and RunCalibration becomes 11 entries with all three flags off. The
            // 15-entry list that has RunCalibration but neither activity capability drops to 14.
            if (!Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL)) {
                capabilityTypes.remove(CapabilityType.ActivityControl);
            }
            if (!Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD)) {
                capabilityTypes.remove(CapabilityType.ActivityDownload);
            }
            if (!Features.isEnabled(Features.Type.CAPABILITY_RUN_CALIBRATION)) {
                capabilityTypes.remove(CapabilityType.RunCalibration);
            }

            // Stored only after filtering, so the cache never holds an unfiltered list. If
            // getCapabilityTypes throws, nothing is stored and the next call tries again.
            sCachedLookup.put(productType, capabilityTypes);
        }
        return capabilityTypes;
    }

    @NonNull
    private static CapabilityType[] getCapabilityTypes(@NonNull ProductType productType) {
        // There is no default branch, so a product type without a case falls out of the switch to
        // the AssertionError below. A new product type needs its own case here.
        switch (productType) {
            case WAHOO_BLUEHR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareVersion,
                };

            case WAHOO_BLUESC:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                        CapabilityType.FirmwareVersion,
                };

            case WAHOO_TICKR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            // The fullest heart-rate case: the three-entry base of the previous case plus seven
            // running capabilities, crank revolutions, the two activity capabilities and
            // DeviceTap, 14 entries before flag filtering.
            case WAHOO_TICKR_X:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,

                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,

                        CapabilityType.CrankRevs,
                        CapabilityType.ActivityDownload,
                        CapabilityType.ActivityControl,

                        CapabilityType.DeviceTap,
                };

            // Same heart-rate and running block as the previous case, but without crank
            // revolutions or the activity capabilities. It adds connection, battery, debug and
            // device-info entries, 15 in total.
            case WAHOO_TICKR_RUN:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,

                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,

                        CapabilityType.DeviceTap,
                        CapabilityType.Connection,
                        CapabilityType.Battery,

                        CapabilityType.FirmwareDebug,
                        CapabilityType.DeviceInfo,
                };

            // Both labels fall through to one shared empty array, so both map to an empty set. The
            // same stacking of labels is used further down for types that share a list.
            case WAHOO_BOLT:
            case WAHOO_BOLT_MINI:
                return new CapabilityType[]{
                };

            case WAHOO_KICKR:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,

                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer,
                        CapabilityType.Kickr,
                        CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                };
            // Identical to the previous 12-entry trainer list except that SpinDownAdvanced is
            // added, giving 13.
            case WAHOO_KICKR_SNAP:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer,
                        CapabilityType.Kickr,
                        CapabilityType.SpinDown,
                        CapabilityType.SpinDownAdvanced,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                };
            case WAHOO_RPM:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case WAHOO_RPM_SPEED:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case WAHOO_BALANCE:
                return new CapabilityType[]{
                };

            case WAHOO_RFLKT:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            // Extends the four-entry list of the previous case with four environment entries:
            // Environment, Elevation, PressureCapability and TemperatureCapability.
            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,

                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,

                        CapabilityType.Environment,
                        CapabilityType.Elevation,
                        CapabilityType.PressureCapability,
                        CapabilityType.TemperatureCapability,
                };

            case ANCS:
                return new CapabilityType[]{
                };

            // Fitness-equipment case of 12 entries. It is the only list here with the FE-prefixed
            // capabilities, and it also carries Heartrate.
            case GENERIC_FITNESS_EQUIPMENT:
                return new CapabilityType[]{
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Connection,
                        CapabilityType.FESensorInput,
                        CapabilityType.DeviceInfo,

                        CapabilityType.FEType,
                        CapabilityType.FEState,
                        CapabilityType.FEStateName,
                        CapabilityType.FEProgramName,
                        CapabilityType.FEMeasurement,
                        CapabilityType.Heartrate,
                        CapabilityType.FEUserDataControlPoint,
                };

            case GENERIC_FOOTPOD:
                return new CapabilityType[]{
                        CapabilityType.RunDistance,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunSteps,
                        CapabilityType.RunStride,
                };

            case GENERIC_BIKE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.CrankRevs,
                };

            case GENERIC_BIKE_POWER:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                };

            case GENERIC_BIKE_SPEED:
                return new CapabilityType[]{
                };

            case GENERIC_BIKE_CADENCE:
                return new CapabilityType[]{
                };

            case SHIMANO_DI2:
                return new CapabilityType[]{
                };

            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1_LEFT:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.CrankRevs,
                };

            case CATEYE_CSC:
                return new CapabilityType[]{
                };

            case CASIO_STB1000:
                return new CapabilityType[]{
                };

            case CATEYE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case CYCLEOPS_POWERCAL:
                return new CapabilityType[]{
                };

            case CYCLEOPS_POWERTAP:
                return new CapabilityType[]{
                };

            case GENERIC_HEARTRATE:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case KINETIC_IN_RIDE:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.SpinDown,
                };

            // This case and two later cases each return their own literal with the same two
            // entries, Rflkt and ConfirmConnection.
            case MAGELLAN_ECHO:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                };

            case MAGELLAN_BOISE:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                };

            case STAGES_POWER:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case POWER_BEAM_PRO_BT:
                return new CapabilityType[]{
                };

            case TACX_SATORI:
                return new CapabilityType[]{
                        CapabilityType.Battery,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.CrankRevs,
                        CapabilityType.DeviceInfo,
                        CapabilityType.WheelRevs,
                };

            case TIMEX_M054:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                };

            case PEAR_HRM:
                return new CapabilityType[]{
                };

            case Viiiiva4iiii:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case POLAR_RUN:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case SCOSCHE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                };

            case SCOSCHE_HRM:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case BEETS_BLU:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case MIO_GLOBAL_ALPHA:
                return new CapabilityType[]{
                };

            case MI_COACH_HRM:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case SLEEP_RATE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case NORDIC_DFU_MODE:
                return new CapabilityType[]{
                };

            case SMART_EASE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                };

            case SPREE_FITNESS_MONITOR:
                return new CapabilityType[]{
                };

            // The four internal sensor types share one empty array here. The barometer params
            // class declares its own expected capability list instead of reading this table.
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
                return new CapabilityType[]{
                };

            case GENERIC_MUSCLE_OXYGEN:
                return new CapabilityType[]{
                };

            case GENERIC_GEAR_SELECTION:
                return new CapabilityType[]{
                };

            case POLAR_LOOK_KEO:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.CrankRevs,
                };

        }

        // Reached only when productType matches none of the cases. The error propagates out of
        // getCapabilities without caching anything.
        throw new AssertionError("Unexpected enum constant " + productType);
    }

}
