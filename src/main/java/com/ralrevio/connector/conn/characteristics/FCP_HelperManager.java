/*
 * Manages the firmware control point characteristic. It learns the device's firmware revision and
 * device info from incoming packets, then picks a generation-specific FCP_Helper worker once
 * enough is known, and passes upgrade, progress and cancel calls on to that worker. Packets are
 * recorded in a lock-guarded MustLock state, and the worker is chosen inside that lock; the packet
 * is then forwarded to the worker outside it. After each connection a poller keeps sending
 * device-info requests until a response is stored or the link drops. Once both the revision and
 * the device-info response are held, a FirmwareChecker2 decides whether an upgrade is required,
 * and the result reaches the observer and version listeners through the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FirmwareVersion {

    private static final Logger L = new Logger("FCP_HelperManager");

    // Keeps requesting device info until it has been received or the device disconnects
    private final RunPoller mDeviceInfoRequestPoller = RunPoller.main(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {
        @Override
        public void run() {
            // The stored device-info response is read under the lock. While it is still null and
            // the observer reports a connection, one request is sent per tick of the 5000 period.
            // Otherwise the poller stops itself and stays stopped until the next onDeviceConnected
            // starts it again.
            boolean stop;
            synchronized (ML) {
                stop = ML.lastReadDeviceInfoPacket == null;
            }
            if (stop && getObserver().isConnected()) {
                sendDeviceInfoRequest();
            } else {
                mDeviceInfoRequestPoller.stop();
            }
        }
    });

    private final Context mContext;

    private final FirmwareChecker2 mFirmwareChecker;

    /**
     * Adapter handed to every worker. It forwards device, packet-size, capability, product-type,
     * connection and interrupt calls to the manager's observer. It also returns the manager's own
     * upgrade listener set itself rather than a copy, so workers see listeners added later.
     */
    private final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {

        @Override
        public BTLEDevice getBtleDevice() {
            return mFcpObserver.getBtleDevice();
        }

        @Override
        public int getMaxPacketSize() {
            return mFcpObserver.getMaxPacketSize();
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return mFcpObserver.getCurrentCapability(capabilityType);
        }

        @Override
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            return mFirmwareUpgradeListeners;
        }

        @Override
        public ProductType getProductType() {
            return mFcpObserver.getProductType();
        }

        @Override
        public void interupt(boolean set, String from) {
            mFcpObserver.interupt(set, from);
        }

        @Override
        public boolean isConnected() {
            return mFcpObserver.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            mFcpObserver.onNewCapabilityDetected(capabilityType);
        }

    };

    /**
     * Copy-on-write sets let listeners be added or removed from any thread while a posted
     * notification iterates over a snapshot. Adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> mFirmwareUpgradeListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<FirmwareVersion.Listener> mFirmwareVersionListeners = new CopyOnWriteArraySet<>();

    private final Observer mFcpObserver;

    /**
     * Callbacks the owner must supply beyond the base control point ones.
     * onFirmwareUpgradeRequired is always delivered through a task posted on the callback handler.
     */
    public interface Observer extends ControlPointHelper.Observer {

        void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion);

        void interupt(boolean set, String from);
    }

    /**
     * State shared by the packet path, the poller and the public getters. Every read and write
     * goes through synchronized (ML), and values are copied out before calling other objects.
     */
    private static class MustLock {
        /**
         * Latest device-info response, successful or not. The poller stops once this is non-null,
         * and nothing in this class clears it again.
         */
        FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket = null;

        /**
         * Latest revision packet. It is cleared on disconnect and after an upgrade starts
         * successfully, which makes getFirmwareVersion return null until the device reports again.
         */
        FirmwareRevisionPacket lastFirmwareRevisionPacket = null;

        /**
         * Assigned only while null and never reset here, so the worker chosen from the first
         * qualifying packet lasts for the manager's lifetime.
         */
        FCP_Helper worker = null;

        /**
         * Only SINGLE_COMPONENT_SYSTEM is filled here, and entries are not removed on disconnect.
         */
        final Map<SensorComponent, String> firmwareVersions = new HashMap<>();

        boolean isLegacyCpmmDevice = false;
    }

    private final MustLock ML = new MustLock();

    /**
     * Rejects any characteristic type other than the firmware control point with
     * IllegalArgumentException before storing anything. The checker subclass turns an
     * upgrade-required verdict into two things: the observer's onFirmwareUpgradeRequired, posted
     * on the callback handler, and a posted notification to the version listeners.
     */
    public FCP_HelperManager(Observer observer, BTLECharacteristic.Type type, Context context) {
        super(observer, type);

        if (!type.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT))
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");

        mContext = context;
        mFcpObserver = observer;
        mFirmwareChecker = new FirmwareChecker2(context, mFcpObserver.getProductType()) {
            @Override
            protected void onFirmwareUpdateRequired(final String currentVersion,
                                                    final String recommendedVersion) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFcpObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                    }
                });

                notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
            }
        };
    }

    //    Listener APIs

    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {
        mFirmwareUpgradeListeners.add(listener);
    }

    @Override
    public void addListener(FirmwareVersion.Listener listener) {
        mFirmwareVersionListeners.add(listener);
    }

    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {
        mFirmwareUpgradeListeners.remove(listener);
    }

    @Override
    public void removeListener(FirmwareVersion.Listener listener) {
        mFirmwareVersionListeners.remove(listener);
    }

    //    FirmwareUpgrade API

    public FirmwareChecker2 getFirmwareChecker() {
        return mFirmwareChecker;
    }

    /**
     * Returns null when the checker does not know the given version name, otherwise that version's
     * comment.
     */
    @Override
    public String getFirmwareDescription(String version) {
        com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = mFirmwareChecker.getFirmwareVersion(version);
        return firmwareVersion != null ? firmwareVersion.getComment() : null;
    }

    /**
     * Needs a stored revision packet. A non-null answer from the checker for the current version
     * means an upgrade is needed, so after a disconnect this stays false until a new revision
     * arrives.
     */
    @Override
    public boolean isFirmwareUpgradeRequired() {
        String version = getFirmwareVersion();

        if (version != null) {
            if (mFirmwareChecker.isFirmwareUpgradeRequired(version) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the checker's recommended version and delegates to the private overload. Returns
     * FIRMWARE_MISSING_ERROR when the checker has no recommended version.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware() {
        L.i("upgradeFirmware recommended");
        com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = mFirmwareChecker.getRecommendedVersion();
        if (firmwareVersion != null) {
            return upgradeFirmware(firmwareVersion);
        } else {
            L.e("upgradeFirmware recommended firmware version not found");
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    /**
     * Returns NOT_READY until processPacket has chosen a worker. When the worker reports success,
     * the stored revision is dropped, so getFirmwareVersion returns null and checkFirmware waits
     * for the revision the device reports afterwards.
     */
    private FirmwareUpgradeResult upgradeFirmware(com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion) {
        L.i("upgradeFirmware", firmwareVersion);

        FCP_Helper worker = getWorker();

        if (worker != null) {
            FirmwareUpgradeResult result = worker.upgradeFirmware(firmwareVersion);
            if (result.success()) {
                forgetFirmwareVersion();
            }
            return result;
        } else {
            L.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            return FirmwareUpgradeResult.NOT_READY;
        }
    }

    /**
     * Looks the name up in the checker. An unknown name gives FIRMWARE_MISSING_ERROR without
     * touching the worker.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(String firmwareVersionName) {
        L.i("upgradeFirmware", firmwareVersionName);
        com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = mFirmwareChecker.getFirmwareVersion(firmwareVersionName);
        if (firmwareVersion != null) {
            return upgradeFirmware(firmwareVersion);
        } else {
            L.e("upgradeFirmware FirmwareVersion not found", firmwareVersionName);
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    /**
     * Reports false while no worker has been chosen.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        FCP_Helper worker = getWorker();

        if (worker != null) {
            return worker.isFirmwareUpgradeInProgress();
        }
        return false;
    }

    /**
     * A value of -1 means no worker exists yet; otherwise the worker's own value is returned. The
     * flash progress getter below follows the same rule.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        FCP_Helper worker = getWorker();

        if (worker != null) {
            return worker.getFirmwareDownloadProgess();
        }
        return -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper worker = getWorker();

        if (worker != null) {
            return worker.getFirmwareFlashProgess();
        }
        return -1;
    }

    /**
     * Returns null until a worker exists.
     */
    @Override
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult() {
        FCP_Helper worker = getWorker();
        if (worker != null) {
            return worker.getLastFirmwareResult();
        }
        return null;
    }

    /**
     * Does nothing when no worker has been chosen yet.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");

        FCP_Helper worker = getWorker();

        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    // FirmwareVersion API

    @Override
    public String getFirmwareVersion() {
        // Null before the first revision packet, and again after a disconnect or a successful
        // upgrade start.
        synchronized (ML) {
            if (ML.lastFirmwareRevisionPacket != null) {
                return ML.lastFirmwareRevisionPacket.getFirmwareRevisionName();
            }
        }
        return null;
    }

    @Override
    public String getRecommendedFirmwareVersion() {
        return mFirmwareChecker.getRecommendedVersionName();
    }

    /**
     * Only SINGLE_COMPONENT_SYSTEM is ever filled, so any other component gives null.
     */
    @Override
    public String getFirmwareVersion(SensorComponent sensorComponent) {
        synchronized (ML) {
            return ML.firmwareVersions.get(sensorComponent);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while later packets keep
     * updating the map.
     */
    @Override
    public Map<SensorComponent, String> getFirmwareVersions() {
        synchronized (ML) {
            return new HashMap<>(ML.firmwareVersions);
        }
    }

    /**
     * False until the first revision packet; after that it reflects the latest one.
     */
    public boolean isLegacyCpmmDevice() {
        synchronized (ML) {
            return ML.isLegacyCpmmDevice;
        }
    }

    /**
     * Only a Gen3 worker accepts these characteristic types. Any other worker, or none yet, is
     * logged and ignored.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type gen2Characteristic, BTLECharacteristic.Type gen3Characteristic) {
        L.i("setNordicDfuCharacteristic", gen2Characteristic, gen3Characteristic);
        FCP_Helper worker = getWorker();

        if (worker != null) {
            if (worker instanceof FCP_HelperGen3) {
                ((FCP_HelperGen3) worker).setNordicDfuCharacteristic(gen2Characteristic, gen3Characteristic);
            }
            else {
                L.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 or Gen4 devices");
            }
        } else {
            L.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    /**
     * Only a Gen4 worker accepts these types. A Gen2 or Gen3 worker, or none yet, is logged and
     * ignored.
     */
    public void setWahooDfuCharacteristic(BTLECharacteristic.Type gen4Characteristic, BTLECharacteristic.Type gen3Characteristic) {
        L.i("setWahooDfuCharacteristic", gen4Characteristic, gen3Characteristic);
        FCP_Helper worker = getWorker();

        if (worker != null) {
            if (worker instanceof FCP_HelperGen4) {
                ((FCP_HelperGen4) worker).setWahooDfuCharacteristic(gen4Characteristic, gen3Characteristic);
            } else {
                L.e("setWahooDfuCharacteristic wahoo dfu characteristic cannot be set for Gen2/Gen3 devices");
            }
        } else {
            L.e("setWahooDfuCharacteristic not ready. Gen2/Gen3/Gen4 unknown");
        }
    }

    //    ControlPoint API

    @Override
    protected void onDeviceConnected() {
        // Starts the device-info poller, whose response drives worker selection. Then it forwards
        // the event to a worker chosen earlier, if any, and registers the FirmwareVersion
        // capability.
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        mDeviceInfoRequestPoller.start();

        FCP_Helper worker = getWorker();

        if (worker != null) {
            worker.onDeviceConnected();
        }

        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    /**
     * Drops the stored revision so version queries return null while disconnected. The poller is
     * not stopped here; it stops itself on its next tick once it sees no connection.
     */
    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");

        forgetFirmwareVersion();

        FCP_Helper worker = getWorker();

        if (worker != null) {
            worker.onDeviceNotConnected();
        }
    }

    /**
     * Records the packet and, for revision or device-info packets, tries to choose a worker, all
     * under one lock. The packet is then forwarded outside the lock, so a worker created by this
     * very packet also receives it. Other packet types skip selection and the firmware check and
     * are only forwarded.
     */
    @Override
    public void processPacket(Packet packet) {
        Packet.Type type = packet.getType();
        boolean newFirmwareVersion = false;
        synchronized (ML) {

            ProductType productType = getObserver().getProductType();

            switch (type) {
                case FirmwareRevisionPacket:
                    ML.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;

                    String firmwareRevName = ML.lastFirmwareRevisionPacket.getFirmwareRevisionName();

                    // Recomputed on every revision packet, so a later revision can clear the flag
                    // again.
                    ML.isLegacyCpmmDevice = isCpmmLegacyDevice(productType, firmwareRevName);

                    L.i("processPacket", productType, firmwareRevName, "isLegacyCpmmDevice=", ML.isLegacyCpmmDevice);

                    // The revision is filed under the single-component key, overwriting the
                    // earlier value.
                    SensorComponent sensorComponent = SensorComponent.SINGLE_COMPONENT_SYSTEM;
                    ML.firmwareVersions.put(sensorComponent, firmwareRevName);

                    newFirmwareVersion = true;
                    // Only posts a task to the callback handler, so listeners do not run inline
                    // while the lock is held.
                    notifyFirmwareVersion(firmwareRevName);
                    break;

                case FCPR_ReadDeviceInfoPacket:
                    ML.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    newFirmwareVersion = true;
                    break;

                case FCPR_BootloadVersionPacket:
                    FCPR_BootloadVersionPacket bootloadVersionPacket = (FCPR_BootloadVersionPacket) packet;
                    if (bootloadVersionPacket.successfull()) {
                        L.i("processPacket", bootloadVersionPacket);
                    } else {
                        L.e("processPacket", bootloadVersionPacket);
                    }
                    break;
            }

            if (newFirmwareVersion) {
                FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket = ML.lastReadDeviceInfoPacket;

                FirmwareRevisionPacket lastFirmwareRevisionPacket = ML.lastFirmwareRevisionPacket;

                // Selection needs a device-info response. Platform byte 3 gives Gen3 and 4 gives
                // Gen4; any other value gives Gen2, but only once a revision packet is also held.
                // A failed response also gives Gen2 once the revision is known. When nothing can
                // be chosen yet, a later revision or device-info packet retries. Each choice
                // registers the FirmwareUpgrade capability.
                if (ML.worker == null) {
                    // Worker has not been selected

                    if (Features.isFirmwareUpgradeEnabled(productType)) {
                        if (lastReadDeviceInfoPacket != null) {
                            if (lastReadDeviceInfoPacket.successfull()) {
                                byte wahooBluePlatform = lastReadDeviceInfoPacket.getWahooBluePlatform();

                                if (wahooBluePlatform == 3) {
                                    L.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    ML.worker = new FCP_HelperGen3(mFcpHelperObserver, getCharacteristic(), mContext);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (wahooBluePlatform == 4) {
                                    L.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen4 worker");
                                    ML.worker = new FCP_HelperGen4(mFcpHelperObserver, getCharacteristic(), mContext);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (lastFirmwareRevisionPacket != null) {
                                    L.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                    ML.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(), mContext,
                                            lastReadDeviceInfoPacket, lastFirmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            } else {
                                if (lastFirmwareRevisionPacket != null) {
                                    L.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                    ML.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(), mContext,
                                            lastReadDeviceInfoPacket, lastFirmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            }
                        }
                    } else {
                        L.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        FCP_Helper worker = getWorker();

        if (worker != null) {
            worker.processPacket(packet);
        }

        if (newFirmwareVersion) {

            // SDK_INT above 18 consults the post-18 flag, while 18 and below consult the pre-18
            // flag, so level 18 itself counts as pre.
            boolean postSdk18 = Build.VERSION.SDK_INT > 18;
            boolean checkFirmwareEnabled = postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)
                    || !postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18);

            if (checkFirmwareEnabled) {
                L.i("processPacket checkFirmware enabled postSdk18=", postSdk18);
                checkFirmware();
            } else {
                L.i("processPacket checkFirmware NOT enabled postSdk18=", postSdk18);
            }
        }
    }

    @Override
    protected void clearListeners() {
        mFirmwareUpgradeListeners.clear();
        mFirmwareVersionListeners.clear();
    }

    /**
     * Posts one task that calls every version listener in turn, and is skipped when there are
     * none. Upgrade listeners are not told here.
     */
    private void notifyFirmwareUpgradeRequired(final String currentVersion, final String recommendedVersion) {
        L.v("notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareVersion.Listener l : mFirmwareVersionListeners) {
                    l.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            }
        });
    }

    /**
     * Uses the same posting pattern to deliver the new revision name to the version listeners.
     */
    private void notifyFirmwareVersion(final String version) {
        L.v("notifyFirmwareVersion", version);
        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareVersion.Listener l : mFirmwareVersionListeners) {
                    l.onFirmwareVersion(version);
                }
            }
        });
    }

    private boolean sendGetBootloaderVersion1() {
        L.i("sendGetBootloaderVersion");
        return executeWriteCommand(FCPR_BootloadVersionPacket.encodeRequest(), Packet.Type.FCPR_BootloadVersionPacket).success();
    }

    /**
     * Returns whether the write command's result reports success. The reply is expected as an
     * FCPR_ReadDeviceInfoPacket, which processPacket stores.
     */
    private boolean sendDeviceInfoRequest() {
        L.i("sendDeviceInfoRequest");
        return executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), Packet.Type.FCPR_ReadDeviceInfoPacket).success();
    }

    /**
     * Returns false when checking is disabled for the product type, an upgrade is running, or
     * either packet is still missing; otherwise it returns the checker's own answer. Both packets
     * are copied under the lock and the checker is called outside it. A successful device-info
     * response is passed to the checker, while a failed one falls back to checking by product type
     * and revision name.
     */
    private boolean checkFirmware() {
        ProductType productType = getObserver().getProductType();

        if (Features.isFirmwareCheckEnabled(productType)) {
            if (!isFirmwareUpgradeInProgress()) {

                FirmwareRevisionPacket firmwareRevisionPacket;
                FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;
                synchronized (ML) {
                    firmwareRevisionPacket = ML.lastFirmwareRevisionPacket;
                    readDeviceInfoPacket = ML.lastReadDeviceInfoPacket;
                }

                // Both packet types lead here, so whichever arrives second performs the real check
                // and the first one only logs.
                if (firmwareRevisionPacket == null || readDeviceInfoPacket == null) {
                    L.i("checkFirmware still waiting firmwareRevisionPacket", firmwareRevisionPacket == null ? "wait" : "rcvd",
                            "deviceInfoPacket", readDeviceInfoPacket == null ? "wait" : "rcvd");
                    return false;
                }

                if (readDeviceInfoPacket.successfull()) {
                    L.i("checkFirmware required packets received - using device info");
                    return mFirmwareChecker.checkFirmwareUsingDeviceInfo(readDeviceInfoPacket,
                            firmwareRevisionPacket.getFirmwareRevisionName());
                } else {
                    L.i("checkFirmware required packets received - using device name");
                    return mFirmwareChecker.checkFirmwareUsingProductType(firmwareRevisionPacket.getFirmwareRevisionName());
                }
            } else {
                L.e("checkFirmware firmware in progress, cannot check");
            }
        } else {
            L.e("checkFirmware check not enabled for", productType);
        }
        return false;
    }

    /**
     * Clears only the revision packet. The device-info response, the component map and the legacy
     * flag keep their last values.
     */
    private void forgetFirmwareVersion() {
        synchronized (ML) {
            ML.lastFirmwareRevisionPacket = null;
        }
    }

    /**
     * Three product types are handled: one is always legacy, and the other two are legacy below a
     * packed version threshold. Example: revision 1.3.25 on the first threshold type packs to
     * 1003025, which is below 1003026, so the result is true. Revision 2.0.22 on the second packs
     * to exactly 2000022, which is not below, so the result is false. An unparsable revision is
     * logged and treated as not legacy.
     */
    private static boolean isCpmmLegacyDevice(ProductType productType, String firmwareVersion) {
        switch (productType) {
            case KINETIC_IN_RIDE:
                return true;
            case WAHOO_KICKR:
                Long kickrVersion = parseVersionToLong(firmwareVersion);
                if (kickrVersion != null) {
                    return kickrVersion < 1003026L;
                } else {
                    L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersion);
                    return false;
                }
            case STAGES_POWER:
                Long stageVersion = parseVersionToLong(firmwareVersion);
                if (stageVersion != null) {
                    return stageVersion < 2000022L;
                } else {
                    L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersion);
                    return false;
                }
            default:
                return false;
        }
    }

    // Packs a dotted version into a number, three decimal digits per part (e.g. 1.3.26 -> 1003026)
    private static Long parseVersionToLong(final String firmwareVersion) {
        // Parts are weighted from the right: the last by 1, the one before by 1000, the next by
        // 1000000. For example, 2.0.22 gives 22 + 0*1000 + 2*1000000 = 2000022.
        String[] split = firmwareVersion.split("\\.");

        long value = 0;
        for (int i = split.length - 1; i >= 0; i--) {
            String s = split[i];
            try {
                // Any part that is not an integer, such as the single empty part of an empty
                // string or the empty middle part of a doubled dot, makes the whole result null
                // instead of a partial number.
                value += Integer.parseInt(s) * Math.pow(1000, split.length - i - 1);
            } catch (Exception e) {
                return null;
            }
        }
        return value;
    }

    /**
     * Reads the worker under the lock so callers on other threads see a choice made on the packet
     * path. Returns null until one is chosen.
     */
    private FCP_Helper getWorker() {
        synchronized (ML) {
            return ML.worker;
        }
    }
}
