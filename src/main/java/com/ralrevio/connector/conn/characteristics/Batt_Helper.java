/*
 * Turns incoming battery packets into battery-level and battery-percent readings, keeps the latest
 * of each and hands them to registered listeners. processPacket picks a branch by packet type and
 * maps any percentage to a GOOD, LOW or CRITICAL level, using a table chosen by the product type.
 * Each result goes to onNewData, which registers the capability, stores the value and posts a
 * listener notification. The stored readings and the cached product-type flags all live in one
 * MustLock object, and every read or write of them synchronizes on it. sendReadBatteryData queues
 * GATT reads of whichever characteristics were configured.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Batt_Helper extends CharacteristicHelper implements Battery, BatteryPercent {

    private final static Logger logger = new Logger("Batt_Helper");

    /**
     * Lower bounds for the default percent-to-level mapping: 51 and up is GOOD, 11 to 50 is LOW
     * and 1 to 10 is CRITICAL; anything below 1 maps to no level at all.
     */
    private static final int MIN_LEVEL_GOOD = 51;

    private static final int MIN_LEVEL_LOW = 11;

    private static final int MIN_LEVEL_CRITICAL = 1;

    /**
     * Each of these three characteristic types may be null, and sendReadBatteryData only queues a
     * read for the ones that are not.
     */
    private final BTLECharacteristic.Type mBattLevCh;

    private final BTLECharacteristic.Type mBattLevStateCh;

    private final BTLECharacteristic.Type mBattPowStateCh;

    private final BTLEGattSM mBtleGatt;

    private final CopyOnWriteArraySet<Battery.Listener> mLevelListeners = new CopyOnWriteArraySet<Battery.Listener>();

    private final CopyOnWriteArraySet<BatteryPercent.Listener> mPercentListeners = new CopyOnWriteArraySet<BatteryPercent.Listener>();

    /**
     * All mutable state of this helper sits inside this object and is only touched while
     * synchronized on it.
     */
    private final MustLock mustLock = new MustLock();

    /**
     * The Boolean flags stay null until first queried, then hold the answer derived from the
     * observer's product type for the rest of this helper's life.
     */
    private static class MustLock {
        Battery.Data batteryLevelData;

        BatteryPercent.Data batteryPercentData;

        // Cached product type checks
        Boolean isStages;

        Boolean isShimano;

        Boolean isWallPowered;
    }

    /**
     * Creates a helper with no characteristics and no GATT, so sendReadBatteryData returns false
     * and data only arrives through processPacket.
     */
    public Batt_Helper(CharacteristicHelper.Observer observer) {
        this(observer, null, null, null, null);
    }

    /**
     * The percent characteristic is kept in mBattLevCh and the level characteristic in
     * mBattLevStateCh; any argument may be null to leave that read out.
     */
    public Batt_Helper(CharacteristicHelper.Observer observer, 
            BTLECharacteristic.Type batteryPercentCh, 
            BTLECharacteristic.Type batteryLevelCh,
            BTLECharacteristic.Type powerStateCh, 
            BTLEGattSM btleGatt) {

        super(observer);

        mBattLevCh = batteryPercentCh;
        mBattLevStateCh = batteryLevelCh;
        mBattPowStateCh = powerStateCh;
        mBtleGatt = btleGatt;
    }

    @Override
    public void processPacket(Packet packet) {
        // Wall-powered products drop every packet, so no battery data is stored and no capability
        // is registered for them.
        if (isWallPowered()) {
            return;
        }
        if (packet.isType(Packet.Type.BatteryLevelPacket) //
                || packet.isType(Packet.Type.PowerStatePacket) //
                || packet.isType(Packet.Type.LevelStatePacket) //
                || packet.isType(Packet.Type.BatteryStatePacket) //
                || packet.isType(Packet.Type.BatteryPercentPacket)) {
            // Held across conversion and onNewData, so one packet's readings are stored and posted
            // before another thread's packet can interleave; the nested synchronized calls on the
            // same object re-enter without blocking.
            synchronized (mustLock) {

                switch (packet.getType()) {

                case BatteryLevelPacket:
                    // For Stages power products this packet type is ignored; their level comes
                    // only from the packet types below, which use the Stages table.
                    if (!isStages()) {
                        BatteryLevel level = convertBatteryPercentToLevel(((BatteryLevelPacket) packet).getBatteryLevel());
                        if (level != null) {
                            onNewData(new BatteryData(packet.getTime(), level));
                        }
                    }
                    break;
                case LevelStatePacket:
                    LevelStatePacket levelStatePacket = (LevelStatePacket) packet;
                    int percent = levelStatePacket.getBatteryLevel();
                    BatteryLevel level;
                    // The same percentage can map differently: 18 becomes GOOD with the Stages
                    // table but LOW with the default one.
                    if (isStages()) {
                        level = convertBatteryPercentToLevelStages(percent);
                    } else {
                        level = convertBatteryPercentToLevel(percent);
                    }
                    if (level != null) {
                        onNewData(new BatteryData(packet.getTime(), level));
                    }
                    break;
                case BatteryStatePacket:
                    BatteryStatePacket batteryStatePacket = (BatteryStatePacket) packet;
                    int batteryCount = batteryStatePacket.getBatteryCount();
                    Map<SensorComponent, BatteryLevel> levels = batteryStatePacket.getBatteryLevels();
                    // A multi-battery packet passes through with its count and per-component map,
                    // with no percent conversion.
                    onNewData(new BatteryData(packet.getTime(), batteryCount, levels));
                    break;
                case BatteryPercentPacket:
                    BatteryPercentPacket batteryPercentPacket = (BatteryPercentPacket) packet;
                    int percentage = batteryPercentPacket.getBatteryPercent();
                    // The percent reading is published even when the conversion below yields no
                    // level, so 0 percent produces percent data but no level data.
                    onNewData(new BatteryPercentData(packet.getTime(), percentage));
                    BatteryLevel level2;
                    if (isStages()) {
                        level2 = convertBatteryPercentToLevelStages(percentage);
                    } else if (isShimano()) {
                        level2 = convertBatteryPercentToLevelShimano(percentage);
                    } else {
                        level2 = convertBatteryPercentToLevel(percentage);
                    }
                    if (level2 != null) {
                        onNewData(new BatteryData(packet.getTime(), level2));
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * The listener sets ignore duplicates, and adding or removing is allowed while a notification
     * is iterating, since iteration works on a snapshot.
     */
    @Override
    public void addListener(com.ralrevio.connector.capabilities.Battery.Listener listener) {
        mLevelListeners.add(listener);
    }

    @Override
    public void addListener(com.ralrevio.connector.capabilities.BatteryPercent.Listener listener) {
        mPercentListeners.add(listener);
    }

    /**
     * Returns the most recent stored reading, or null before any has been processed.
     */
    @Override
    public com.ralrevio.connector.capabilities.Battery.Data getBatteryData() {
        synchronized (mustLock) {
            return mustLock.batteryLevelData;
        }
    }

    @Override
    public com.ralrevio.connector.capabilities.BatteryPercent.Data getBatteryPercentData() {
        synchronized (mustLock) {
            return mustLock.batteryPercentData;
        }
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.Battery.Listener listener) {
        mLevelListeners.remove(listener);
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.BatteryPercent.Listener listener) {
        mPercentListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mLevelListeners.clear();
        mPercentListeners.clear();
    }

    /**
     * Queues up to three reads, and returns true whenever a GATT is present, even if every
     * characteristic is null and nothing was queued.
     */
    @Override
    public boolean sendReadBatteryData() {
        if (mBtleGatt != null) {
            
            BTLECharacteristic.Type battLevCh = mBattLevCh;
            BTLECharacteristic.Type battLevStateCh = mBattLevStateCh;
            BTLECharacteristic.Type battPowStateCh = mBattPowStateCh;

            // For Stages products only the level-state characteristic is read; the other two are
            // dropped for this call only and the fields keep their values.
            if (isStages()) {
                battLevCh = null;
                battPowStateCh = null;
            }

            if (battLevCh != null) {
                mBtleGatt.queueRead(battLevCh);
            }
    
            if (battLevStateCh != null) {
                mBtleGatt.queueRead(battLevStateCh);
            }
    
            if (battPowStateCh != null) {
                mBtleGatt.queueRead(battPowStateCh);
            }
            
            return true;
        }
        
        return false;
    }

    // ====================================================================================
    // Implementation
    // ====================================================================================

    private boolean isStages() {
        // The product type is read from the observer once; after that the cached flag is reused,
        // so later changes to the product type are not seen.
        synchronized (mustLock) {
            if (mustLock.isStages == null) {
                ProductType deviceType = getObserver().getProductType();
                if (deviceType == ProductType.STAGES_POWER) {
                    mustLock.isStages = true;
                } else {
                    mustLock.isStages = false;
                }
            }
            return mustLock.isStages;
        }
    }

    private boolean isShimano() {
        synchronized (mustLock) {
            if (mustLock.isShimano == null) {
                ProductType deviceType = getObserver().getProductType();
                if (deviceType == ProductType.SHIMANO_DI2) {
                    mustLock.isShimano = true;
                } else {
                    mustLock.isShimano = false;
                }
            }
            return mustLock.isShimano;
        }
    }

    /**
     * Cached the same way as isStages, but the answer comes from the product type's own
     * isWallPowered.
     */
    private boolean isWallPowered() {
        synchronized (mustLock) {
            if (mustLock.isWallPowered == null) {
                ProductType connectionParams = getObserver().getProductType();
                mustLock.isWallPowered = connectionParams.isWallPowered();
            }
            return mustLock.isWallPowered;
        }
    }

    private void onNewData(Battery.Data batteryLevelData) {
        // Called on every new reading, not only the first, and before taking the lock.
        registerCapability(Capability.CapabilityType.Battery);

        synchronized (mustLock) {
            mustLock.batteryLevelData = batteryLevelData;

            // The value is stored before notifying, so a listener that calls getBatteryData sees
            // this value or a newer one.
            notifyBatteryLevelData(batteryLevelData);
        }
    }

    private void onNewData(BatteryPercent.Data batteryPercentData) {
        registerCapability(Capability.CapabilityType.BatteryPercent);

        synchronized (mustLock) {
            mustLock.batteryPercentData = batteryPercentData;

            notifyBatteryPercentData(batteryPercentData);
        }
    }

    // ====================================================================================
    // Result Listener
    // ====================================================================================

    private void notifyBatteryLevelData(final Battery.Data data) {
        logger.v("notifyBatteryLevelData", data);

        // With no listeners nothing is posted; a listener added later gets no callback until the
        // next reading and must use getBatteryData meanwhile.
        if (mLevelListeners.isEmpty()) {
            return;
        }

        // Listeners run when mCallbackHandler executes the Runnable, not inside the lock; the set
        // is read at that moment, so listeners added in between are also called.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Battery.Listener listener : mLevelListeners) {
                    listener.onBatteryData(data);
                }
            }
        });
    }

    private void notifyBatteryPercentData(final BatteryPercent.Data data) {
        logger.v("notifyBatteryPercentData", data);

        if (mPercentListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryPercent.Listener listener : mPercentListeners) {
                    listener.onBatteryPercentData(data);
                }
            }
        });
    }

    // ====================================================================================
    // Misc
    // ====================================================================================

    private static class BatteryData extends CapabilityData implements Battery.Data {

        private final int mBatteryCount;

        private final Map<SensorComponent, BatteryLevel> mBatteryLevels;

        /**
         * Single-reading form: the count is 1 and the level sits under SINGLE_COMPONENT_SYSTEM.
         */
        public BatteryData(TimeInstant timestamp, BatteryLevel level) {
            super(timestamp);
            mBatteryCount = 1;
            Map<SensorComponent, BatteryLevel> levels = new HashMap<SensorComponent, BatteryLevel>();
            levels.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, level);
            mBatteryLevels = Collections.unmodifiableMap(levels);
        }

        public BatteryData(TimeInstant timestamp, int batteryCount,
                Map<SensorComponent, BatteryLevel> levels) {
            super(timestamp);
            mBatteryCount = batteryCount;
            // The map is copied before wrapping, so later changes to the packet's map do not alter
            // this reading.
            mBatteryLevels = Collections.unmodifiableMap(new HashMap<SensorComponent, BatteryLevel>(levels));
        }

        @Override
        public int getBatteryCount() {
            return mBatteryCount;
        }

        @Override
        public Map<SensorComponent, BatteryLevel> getBatteryLevels() {
            return mBatteryLevels;
        }

        @Override
        public Set<SensorComponent> getSensorComponents() {
            return mBatteryLevels.keySet();
        }

        /**
         * When the map has no SINGLE_COMPONENT_SYSTEM entry, as can happen with the per-component
         * form, UNKNOWN is returned instead of null.
         */
        @Override
        public BatteryLevel getBatteryLevel() {
            BatteryLevel level = getBatteryLevel(SensorComponent.SINGLE_COMPONENT_SYSTEM);
            return level != null ? level : BatteryLevel.UNKNOWN;
        }

        @Override
        public BatteryLevel getBatteryLevel(SensorComponent sensorComponent) {
            // Returns null for a component that is not in the map.
            return mBatteryLevels.get(sensorComponent);
        }

        @Override
        public BatteryLevel getLowestBatteryLevel() {
            BatteryLevel worstLevel = null;
            for (Map.Entry<SensorComponent, BatteryLevel> entry : getBatteryLevels().entrySet()) {
                BatteryLevel level = entry.getValue();

                // The first entry seeds the result; after that an entry replaces it whenever the
                // current pick's isLowerLevel returns true for it. An empty map gives UNKNOWN.
                if ((worstLevel == null) || worstLevel.isLowerLevel(level)) {
                    worstLevel = level;
                }
            }
            return (worstLevel != null) ? worstLevel : BatteryLevel.UNKNOWN;
        }

        @Override
        public String toString() {
            return "BatteryData [" + mBatteryLevels + "]";
        }
    }

    private static class BatteryPercentData extends CapabilityData implements BatteryPercent.Data {

        private final int mBatteryPercent;

        public BatteryPercentData(TimeInstant timestamp, int batteryPercent) {
            super(timestamp);
            mBatteryPercent = batteryPercent;
        }

        @Override
        public int getBatteryPercent() {
            return mBatteryPercent;
        }

        @Override
        public String toString() {
            return "BatteryPercentData [" + mBatteryPercent + "]";
        }
    }

    /**
     * For example, 51 gives GOOD, 50 gives LOW, 10 gives CRITICAL, and 0 or less is logged as an
     * error and returns null, which callers treat as no reading; values above 100 still count as
     * GOOD.
     */
    private static BatteryLevel convertBatteryPercentToLevel(int batteryPercentage) {
        if (batteryPercentage >= MIN_LEVEL_GOOD) {
            return BatteryLevel.GOOD;
        }
        if (batteryPercentage >= MIN_LEVEL_LOW) {
            return BatteryLevel.LOW;
        }
        if (batteryPercentage >= MIN_LEVEL_CRITICAL) {
            return BatteryLevel.CRITICAL;
        }
        logger.e("convertBatteryPercentToLevel invalid percent", batteryPercentage);
        return null;
    }

    /**
     * The Stages thresholds are strict: 16 and up is GOOD, 6 to 15 LOW, 1 to 5 CRITICAL, and 0 or
     * below null.
     */
    private static BatteryLevel convertBatteryPercentToLevelStages(int batteryPercentage) {
        if (batteryPercentage > 15) {
            return BatteryLevel.GOOD;
        }
        if (batteryPercentage > 5) {
            return BatteryLevel.LOW;
        }
        if (batteryPercentage > 0) {
            return BatteryLevel.CRITICAL;
        }
        logger.e("convertBatteryPercentToLevelStages invalid percent", batteryPercentage);
        return null;
    }

    /**
     * Shimano: 20 and up is GOOD, 6 to 19 LOW, 1 to 5 CRITICAL, and 0 or below null.
     */
    private static BatteryLevel convertBatteryPercentToLevelShimano(int batteryPercentage) {
        if (batteryPercentage >= 20) {
            return BatteryLevel.GOOD;
        }
        if (batteryPercentage > 5) {
            return BatteryLevel.LOW;
        }
        if (batteryPercentage > 0) {
            return BatteryLevel.CRITICAL;
        }
        logger.e("convertBatteryPercentToLevelShimano invalid percent", batteryPercentage);
        return null;
    }

    /**
     * Adds nothing to the base behaviour; the cached product flags and stored readings are not
     * reset here.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
    }
}
