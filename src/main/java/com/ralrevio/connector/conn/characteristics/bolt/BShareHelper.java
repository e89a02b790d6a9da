/*
 * Sends share-related control-point commands to a Bluetooth LE device and turns the packets it
 * reports back into listener callbacks. The commands cover rider name and location, share-site
 * deletion, share-site auth data and auth-status queries. Each send method checks its arguments,
 * encodes the bytes and queues them through executeWriteCommand with a sub-command value (a site
 * code or rider id) that tells concurrent packets of the same type apart, then returns that
 * write's success flag. processPacket is the inbound path: it dispatches on packet type, caches
 * auth status per site under the mustLock monitor, and posts notifications to the registered
 * listeners through mCallbackHandler. The BoltShare capability is registered on connect only when
 * the DEVICE_BOLT feature is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.share.BDeleteShareSitePacket;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BShareHelper extends ControlPointHelper implements BoltShare {

    private static final Logger logger = new Logger("BShareHelper");

    /**
     * MUST have this lock before uses. Mutable data that may be accessed from any thread.
     */
    private static class MustLock {
        /**
         * Last auth status reported for each site type, written only by processPacket when a
         * BGetShareSiteAuthStatusPacket response arrives; a site with no response yet has no
         * entry.
         */
        final Map<BShareSiteType, BAuthStatus> authStatus = new HashMap<BShareSiteType, BoltShare.BAuthStatus>();
    }

    /**
     * Copy-on-write set: adding a listener twice keeps one entry, and each notification loop
     * iterates a snapshot, so listeners added or removed during a callback do not disturb it.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * The holder object itself is the monitor that guards authStatus in getAuthStatus and
     * processPacket.
     */
    private final MustLock mustLock = new MustLock();

    public BShareHelper(Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }

    //
    // BoltShare
    //

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public BAuthStatus getAuthStatus(BShareSiteType siteType) {
        synchronized (mustLock) {
            // Returns null for a site whose status response has not been processed yet.
            return mustLock.authStatus.get(siteType);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendClearAllRiderInfo() {
        logger.i("sendClearAllRiderInfo");
        // sets id=0xFFFF w/blank name and zero count
        int id = 0xFFFF;
        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, "", 0);
        Packet.Type type = Packet.Type.BSetRiderNamePacket;
        int subCommand = id; // warning - overloading sub-command with rider id
        // The device's reply, if any, reaches listeners separately through processPacket; the
        // returned flag comes only from this queued write.
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    @Override
    public boolean sendClearRiderInfo(int pId) {
        logger.i("sendClearRiderInfo", pId);
        // Upper bound is 0xFFFE because 0xFFFF is the clear-all id.
        if ((pId < 0) || (pId > 0xFFFE)) {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + pId);
        }
        // sets the given id w/blank name and zero count
        byte[] data = BSetRiderNamePacket.encodeReqRsp(pId, "", 0);
        Packet.Type type = Packet.Type.BSetRiderNamePacket;
        int subCommand = pId; // warning - overloading sub-command with rider id
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    @Override
    public boolean sendDeleteShareSite(BShareSiteType siteType) {
        logger.i("sendDeleteShareSite", siteType);
        byte[] data = BDeleteShareSitePacket.encodeReqRsp(siteType);
        Packet.Type type = Packet.Type.BDeleteShareSitePacket;
        int subCommand = siteType.getCode(); // helps differentiate concurrent packets
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    @Override
    public boolean sendGetAllAuthStatus() {
        boolean success = true;
        // Uses &= rather than && so every site type is still queried after a failure; the result
        // is true only if every write succeeded.
        for (BShareSiteType siteType : BShareSiteType.VALUES)
            success &= sendGetAuthStatus(siteType);
        return success;
    }

    @Override
    public boolean sendGetAuthStatus(BShareSiteType siteType) {
        logger.i("sendGetAuthStatus", siteType);
        byte[] data = BGetShareSiteAuthStatusPacket.encodeReq(siteType);
        Packet.Type type = Packet.Type.BGetShareSiteAuthStatusPacket;
        int subCommand = siteType.getCode(); // helps differentiate concurrent packets
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    @Override
    public boolean sendSetAuthDataBasic(BShareSiteType siteType, String user, String password) {
        return sendSetAuthDataStrings(siteType, user, password);
    }

    @Override
    public boolean sendSetAuthDataTokens(BShareSiteType siteType, String accessToken, String refreshToken) {

        // The access token is required; a null refresh token sends one string instead of two, so
        // the encoded auth data has a different number of fields.
        if (accessToken == null) throw new IllegalArgumentException();

        if (refreshToken != null)
            return sendSetAuthDataStrings(siteType, accessToken, refreshToken);
        else
            return sendSetAuthDataStrings(siteType, accessToken);
    }

    @Override
    public boolean sendSetRiderInfo(int pId, TimeInstant locationTime, float lat, float lng) {
        logger.i("sendSetRiderInfo", pId, locationTime, lat, lng);
        if ((pId < 0) || (pId > 0xFFFE)) {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + pId);
        }
        // Latitude and longitude pass through Angle.fix180 before encoding, and its result is cast
        // back to float for the packet.
        byte[] data = BSetRiderLocationPacket.encodeReqRsp(pId, locationTime, (float) Angle.fix180(lat), (float) Angle.fix180(lng));
        Packet.Type type = Packet.Type.BSetRiderLocationPacket;
        int subCommand = pId; // warning - overloading sub-command with rider id
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    @Override
    public boolean sendSetRiderInfo(int pId, String name, int count) {
        logger.i("sendSetRiderInfo", pId, name, count);
        // Name must be non-null; an empty name is accepted, and sendClearRiderInfo uses it to
        // clear.
        if (name == null) throw new IllegalArgumentException("name is null");
        if ((pId < 0) || (pId > 0xFFFE)) {
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + pId);
        }
        // Count must fit in one unsigned byte; 0 is allowed but is reported back to listeners as a
        // clear rather than a set.
        if ((count < 0) || (count > 0xFF)) {
            throw new IllegalArgumentException("count must be between 0 and 0xFF " + count);
        }
        byte[] data = BSetRiderNamePacket.encodeReqRsp(pId, name, count);
        Packet.Type type = Packet.Type.BSetRiderNamePacket;
        int subCommand = pId; // warning - overloading sub-command with rider id
        BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
        return resultCompletion.success();
    }

    //
    // Internal
    //

    @Override
    public void processPacket(Packet packet) {
        // Each case casts the packet to the class its type tag implies; unrecognised types fall to
        // default and are ignored.
        Packet.Type packetType = packet.getType();
        switch (packetType) {
            case BSetRiderNamePacket:
                BSetRiderNamePacket setRiderNamePacket = (BSetRiderNamePacket) packet;
                notifySetRiderInfo(setRiderNamePacket.getId(), setRiderNamePacket.getName(), setRiderNamePacket.getCount());
                break;
            case BSetRiderLocationPacket:
                BSetRiderLocationPacket locationPacket = (BSetRiderLocationPacket) packet;
                notifySetRiderInfo(locationPacket.getId(), locationPacket.getLocationTime(), locationPacket.getLat(),
                        locationPacket.getLon());
                break;
            case BDeleteShareSitePacket:
                BDeleteShareSitePacket deleteShareSitePacket = (BDeleteShareSitePacket) packet;
                notifyDeleteShareSite(deleteShareSitePacket.getSiteType());
                break;
            case BShareAuthDataPacket:
                BShareAuthDataCodec.Rsp setAuthDataStatus = (BShareAuthDataCodec.Rsp) packet;
                BShareSiteType siteType = setAuthDataStatus.getSiteType();
                BAuthResult result = setAuthDataStatus.getResult();
                // PACKET_RCVD results are dropped here, so only the other results reach
                // onSetAuthData.
                if (result != BAuthResult.PACKET_RCVD) {
                    notifySetAuthData(siteType, result);
                }
                break;
            case BGetShareSiteAuthStatusPacket:
                BGetShareSiteAuthStatusPacket.Rsp authStatus = (BGetShareSiteAuthStatusPacket.Rsp) packet;
                final BShareSiteType st = authStatus.getSiteType();
                BAuthStatus status = authStatus.getStatus();
                // The cache is written before the notification is posted, so a listener calling
                // getAuthStatus from its callback sees this status unless a later response has
                // replaced it.
                synchronized (mustLock) {
                    mustLock.authStatus.put(st, status);
                }
                notifyAuthStatsu(st, status);
                break;
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // Base connection handling runs first; the capability is registered afterwards only if the
        // feature flag allows it.
        super.onDeviceConnected();

        if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
            registerCapability(Capability.CapabilityType.BoltShare);
        } else {
            logger.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
        }
    }

    //
    // Notifications
    //

    private void notifyAuthStatsu(final BShareSiteType siteType, final BAuthStatus status) {
        logger.v("notifyAuthStatsu", siteType, status);
        // Skips posting when nobody is listening; a listener added after this check does not get
        // this event.
        if (mListeners.isEmpty()) return;
        // Listener code runs later through mCallbackHandler.post, not on the thread that called
        // processPacket.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onAuthStatus(siteType, status);
            }
        });
    }

    private void notifyDeleteShareSite(final BShareSiteType siteType) {
        logger.v("notifyDeleteShareSite", siteType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onDeleteShareSite(siteType);
            }
        });
    }

    private void notifySetAuthData(final BShareSiteType siteType, final BAuthResult result) {
        // Uses result.ok() as the extra first logging argument, alongside the site type and
        // result.
        logger.ve(result.ok(), "notifySetAuthData", siteType, result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onSetAuthData(siteType, result);
            }
        });
    }

    private void notifySetRiderInfo(final int pId, final TimeInstant locationTime, final float lat, final float lng) {
        logger.v("notifySetRiderInfo", pId, locationTime, lat, lng);
        // Same pattern as the other notifiers: no post when the set is empty, and each listener is
        // called from the posted runnable.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onSetRiderInfo(pId, locationTime, lat, lng);
            }
        });
    }

    private void notifySetRiderInfo(final int pId, final String name, final int count) {
        logger.v("notifySetRiderInfo", pId, name, count);
        if (mListeners.isEmpty()) return;

        // notify of SetRiderInfo and ClearRiderInfo
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // Order matters: the 0xFFFF check comes first, so a clear-all (sent with count
                    // 0) is reported as onClearAllRiderInfo instead of onClearRiderInfo(0xFFFF).
                    // For example, id 5 with count 0 gives onClearRiderInfo(5), while id 5 with
                    // count 3 gives onSetRiderInfo.
                    if (pId == 0xFFFF) {
                        listener.onClearAllRiderInfo();
                    } else if (count == 0) {
                        listener.onClearRiderInfo(pId);
                    } else {
                        listener.onSetRiderInfo(pId, name, count);
                    }
                }
            }
        });
    }

    /**
     * Splits the auth strings into one or more packets via BShareAuthDataCodec and sends each part
     * in order as its own write.
     */
    private boolean sendSetAuthDataStrings(BShareSiteType siteType, String... strings) {
        logger.i("sendSetAuthDataStrings", siteType);
        boolean success = true;
        Array<byte[]> packets = BShareAuthDataCodec.encodeReqParts(siteType, strings);
        for (int idx = 0; idx < packets.size(); idx++) {
            byte[] data = packets.get(idx);
            Packet.Type type = Packet.Type.BShareAuthDataPacket;
            // Site code 3 with part index 2 gives 302; values stay distinct per site and part only
            // while the index is below 100.
            int subCommand = siteType.getCode() * 100 + idx; // site code times 100 plus the part index
            BTLEQueueResult resultCompletion = executeWriteCommand(data, type, subCommand);
            // Uses &= so the remaining parts are still sent after a failed write; the method
            // returns false if any part failed.
            success &= resultCompletion.success();
        }
        return success;
    }

}
