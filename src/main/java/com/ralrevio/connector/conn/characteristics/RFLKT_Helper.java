/*
 * Drives a Bluetooth LE display through two characteristics: the display control point carries
 * settings requests and state reports, and the data transfer control point carries configuration
 * uploads and element updates. A configuration load is a state machine stepped by handleEvent from
 * loadConfig, from transfer responses routed in by processPacket, and from a one-second timer
 * tick. After a load, setValue, setVisisble and setPageHiddenProperty mark per-page queues, and a
 * 200 ms poller packs them into 20-byte writes, starting at the shown page. Button bits from
 * display state packets feed per-button timers that report single, double and long presses.
 * Mutable state lives in ML and is only touched under its lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_NotificationDisplayPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Display (RFLKT / RFLKT+ / Magellan / Timex)
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

    /**
     * Press-tracking states of one button. RELEASED_WAITING_FOR_DOUBLE is the window after a short
     * press in which a second press makes a double press. PRESSED_COMPLETE marks a held press that
     * was already reported as long, so its release reports nothing.
     */
    private enum ButtonState {
        RELEASED_READY,
        RELEASED_WAITING_FOR_DOUBLE,
        PRESSED,
        PRESSED_COMPLETE
    }

    /**
     * Inputs to the load state machine: two come from loadConfig, four from transfer responses
     * routed in by processPacket, and timer_tick from mStateMachinePoller every 1000 ms.
     */
    private enum Event {
        user_load_config,
        user_delete_config,
        config_hash_rsp_rcvd,
        init_transfer_rsp_rcvd,
        data_packet_rsp_rcvd,
        end_transfer_rsp_rcvd,
        timer_tick
    }

    /**
     * Load states: READY is idle; SENDING_HASH offers the config hash in 16-byte chunks; a hash
     * mismatch leads to WAIT_INIT_TRANSFER_RSP, then SENDING_DATA for each data packet, then
     * WAIT_END_TRANSFER_RSP after the end packet carrying the data CRC.
     */
    private enum State {
        READY,
        SENDING_HASH,
        WAIT_INIT_TRANSFER_RSP,
        SENDING_DATA,
        WAIT_END_TRANSFER_RSP
    }

    private final static Logger L = new Logger("RFLKT_Helper");

    /**
     * Key passed both to requestExclusiveMode when a load starts and to releaseExclusiveMode in
     * goto_READY, so the two calls refer to the same claim.
     */
    private static final String EXCLUSIVE_MODE_ID = "RFLKT_Helper";

    /**
     * Byte limit for one write on the data transfer characteristic; data packets and element
     * update packets are both sized to fit it.
     */
    private static final int WF_DT_MAX_PACKET_SIZE = 20;

    /**
     * Room left in a 20-byte write after a 2-byte header of opcode and sequence number in data
     * packets. The element and page update packers start their budget one lower, at 17, and hash
     * packets are allocated at exactly this size.
     */
    private static final int WF_DT_MAX_PACKET_PAYLOAD = 18;

    /**
     * Each of the four timeouts is compared against mStateMachinePoller's poll count, which
     * setState restarts on entering a state and SENDING_DATA restarts on every data response, so
     * each one bounds the wait for a single response, not the whole load.
     */
    private static final long HASH_PACKET_TIMOUT_MS = 10000;

    private static final long INIT_TRANSFER_TIMOUT_MS = 10000;

    private static final long DATA_PACKET_TIMOUT_MS = 10000;

    private static final long END_TRANSFER_TIMOUT_MS = 10000;

    /**
     * dcpCh carries settings requests and their responses; dtcpCh carries config hash, transfer,
     * delete, element update and page update packets. The constructor checks the type of both.
     */
    private final BTLECharacteristic.Type dcpCh, dtcpCh;

    private final Context mContext;

    /**
     * Local page flipper for products without device-side auto scroll: each tick shows the next
     * visible page. sendSetAutoPageScrollDelay replaces the 1000 ms period with the requested
     * delay or stops it for 0, and onDeviceNotConnected stops it.
     */
    private final RunPoller mAutoScrollPoller = RunPoller.main(1000, "RFLKT_Helper.AutoScroll",
            new Runnable() {
                @Override
                public void run() {
                    sendShowNextPage();
                }
            });

    /**
     * Copy-on-write set, so the runnables posted by the notify methods can iterate while other
     * threads add or remove listeners without holding ML; adding the same listener twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Single lock for all mutable helper state; every access to its fields here is inside
     * synchronized (ML). The load handlers call setState, goto_READY and the send methods while
     * holding it, which works because Java monitors are reentrant.
     */
    private final MustLock ML = new MustLock();

    private static class MustLock {

        DisplayConfiguration displayConfiguration; // Config being loaded or last loaded

        /**
         * Non-null only while a load is in progress: set in handleEvent_READY and cleared in
         * goto_READY or when exclusive mode is refused. isLoading and getLoadProgressPercent
         * report from it.
         */
        LoadHelper loadHelper;

        /**
         * Versions from the device's config versions response, requested on connect;
         * preferredVersion picks the encoding from them, and null means no response has arrived.
         */
        int[] configVersions;

        DisplayDateFormat dateFormat;

        DisplayTimeFormat timeFormat;

        DisplayDayOfWeek startDayOfWeek;

        DisplayWatchFaceStyle watchfaceStyle;

        /**
         * Cached from the last successful backlight response only, never from set requests.
         */
        int backlightPercent;

        /**
         * Last delay passed to sendSetAutoPageScrollDelay, stored even when the device does not
         * take it. onDeviceConnected sends it again, so the default 0 stops the local scroller on
         * each connect.
         */
        int autoPageScrollDelayMs = 0;

        boolean colorInverted;

        /**
         * Filled once by initButtons with the product's buttons; positions absent from the map are
         * reported as not pressed and skipped when display state packets arrive.
         */
        final EnumMap<DisplayButtonPosition, Button> buttons = new EnumMap<>(
                DisplayButtonPosition.class);

        /**
         * Set per product by initButtons; sendPlaySound returns false while it is false.
         */
        boolean supportsSounds;

        LoadConfigResult lastLoadConfigResult = null;

        /**
         * Page the device reports as shown, -1 until a page index response or display state packet
         * arrives. The update sender also uses it as a position in pageQueues.
         */
        int pageIndex = -1;

        /**
         * One PageQueue per page in getPages order, rebuilt on every load and cleared on delete;
         * list positions are used as page indexes by the update senders.
         */
        List<PageQueue> pageQueues = new ArrayList<>();
        /**
         * Pending page hidden changes, packed by checkSendPageUpdates into PAGE_UPDATE writes.
         */
        Queue<PageChangedQueueItem> pageChangedQueue = new LinkedList<>();

        /**
         * Current load state; only setState changes it.
         */
        State state = State.READY;
    }

    /**
     * Progress of one config upload: the hash is offered first in chunks, and on mismatch the hash
     * and data are streamed together, each write carrying a sequence number.
     */
    private static class LoadHelper {

        int dataOffset = 0;

        final byte[] data;

        final int dataCrc;

        int hashOffset = 0;

        final byte[] hash;

        int packetSequence = 0;

        final int totalBytesToLoad;

        int totalBytesSent = 0;

        /**
         * The CRC16 of the config is computed once here and later sent in the end transfer
         * request. The total to load is data length plus hash length.
         */
        public LoadHelper(byte[] data, byte[] hash) {
            super();

            this.data = data;
            this.dataCrc = BTLEDataStream.computeCRC16(data);

            this.hash = hash;

            this.totalBytesToLoad = data.length + hash.length;
        }

        /**
         * Percent of bytes written so far, capped at 100 because totalBytesSent also counts the 2
         * header bytes of each data packet. Example: 980 data bytes and a 20-byte hash give a
         * total of 1000; after 10 full 20-byte packets, 200 * 100 / 1000 = 20.
         */
        public int getLoadProgressPercent() {
            return Math.min(100, totalBytesSent * 100 / totalBytesToLoad);
        }
    }

    /**
     * Turns the pressed bit of one button into SINGLE, DOUBLE or LONG press events, using a 100 ms
     * poller as timer; notifyButtonPressed is called either from the poller or from handlePress.
     */
    private class Button {

        private final DisplayButtonPosition position;

        private final boolean setMeansPressed;

        private final String logTag;

        private ButtonState state = ButtonState.RELEASED_READY;

        /**
         * Runs every 100 ms while a press or double-press window is open: a press still held once
         * the poll count reaches 2000 ms is reported LONG, and a release with no new press by 500
         * ms is reported SINGLE. In RELEASED_READY it just stops itself.
         */
        private final RunPoller poller = RunPoller.main(100, "RFLKT_Helper.Button",
                new Runnable() {
                    @Override
                    public void run() {
                        switch (state) {
                            case RELEASED_READY:
                                poller.stop();
                                return;
                            case PRESSED:
                                if (poller.getPollCountMs() >= 2000) {
                                    L.i(logTag, "timeout in", state);
                                    state = ButtonState.PRESSED_COMPLETE;
                                    notifyButtonPressed(position, ButtonPressType.LONG);
                                    poller.stop();
                                }
                                return;
                            case RELEASED_WAITING_FOR_DOUBLE:
                                if (poller.getPollCountMs() >= 500) {
                                    L.i(logTag, "timeout in", state);
                                    state = ButtonState.RELEASED_READY;
                                    notifyButtonPressed(position, ButtonPressType.SINGLE);
                                    poller.stop();
                                }
                                return;
                            default:
                                return;
                        }
                    }
                });

        Button(DisplayButtonPosition position, boolean setMeansPressed) {
            this.position = position;
            this.logTag = "Button-" + position;
            this.setMeansPressed = setMeansPressed;
        }

        public DisplayButtonPosition getPosition() {
            return position;
        }

        /**
         * Returns true only when the pressed state differs from the tracked one, so repeated
         * display state packets with the same bits cause no events. Example for an active-low
         * button: a raw false means pressed, so a press reaches handlePress with isPressed true.
         */
        boolean update(boolean isPressed) {
            boolean wasPressed = isPressed();

            if (!setMeansPressed) {
                // Active low button
                isPressed = !isPressed;
            }

            if (isPressed != wasPressed) {
                if (isPressed)
                    handlePress();
                else
                    handleRelease();

                return true;
            }

            return false;
        }

        /**
         * A first press opens the long-press timer; a press inside the double window reports
         * DOUBLE at once and stops the timer. Presses in any other state are ignored.
         */
        void handlePress() {
            L.i(logTag, "handlePress in", state);

            switch (state) {
                case RELEASED_READY:
                    state = ButtonState.PRESSED;
                    poller.start();
                    return;
                case RELEASED_WAITING_FOR_DOUBLE:
                    state = ButtonState.RELEASED_READY;
                    notifyButtonPressed(position, ButtonPressType.DOUBLE);
                    poller.stop();
                    return;
                default:
                    return;
            }
        }

        /**
         * Releasing a short press restarts the poller so the 500 ms double window counts from the
         * release; releasing after a long press only resets the state.
         */
        void handleRelease() {
            L.i(logTag, "handleRelease in", state);

            switch (state) {
                case PRESSED:
                    state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                    poller.restart();
                    return;
                case PRESSED_COMPLETE:
                    state = ButtonState.RELEASED_READY;
                    return;
                default:
                    return;
            }
        }

        /**
         * PRESSED_COMPLETE counts as pressed, so isButtonPressed stays true until a long press is
         * released.
         */
        boolean isPressed() {
            return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
        }
    }

    /**
     * Queue of element updates waiting to be sent for one page of the display.
     */
    private static class PageQueue {

        /**
         * allItems holds every tracked item and is what setProperty searches; queue holds only the
         * items with unsent changes.
         */
        private final List<PageQueueItem> allItems = new ArrayList<>();

        private final Queue<PageQueueItem> queue = new LinkedList<>();

        private final int pageIndex;

        private final String logTag;

        /**
         * Only elements with a non-empty update key get items. A non-constant string element gets
         * a VALUE item that is queued at once, so its current text goes out after loading. Every
         * keyed element also gets a HIDDEN item that is only tracked, so visibility is sent only
         * after setVisisble changes it.
         */
        PageQueue(DisplayPage page) {
            this.pageIndex = page.getPageIndex();
            this.logTag = "PageQueue-" + page.getPageIndex();

            for (DisplayElement element : page.getAllElements()) {
                final String updateKey = element.getUpdateKey();

                if (updateKey != null && !updateKey.isEmpty()) {

                    // First do string changed (if string element)
                    if (element instanceof DisplayElementString) {
                        DisplayElementString elementString = (DisplayElementString) element;
                        if (!elementString.isConstant()) {

                            PageQueueItem pqi = new PageQueueItem(elementString,
                                    DisplayUpdateType.VALUE);
                            allItems.add(pqi);
                            queue.add(pqi);
                        }
                    }

                    // Second update hidden
                    PageQueueItem pqi = new PageQueueItem(element, DisplayUpdateType.HIDDEN);
                    allItems.add(pqi);
                }
            }
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public boolean hasQueuedItems() {
            return queue.size() > 0;
        }

        public PageQueueItem peek() {
            return queue.peek();
        }

        public PageQueueItem pop() {
            PageQueueItem pop = queue.remove();
            L.v(logTag, "pop", pop);
            return pop;
        }

        /**
         * @return <ul>
         * <li>true - element found and value changed
         * <li>false - element found and value NOT changed
         * <li>null - element NOT found
         * </ul>
         */
        Boolean setProperty(String updateKey, DisplayUpdateType updateType, Object value) {
            boolean elementFound = false;
            boolean valueChanged = false;

            // An element can have several matching items, and all are updated. An item already
            // waiting is not queued twice, and since getUpdateData reads the element when sending,
            // several changes before a send go out as one update with the latest value.
            for (PageQueueItem item : allItems) {
                if (item.matches(updateKey, updateType)) {
                    elementFound = true;

                    boolean success = item.setProperty(updateType, value);
                    if (success) {
                        L.v(logTag, "setProperty", updateType, updateKey, value);
                        if (!queue.contains(item))
                            queue.add(item);

                        valueChanged = true;
                    }
                }
            }

            if (!elementFound) {
                return null;
            } else {
                return valueChanged;
            }
        }

        public void clearUpdateQueue() {
            queue.clear();
        }

        @Override
        public String toString() {
            return logTag;
        }
    }

    /**
     * One page hidden change; getData gives two bytes, the page index and then 1 if hidden or 0 if
     * shown. ByteArrayOutputStream.write(int) keeps only the low 8 bits of the page index.
     */
    private static class PageChangedQueueItem {
        private final int pageIndex;
        private final boolean hidden;

        public PageChangedQueueItem(int pageIndex, boolean hidden) {
            this.pageIndex = pageIndex;
            this.hidden = hidden;
        }

        public ByteArrayOutputStream getData() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(pageIndex);
            baos.write(hidden ? (byte) 0x01 : (byte) 0x00);
            return baos;
        }
    }

    /**
     * A pending update of one property of one element. Equality uses the element's config index
     * and update type, which is what lets queue.contains in PageQueue.setProperty find an item
     * that is already queued.
     */
    private static class PageQueueItem {

        private final DisplayUpdateType updateType;

        private final DisplayElement element;

        private final int elementCfgIndex;

        public PageQueueItem(DisplayElement element, DisplayUpdateType updateType) {
            this.updateType = updateType;
            this.element = element;
            this.elementCfgIndex = element.getCfgIndex();
        }

        /**
         * Encodes the element's current state for this property at send time; any exception is
         * logged and null is returned.
         */
        public ByteArrayOutputStream getUpdateData() {

            try {
                return element.updateDataForProperty(updateType);
            } catch (Exception e) {
                L.e("getUpdateData", e.getMessage());
            }

            return null;
        }

        public String getUpdateKey() {
            return element.getUpdateKey();
        }

        public boolean matches(String updateKey, DisplayUpdateType updateType) {

            // NB element not added if updateKey null or empty
            return this.element.getUpdateKey().equals(updateKey) && this.updateType.equals(updateType);
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + elementCfgIndex;
            result = prime * result + ((updateType == null) ? 0 : updateType.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PageQueueItem other = (PageQueueItem) obj;
            if (elementCfgIndex != other.elementCfgIndex)
                return false;
            return updateType == other.updateType;
        }

        /**
         * Applies the value and reports whether it changed; only a change leads to queuing. For
         * HIDDEN the value is a Boolean compared with isVisible; for VALUE it is a String compared
         * with the current text, so setting the same text twice queues once. Other update types
         * throw.
         */
        public boolean setProperty(DisplayUpdateType updateType, Object value) {
            boolean valueChanged = false;

            switch (updateType) {
                case HIDDEN: {
                    Boolean bool = (Boolean) value;
                    valueChanged = this.element.isVisible() != bool;
                    if (valueChanged) {
                        this.element.setVisible(bool);
                    }
                    return valueChanged;
                }
                case VALUE: {
                    if (this.element instanceof DisplayElementString) {
                        String newValue = (String) value;
                        DisplayElementString elementString = (DisplayElementString) this.element;
                        valueChanged = !elementString.getValue().equals(newValue);
                        if (valueChanged) {
                            elementString.setValue(newValue);
                        }
                        return valueChanged;
                    } else {
                        L.e("setProperty trying to set string value for a non string element");
                        return false;
                    }
                }
                default:
                    throw new AssertionError(updateType.name());
            }
        }

        @Override
        public String toString() {
            return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + getUpdateKey()
                    + "]";
        }
    }

    /**
     * super receives the display control point. After both characteristic types are checked,
     * buttons are set up from the observer's product type; if that yields none, a later
     * DeviceNamePacket tries again. setState(READY) changes nothing here since ML.state starts as
     * READY.
     */
    public RFLKT_Helper(Observer cpObserver, BTLECharacteristic.Type dcpCh, BTLECharacteristic.Type dtcpCh,
                        Context context) {
        super(cpObserver, dcpCh);

        if (!dcpCh.equals(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT))
            throw new AssertionError("Unexpected characteristic " + dcpCh);

        if (!dtcpCh.equals(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT))
            throw new AssertionError("Unexpected characteristic " + dtcpCh);

        this.dcpCh = dcpCh;
        this.dtcpCh = dtcpCh;
        this.mContext = context;

        initButtons(cpObserver.getProductType());

        setState(State.READY);
    }

    /*
     * Rflkt
     */

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getAutoPageScrollDelay() {
        // The getters below read under ML so that values written by processPacket on another
        // thread are seen.
        synchronized (ML) {
            return ML.autoPageScrollDelayMs;
        }
    }

    @Override
    public int getBacklightPercent() {
        synchronized (ML) {
            return ML.backlightPercent;
        }
    }

    /**
     * Always returns null; no date value is cached by this class.
     */
    @Override
    @Deprecated
    public Calendar getDate() {
        return null;
    }

    @Override
    public int[] getConfigVersions() {
        synchronized (ML) {
            // Returns null if no config versions response has arrived yet.
            if (ML.configVersions == null)
                return null;
            // The copy keeps callers from changing the cached versions that preferredVersion reads
            // on the next load.
            return Arrays.copyOf(ML.configVersions, ML.configVersions.length);
        }
    }

    @Override
    public DisplayDateFormat getDateFormat() {
        synchronized (ML) {
            return ML.dateFormat;
        }
    }

    @Override
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (ML) {
            return ML.displayConfiguration;
        }
    }

    @Override
    public LoadConfigResult getLastLoadConfigResult() {
        synchronized (ML) {
            return ML.lastLoadConfigResult;
        }
    }

    /**
     * -1 when no load is in progress, otherwise the LoadHelper's capped percentage.
     */
    @Override
    public int getLoadProgressPercent() {
        synchronized (ML) {
            if (ML.loadHelper != null) {
                return ML.loadHelper.getLoadProgressPercent();
            } else {
                return -1;
            }
        }
    }

    /**
     * Null until a config is loaded and the device has reported a page index.
     */
    @Override
    public DisplayPage getPage() {
        synchronized (ML) {
            if (ML.displayConfiguration != null && ML.pageIndex >= 0) {
                return ML.displayConfiguration.getPage(ML.pageIndex);
            } else {
                return null;
            }

        }
    }

    @Override
    public int getPageIndex() {
        synchronized (ML) {
            return ML.pageIndex;
        }
    }

    @Override
    public DisplayDayOfWeek getStartDayOfWeek() {
        synchronized (ML) {
            return ML.startDayOfWeek;

        }
    }

    @Override
    public DisplayTimeFormat getTimeFormat() {
        synchronized (ML) {
            return ML.timeFormat;

        }
    }

    @Override
    public DisplayWatchFaceStyle getWatchfaceStyle() {
        synchronized (ML) {
            return ML.watchfaceStyle;
        }
    }

    /**
     * False for any position the product has no button at.
     */
    @Override
    public boolean isButtonPressed(DisplayButtonPosition buttonPosition) {
        synchronized (ML) {
            Button button = ML.buttons.get(buttonPosition);
            if (button != null) {
                return button.isPressed();
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isColorInverted() {
        synchronized (ML) {
            return ML.colorInverted;
        }
    }

    @Override
    public boolean isLoading() {
        synchronized (ML) {
            return ML.loadHelper != null;
        }
    }

    /**
     * A null configuration asks the device to delete its config. The result is null when the event
     * is not handled in the current state, LOAD_ALREADY_IN_PROGRESS while a load runs, and
     * otherwise the outcome of starting the load or delete; SUCCESS for a load only means it
     * started, and completion arrives through onLoadComplete or onLoadFailed.
     */
    @Override
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration) {
        L.d("loadConfig", displayConfiguration != null ? "load" : "delete");
        if (displayConfiguration != null)
            return handleEvent(Event.user_load_config, displayConfiguration);
        else
            return handleEvent(Event.user_delete_config);
    }

    /**
     * Config versions are requested first so preferredVersion has them for a later load; then the
     * device clock is set to now, the shown page is asked for so updates target it, and the stored
     * auto scroll delay is applied again.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.Rflkt);

        sendGetConfigVersions();
        sendSetDate(Calendar.getInstance());
        sendGetPageIndex();

        sendSetAutoPageScrollDelay(getAutoPageScrollDelay());

    }

    /**
     * Two passes: the first, under ML, caches display control point responses and notifies
     * listeners, while failed responses are only logged. The second runs outside the lock and
     * turns transfer responses into state machine events, since each handler takes ML itself.
     */
    @Override
    public void processPacket(Packet packet) {
        synchronized (ML) {
            switch (packet.getType()) {
                case DCP_DisplayStatePacket:
                    final DCP_DisplayStatePacket cp = (DCP_DisplayStatePacket) packet;

                    final int pi = cp.getPageIndex();
                    // Display state packets arrive repeatedly; the page index notification fires
                    // only on a change, while buttons are updated on every packet and each Button
                    // ignores unchanged bits.
                    if (ML.pageIndex != pi) {
                        ML.pageIndex = pi;
                        notifyPageIndexReceived(pi);
                    }

                    for (Button button : ML.buttons.values()) {
                        button.update(cp.getButtonState(button.getPosition()));
                    }
                    break;
                case DCPR_AutoPageScrollPacket:
                    DCPR_AutoPageScrollPacket autoPageScrollRsp = (DCPR_AutoPageScrollPacket) packet;
                    if (autoPageScrollRsp.successfull()) {
                        notifyAutoPageScrollRecieved();
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_BacklightPacket:
                    final DCPR_BacklightPacket backlightRsp = (DCPR_BacklightPacket) packet;
                    if (backlightRsp.successfull()) {
                        final int backlightPercent = backlightRsp.getBacklightPercent();
                        ML.backlightPercent = backlightPercent;
                        notifyBacklightPercentReceived(backlightPercent);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_ConfigVersionsPacket:
                    final DCPR_ConfigVersionsPacket configVersionsRsp = (DCPR_ConfigVersionsPacket) packet;
                    if (configVersionsRsp.successfull()) {
                        final int[] versions = configVersionsRsp.getVersions();
                        ML.configVersions = versions;
                        notifyConfigVersionsReceived(versions);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_DateDisplayOptionsPacket:
                    final DCPR_DateDisplayOptionsPacket displayOptionsRsp = (DCPR_DateDisplayOptionsPacket) packet;
                    if (displayOptionsRsp.successfull()) {
                        final DisplayDateFormat dateFormat = displayOptionsRsp.getDateFormat();
                        ML.dateFormat = dateFormat;
                        final DisplayTimeFormat timeFormat = displayOptionsRsp.getTimeFormat();
                        ML.timeFormat = timeFormat;
                        final DisplayDayOfWeek startDayOfWeek = displayOptionsRsp.getStartDayOfWeek();
                        ML.startDayOfWeek = startDayOfWeek;
                        final DisplayWatchFaceStyle watchfaceStyle = displayOptionsRsp.getWatchfaceStyle();
                        ML.watchfaceStyle = watchfaceStyle;
                        notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek,
                                watchfaceStyle);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_SleepOnDisconnectPacket:
                    DCPR_SleepOnDisconnectPacket sodRsp = (DCPR_SleepOnDisconnectPacket) packet;
                    if (sodRsp.successfull()) {
                        L.i("processPacket OK", packet);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_PageIndexPacket:
                    final DCPR_PageIndexPacket pageIndexRsp = (DCPR_PageIndexPacket) packet;
                    if (pageIndexRsp.successfull()) {
                        final int pageIndex = pageIndexRsp.getPageIndex();
                        ML.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_ColorInvertedPacket:
                    DCPR_ColorInvertedPacket invertedRsp = (DCPR_ColorInvertedPacket) packet;
                    if (invertedRsp.successfull()) {
                        final boolean inverted = invertedRsp.isInverted();
                        ML.colorInverted = inverted;
                        notifyColorInvertedReceived(inverted);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                case DCPR_PlaySoundPacket:
                    DCPR_PlaySoundPacket playSoundRsp = (DCPR_PlaySoundPacket) packet;
                    L.ie(playSoundRsp.successfull(), packet);
                    break;
                case DCPR_NotificationDisplayPacket:
                    DCPR_NotificationDisplayPacket notificatonRsp = (DCPR_NotificationDisplayPacket) packet;
                    if (notificatonRsp.successfull()) {
                        final boolean enabled = notificatonRsp.isEnabled();
                        notifyNotificationDisplayReceived(enabled);
                    } else {
                        L.e("processPacket invalid packet", packet);
                    }
                    break;
                // Buttons are only created while the map is empty, so this has an effect only if
                // the product type known at construction gave none.
                case DeviceNamePacket:
                    initButtons(ProductType.fromName(((DeviceNamePacket) packet).getDeviceName()));
                    break;
                default:
                    break;
            }
        }

        // Data transfer responses drive the load state machine
        switch (packet.getType()) {
            case DTCPR_ConfigHashPacket:
                DTCPR_ConfigHashPacket ihp = (DTCPR_ConfigHashPacket) packet;
                handleEvent(Event.config_hash_rsp_rcvd, ihp);
                break;
            case DTCPR_InitDataTransferPacket:
                DTCPR_InitDataTransferPacket idtp = (DTCPR_InitDataTransferPacket) packet;
                handleEvent(Event.init_transfer_rsp_rcvd, idtp);
                break;
            case DTCPR_EndTransferPacket:
                DTCPR_EndTransferPacket etp = (DTCPR_EndTransferPacket) packet;
                handleEvent(Event.end_transfer_rsp_rcvd, etp);
                break;
            case DTCP_PacketResponsePacket:
                handleEvent(Event.data_packet_rsp_rcvd);
                break;
            default:
                break;
        }

    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * For these requests, success means only that the write was queued; the value arrives later
     * through processPacket, which caches it and notifies listeners.
     */
    @Override
    public boolean sendGetBacklightPercent() {
        L.d("sendGetBacklightPercent");

        byte[] packet = DCPR_BacklightPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_BacklightPacket).success();
    }

    @Override
    public boolean sendGetColorInverted() {
        L.d("sendGetColorInverted");

        byte[] packet = DCPR_ColorInvertedPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_ColorInvertedPacket).success();
    }

    /**
     * Not one of the Rflkt overrides; its response fills ML.configVersions, which loads use to
     * choose the config encoding.
     */
    public boolean sendGetConfigVersions() {
        L.d("sendGetConfigVersions");

        byte[] packet = DCPR_ConfigVersionsPacket.encodeRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_ConfigVersionsPacket).success();
    }

    @Override
    public boolean sendGetDate() {
        L.d("sendGetDate");

        byte[] packet = DCPR_DatePacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_DatePacket).success();
    }

    @Override
    public boolean sendGetDisplayOptions() {
        L.d("sendGetDisplayOptions");

        byte[] packet = DCPR_DateDisplayOptionsPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_DateDisplayOptionsPacket)
                .success();
    }

    @Override
    public boolean sendGetPageIndex() {
        L.d("sendGetPageIndex");

        byte[] packet = DCPR_PageIndexPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_PageIndexPacket).success();
    }

    @Override
    public boolean sendGetNotificationDisplay() {
        L.d("sendGetNotificationDisplay");

        byte[] packet = DCPR_NotificationDisplayPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_NotificationDisplayPacket).success();
    }

    /**
     * Needs a product marked as supporting sounds and a loaded config holding a sound of that
     * name; the sound's binary key and source code go into the request.
     */
    @Override
    public boolean sendPlaySound(String soundName) {
        synchronized (ML) {
            if (!ML.supportsSounds)
                return false;
        }

        L.d("sendPlaySound", soundName);

        DisplayConfiguration displayConfiguration = getDisplayConfiguration();
        if (displayConfiguration != null) {
            DisplaySound displaySound = displayConfiguration.getDisplaySound(soundName);
            if (displaySound != null) {
                byte[] packet = DCPR_PlaySoundPacket.encodeRequest(displaySound.getBinaryKey(),
                        displaySound.getSourceCode(), 0);
                return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_PlaySoundPacket)
                        .success();
            } else {
                L.e("sendPlaySound DisplaySound not found", soundName);
                return false;
            }
        } else {
            L.e("sendPlaySound DisplayConfiguration null");
            return false;
        }
    }

    /**
     * Delays outside 0 to 0xFFFF are rejected for every product. Magellan and Timex products
     * scroll by themselves and get the delay written; for RFLKT and unknown types a local poller
     * calls sendShowNextPage every delayMs, and 0 stops it. The local path always returns true.
     */
    @Override
    public boolean sendSetAutoPageScrollDelay(int delayMs) {

        if (delayMs < 0 || delayMs > 0xFFFF)
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");

        boolean supportsAutoPageScroll;

        switch (getObserver().getProductType()) {
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                supportsAutoPageScroll = false;
                break;
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
                supportsAutoPageScroll = true;
                break;
            default:
                supportsAutoPageScroll = false;
                break;
        }

        synchronized (ML) {
            ML.autoPageScrollDelayMs = delayMs;
        }

        L.i("sendSetAutoPageScrollDelay autoScrollSupported", supportsAutoPageScroll, delayMs);

        if (supportsAutoPageScroll) {
            byte[] packet = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
            return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_AutoPageScrollPacket).success();
        } else {
            if (delayMs == 0) {
                mAutoScrollPoller.stop();
                return true;
            } else {
                mAutoScrollPoller.setPollTimeMs(delayMs);
                mAutoScrollPoller.restart(false);
                return true;
            }
        }
    }

    /**
     * Nothing is cached here; ML.backlightPercent changes only when the device answers.
     */
    @Override
    public boolean sendSetBacklightPercent(int percent) {
        L.d("sendSetBacklightPercent", percent);

        byte[] packet = DCPR_BacklightPacket.encodeSetRequest(percent);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_BacklightPacket).success();
    }

    @Override
    public boolean sendSetColorInverted(boolean invert) {
        L.d("sendSetColorInverted", invert);

        byte[] packet = DCPR_ColorInvertedPacket.encodeSetRequest(invert);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_ColorInvertedPacket).success();
    }

    @Override
    public boolean sendSetDate(Calendar calendar) {
        L.d("sendSetDate", calendar);

        byte[] packet = DCPR_DatePacket.encodeSetRequest(calendar);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_DatePacket).success();
    }

    @Override
    public boolean sendSetDisplayOptions(DisplayDateFormat dateFormat,
                                         DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
                                         DisplayWatchFaceStyle watchfaceStyle) {
        L.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

        byte[] packet = DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat,
                startDayOfWeek, watchfaceStyle);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_DateDisplayOptionsPacket)
                .success();
    }

    /**
     * Flushes queued element updates for the target page before switching, so the page shows
     * current values when it appears; the flush happens even if the page index write then fails.
     */
    @Override
    public boolean sendSetPageIndex(int index) {
        L.d("sendSetPageIndex", index);

        sendAllPacketsForPageQueue(index);

        byte[] packet = DCPR_PageIndexPacket.encodeSetRequest(index);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_PageIndexPacket).success();
    }

    @Override
    public boolean sendSetPageIndex(int pageIndex, int scDuration) {
        L.d("sendSetPageIndex", pageIndex, scDuration);

        sendAllPacketsForPageQueue(pageIndex);

        byte[] packet = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, scDuration);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_PageIndexPacket).success();
    }

    /**
     * The encoder receives the loaded config under ML; when it returns null nothing is written and
     * false is returned.
     */
    @Override
    public boolean sendSetNotificationDisplay(boolean enabled) {

        L.d("sendSetNotificationDisplay", enabled);

        byte[] packet = null;
        synchronized (ML) {
            packet = DCPR_NotificationDisplayPacket.encodeSetRequest(enabled, ML.displayConfiguration);
        }

        if (packet != null) {
            return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_NotificationDisplayPacket)
                    .success();
        } else {
            return false;
        }
    }

    /**
     * Called with false after each successful load, both on a hash match and after a full
     * transfer.
     */
    private boolean sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        L.es("sendSetSleepOnDisconnect", sleepOnDisconnect);

        byte[] packet = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect);
        return executeWriteCommand(dcpCh, packet, Packet.Type.DCPR_SleepOnDisconnectPacket)
                .success();
    }

    /**
     * Moves to the next visible page, wrapping at the end. Example: visible pages 0, 2 and 5 with
     * page 5 shown: position 2 is the last, so page 0 is requested. Returns false with fewer than
     * two visible pages or when the shown page is not among the visible ones, where indexOf gives
     * -1.
     */
    @Override
    public boolean sendShowNextPage() {

        DisplayPage page = getPage();
        if (page == null) {
            L.e("sendShowNextPage getPage() returned null");
            return false;
        }

        DisplayConfiguration displayConfiguration = getDisplayConfiguration();
        final List<DisplayPage> visiblePages = displayConfiguration.getVisiblePages();
        if (visiblePages.size() > 1) {
            final int index = visiblePages.indexOf(page);

            if (index >= 0 && index < visiblePages.size() - 1) {
                final int nextPageIndex = visiblePages.get(index + 1).getPageIndex();
                return sendSetPageIndex(nextPageIndex);
            } else if (index == visiblePages.size() - 1) {
                final int nextPageIndex = visiblePages.get(0).getPageIndex();
                return sendSetPageIndex(nextPageIndex);
            } else {
                L.e("sendShowNextPage invalid visible page index", index);
                return false;
            }
        } else {
            L.i("sendShowNextPage not enough visible pages");
            return false;
        }
    }

    /**
     * Mirror of sendShowNextPage that wraps from the first visible page to the last. Example:
     * visible pages 0, 2 and 5 with page 0 shown request page 5.
     */
    @Override
    public boolean sendShowPreviousPage() {
        DisplayPage page = getPage();
        if (page == null) {
            L.e("sendShowPreviousPage getPage() returned null");
            return false;
        }

        DisplayConfiguration displayConfiguration = getDisplayConfiguration();
        final List<DisplayPage> visiblePages = displayConfiguration.getVisiblePages();
        if (visiblePages.size() > 1) {
            final int index = visiblePages.indexOf(page);

            if (index > 0) {
                final int nextPageIndex = visiblePages.get(index - 1).getPageIndex();
                return sendSetPageIndex(nextPageIndex);
            } else if (index == 0) {
                final int nextPageIndex = visiblePages.get(visiblePages.size() - 1).getPageIndex();
                return sendSetPageIndex(nextPageIndex);
            } else {
                L.e("sendShowPreviousPage invalid visible page index", index);
                return false;
            }
        } else {
            L.i("sendShowPreviousPage not enough visible pages");
            return false;
        }

    }

    @Override
    public boolean setVisisble(String updateKey, boolean visible) {

        // Besides this check, setProperty throws IllegalStateException before any loadConfig and
        // returns false when no page has an element with this key.
        if (updateKey == null || updateKey.isEmpty())
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");

        // Elements can be on multiple pages, so we don't know which page is affected, so set the
        // property on all the pages and if succesfull add the element to the pages update queue

        return setProperty(updateKey, DisplayUpdateType.HIDDEN, visible);
    }

    /**
     * Checks run in order: non-empty key, non-null value, at most 14 characters, then ASCII only.
     * The length check runs before the minus replacement, which is one character for one, so the
     * length stays the same.
     */
    @Override
    public boolean setValue(String updateKey, String value) {

        if (updateKey == null || updateKey.isEmpty())
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");

        if (value == null)
            throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);

        if (value.length() > 14)
            throw new IllegalArgumentException(
                    "setProperty value can't be more than 14 chars " + updateKey + " " + value);

        // Replace the Unicode minus sign with an ASCII hyphen
        value = value.replace("\u2212", "-");

        if (!value.matches("\\A\\p{ASCII}*\\z"))
            throw new IllegalArgumentException(
                    "setProperty value can only include ASCII chars " + updateKey + " " + value);

        // Elements can be on multiple pages, so we don't know which page is affected, so set the
        // property on all the pages and if successful add the element to the pages update queue

        return setProperty(updateKey, DisplayUpdateType.VALUE, value);
    }

    /**
     * Returns true when any page has the element, even if no value changed. The update poller is
     * started only when a value changed and it is not already running; a running poller picks up
     * the new items on its next tick.
     */
    private boolean setProperty(String updateKey, DisplayUpdateType updateType, Object value) {
        L.v("setProperty", updateType, updateKey, value);

        boolean elementFound = false;
        synchronized (ML) {
            if (ML.displayConfiguration == null)
                throw new IllegalStateException("Must call loadConfig() before setProperty()");

            boolean valueChanged = false;
            for (PageQueue pageQueue : ML.pageQueues) {
                Boolean result = pageQueue.setProperty(updateKey, updateType, value);
                if (result != null) {
                    if (result)
                        valueChanged = true;
                    elementFound = true;
                }
            }

            if (valueChanged && !mUpdateElementPoller.isPolling()) {
                // Start the page queue sender to send the changed values
                mUpdateElementPoller.start(true);
            } else if (!elementFound) {
                L.e("setProperty element not found", updateKey);
            }
        }
        return elementFound;
    }

    /**
     * Changes the page's hidden flag in the config and queues a two-byte page change for the
     * update poller. An unknown page queues nothing and returns false; calling before loadConfig
     * throws.
     */
    @Override
    public boolean setPageHiddenProperty(int pageIndex, boolean newValue) {
        L.v("setPageHiddenProperty", pageIndex, newValue);

        synchronized (ML) {
            if (ML.displayConfiguration != null) {

                boolean pageFound = ML.displayConfiguration.setPageHidden(pageIndex, newValue);

                if (pageFound) {
                    ML.pageChangedQueue.add(new PageChangedQueueItem(pageIndex, newValue));
                }

                if (pageFound && !mUpdateElementPoller.isPolling()) {
                    // Start the page queue sender to send the page change
                    mUpdateElementPoller.start(true);
                } else if (!pageFound) {
                    L.e("setPageHiddenProperty page not found", pageIndex);
                }
                return pageFound;
            } else {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Only the auto scroll poller is stopped here.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        L.i("onDeviceNotConnected stopping autoscroll");
        mAutoScrollPoller.stop();
    }

    /*
     * Internal Methods
     */

    /**
     * Sends 1 updateElements packet, starting the search with the currently displayed page
     */
    private boolean sendNextPacketForPageQueue() {

        PageQueue nextPageQueue = null;
        synchronized (ML) {
            // An unknown page index counts as 0, and one beyond the queue list is clamped to the
            // last page; with no queues the loop below runs zero times and nothing is sent.
            int pageIndex = ML.pageIndex;
            final int pageCount = ML.pageQueues.size();

            // always start with current page
            if (pageIndex < 0) {
                L.i("pageIndex unknown using index 0");
                pageIndex = 0;
            } else if (pageIndex >= pageCount) {
                L.e("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", pageIndex,
                        "pageCount=", pageCount);
                pageIndex = pageCount - 1;
            }

            // Searches outward from the shown page, checking at each step the page i ahead and the
            // page i behind, wrapping around the ends. Example with 4 pages and page 1 shown:
            // pages are first reached in the order 1, 2, 0, 3, so every page is checked.
            int checkIndex = pageIndex;
            for (int i = 0; i < pageCount; i++) {
                PageQueue pageQueue = ML.pageQueues.get(checkIndex);
                if (pageQueue.hasQueuedItems()) {
                    nextPageQueue = pageQueue;
                    break;
                }

                checkIndex = pageIndex + i;
                if (checkIndex >= pageCount)
                    checkIndex -= pageCount;

                pageQueue = ML.pageQueues.get(checkIndex);
                if (pageQueue.hasQueuedItems()) {
                    nextPageQueue = pageQueue;
                    break;
                }

                checkIndex = pageIndex - i;
                if (checkIndex < 0)
                    checkIndex += pageCount;

                pageQueue = ML.pageQueues.get(checkIndex);
                if (pageQueue.hasQueuedItems()) {
                    nextPageQueue = pageQueue;
                    break;
                }

            }

            // The PageQueue is sent with ML held, as setProperty changes it under the same lock.
            return sendNextPacketForPageQueue(nextPageQueue);
        }
    }

    /**
     * Pops as many queued items as fit in one ELEMENTS_UPDATE write: opcode, page index and item
     * count take 3 bytes, leaving 17 of the 20. Example: three 6-byte items: two fit (17 - 12 = 5
     * left) and the third waits for the next call. A first item over 17 bytes throws. Returns true
     * whenever items were popped; a failed write is only logged.
     */
    private boolean sendNextPacketForPageQueue(final PageQueue nextPageQueue) {
        if (nextPageQueue == null)
            return false;

        List<ByteArrayOutputStream> items = new ArrayList<>();
        short remainingBytes = WF_DT_MAX_PACKET_PAYLOAD - 1; // set lower to start
        while (nextPageQueue.hasQueuedItems()) {
            final PageQueueItem pqi = nextPageQueue.peek();
            ByteArrayOutputStream updateData = pqi.getUpdateData();
            if (remainingBytes >= updateData.size()) {
                nextPageQueue.pop();
                items.add(updateData);
                remainingBytes -= updateData.size();
            } else {
                if (remainingBytes == WF_DT_MAX_PACKET_PAYLOAD - 1) {
                    throw new AssertionError("PageQueueItem too big " + pqi + " "
                            + Arrays.toString(updateData.toByteArray()));
                }
                break;
            }
        }

        if (items.isEmpty()) {
            L.v("sendNextPacketForPageQueue nothing to send");
            return false;
        }

        final int pageIndex = nextPageQueue.getPageIndex();
        L.v("sendNextPacketForPageQueue sending", items.size(), "items for page", pageIndex);

        Encoder encoder = new Encoder();
        encoder.uint8(DTCP_Packet.DTCP_OpCode.ELEMENTS_UPDATE.getCode());
        encoder.uint8(pageIndex);
        encoder.uint8(items.size());
        for (ByteArrayOutputStream item : items) {
            encoder.bytes(item.toByteArray());
        }

        byte[] data = encoder.toByteArray();
        BTLEQueueResult executeWriteCommand = executeWriteCommand(dtcpCh, data,
                Packet.Type.DTCP_ElementUpdatePacket);
        if (!executeWriteCommand.success()) {
            L.e("sendNextPacketForPageQueue executeWriteCommand FAILED", executeWriteCommand);
        }
        return true;
    }

    /**
     * Packs pending page hidden changes into one PAGE_UPDATE write. Each change is 2 bytes and the
     * budget starts at 17, so at most 8 changes go per write (17 - 16 = 1 left) and the rest wait
     * for the next tick. The write happens after ML is released.
     */
    private boolean checkSendPageUpdates() {

        List<ByteArrayOutputStream> items = new ArrayList<>();
        synchronized (ML) {
            short remainingBytes = WF_DT_MAX_PACKET_PAYLOAD - 1; // set lower to start
            while (!ML.pageChangedQueue.isEmpty()) {
                final PageChangedQueueItem piq = ML.pageChangedQueue.peek();
                ByteArrayOutputStream updateData = piq.getData();
                if (remainingBytes >= updateData.size()) {
                    ML.pageChangedQueue.remove();
                    items.add(updateData);
                    remainingBytes -= updateData.size();
                } else {
                    if (remainingBytes == WF_DT_MAX_PACKET_PAYLOAD - 1) {
                        throw new AssertionError("PageQueueItem too big "
                                + Arrays.toString(updateData.toByteArray()));
                    }
                    break;
                }
            }
        }

        if (items.size() > 0) {
            L.v("SendPageUpdates sending", items.size());
            sendPageUpdates(items);
            return true;
        } else {
            L.w("SendPageUpdates nothing to send");
            return false;
        }

    }

    /**
     * @return The packet type for the data packet written to the buffer
     */
    private Packet.Type encodeDataPacket(ByteBuffer packet) {
        // Builds the next upload write into packet under ML. While data remains it writes the
        // opcode and a sequence byte, then any hash bytes not yet sent (up to 18), then fills the
        // rest of the 20 bytes with data. Once all data is out it writes an end transfer request
        // with the data CRC instead, and the returned type says which of the two was written.
        Packet.Type packetType;

        synchronized (ML) {
            final byte[] data = ML.loadHelper.data;
            final byte[] hash = ML.loadHelper.hash;

            final ByteBuffer bb = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);
            int bytesLeft = data.length - ML.loadHelper.dataOffset;
            if (bytesLeft > 0) {
                L.d("encodeDataPacket. bytesLeft=" + bytesLeft);
                packetType = Packet.Type.DTCPR_DataPacket;

                // Check for first run
                if (ML.loadHelper.dataOffset == 0 && ML.loadHelper.hashOffset == 0) {
                    ML.loadHelper.packetSequence = 0;
                }

                bb.put(DTCP_Packet.DTCP_OpCode.DATA_PACKET.getCode());
                // The sequence counts up by one per data packet and wraps through the byte cast,
                // so the 257th packet carries 0 again.
                bb.put((byte) ML.loadHelper.packetSequence++);

                // Add hash first - max of 18 bytes per packet
                if (ML.loadHelper.hashOffset < hash.length) {
                    L.d("encode hash packet");

                    // Example for a 32-byte hash after a mismatch reset hashOffset to 0: packet 1
                    // carries 18 hash bytes and no data, packet 2 the other 14 hash bytes and 4
                    // data bytes, and each later packet 18 data bytes.
                    int bytesToSend = Math.min(WF_DT_MAX_PACKET_PAYLOAD, hash.length
                            - ML.loadHelper.hashOffset);

                    for (int i = 0; i < bytesToSend; i++) {
                        bb.put(hash[ML.loadHelper.hashOffset + i]);
                    }
                    ML.loadHelper.hashOffset += bytesToSend;
                }

                // Now add as many data bytes
                int remaining = bb.remaining();
                if (remaining > 0) {

                    int bytesToSend = Math.min(remaining, bytesLeft);

                    for (int i = 0; i < bytesToSend; i++) {
                        bb.put(data[ML.loadHelper.dataOffset + i]);
                    }

                    ML.loadHelper.dataOffset += bytesToSend;
                }
            } else {
                L.d("encodeDataPacket no bytes left");
                byte[] packet2 = DTCPR_EndTransferPacket.encodeRequest(ML.loadHelper.dataCrc);

                for (byte b : packet2) {
                    packet.put(b);
                }

                packetType = Packet.Type.DTCPR_EndTransferPacket;
            }

            // bb holds only a data packet; after an end transfer request its position is 0, so
            // nothing more is copied.
            if (bb.hasArray()) {
                final int count = bb.position();
                for (int i = 0; i < count; i++) {
                    packet.put(bb.get(i));
                }
            }
        }

        return packetType;
    }

    private State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Ends a load: clears the LoadHelper, records and reports the result, returns to READY, which
     * stops the state machine poller, and releases the exclusive mode taken when the load started.
     * It runs inside handlers that already hold ML.
     */
    private void goto_READY(LoadConfigResult loadResult, String desc) {

        L.de(loadResult.success(), "goto_READY", loadResult, desc);

        synchronized (ML) {
            ML.loadHelper = null;

        }

        notifyLoadComplete(loadResult);
        setState(State.READY);

        L.i("releaseExclusiveMode");
        getCpObserver().getBtleDevice().releaseExclusiveMode(EXCLUSIVE_MODE_ID);
    }

    /**
     * Dispatches to the handler for the current state. A non-null result comes only from user
     * events: the load or delete outcome in READY and LOAD_ALREADY_IN_PROGRESS in the other
     * states; response and tick events always give null.
     */
    private LoadConfigResult handleEvent(Event event, Object... args) {
        State state = getState();

        if (event != Event.timer_tick)
            L.v("handleEvent", event, "in", state);

        // ===============================================================================
        // Each event handle call should have its own synchronized block else timer event
        // can occur between blocks and messes up the state machine
        // ** ALWAYS Update state inside the synchronized event block
        // ===============================================================================

        switch (state) {
            case READY:
                return handleEvent_READY(event, args);

            case SENDING_HASH:
                return handleEvent_SENDING_HASH(event, args);

            case WAIT_INIT_TRANSFER_RSP:
                return handleEvent_WAIT_INIT_TRANSFER_RSP(event, args);

            case SENDING_DATA:
                return handleEvent_SENDING_DATA(event);

            case WAIT_END_TRANSFER_RSP:
                return handleEvent_WAIT_END_TRANSFER_RSP(event, args);

            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    /**
     * Starting a load rebuilds the page queues, chooses the encoding version, encodes the config
     * and its hash, takes exclusive use of the transfer and display characteristics (plus the
     * connection control point on the Timex product), then offers the first hash chunk. Refused
     * exclusive mode gives BUSY and clears the LoadHelper; an exception while encoding gives
     * CONFIG_ERROR.
     */
    private LoadConfigResult handleEvent_READY(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
                case user_load_config: {
                    // User wants to initiate config load
                    // load config into the RFLKT
                    // Build LoadHelper...

                    ML.displayConfiguration = (DisplayConfiguration) args[0];
                    if (ML.displayConfiguration == null)
                        throw new AssertionError();

                    // The config and page queues are replaced before encoding, so they hold the
                    // new config even when the load then returns BUSY or CONFIG_ERROR.
                    ML.pageQueues.clear();
                    for (DisplayPage page : ML.displayConfiguration.getPages()) {
                        ML.pageQueues.add(new PageQueue(page));
                    }

                    int configVersion = preferredVersion(ML.configVersions, getObserver()
                            .getProductType());

                    try {
                        byte[] configPacket = ML.displayConfiguration
                                .binaryRepresentationForVersion(configVersion);
                        byte[] hash = BTLEDataStream.computeHash(configPacket);

                        ML.loadHelper = new LoadHelper(configPacket, hash);

                        boolean success = false;

                        if (getObserver().getProductType() == ProductType.TIMEX_M054) {
                            success = getCpObserver().getBtleDevice().requestExclusiveMode(
                                    EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
                                    BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                                    BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
                        } else {
                            success = getCpObserver().getBtleDevice().requestExclusiveMode(
                                    EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
                                    BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
                        }

                        if (success) {
                            L.i("requestExclusiveMode OK");
                            // The first hash chunk is written before the state changes; its
                            // response is handled in SENDING_HASH, and setState starts the 10 s
                            // timeout here.
                            sendNextHashPacket();
                            setState(State.SENDING_HASH);
                            return LoadConfigResult.SUCCESS;
                        } else {
                            L.e("requestExclusiveMode FAILED");
                            ML.loadHelper = null;
                            return LoadConfigResult.BUSY;
                        }

                    } catch (Exception e) {
                        L.e(e.getMessage());
                        e.printStackTrace();
                        return LoadConfigResult.CONFIG_ERROR;
                    }
                }
                // Delete works only from READY: the config, queues and LoadHelper are dropped
                // locally, then the CONFIG_DELETE opcode is written, and the result reflects only
                // that write.
                case user_delete_config:
                    ML.displayConfiguration = null;
                    ML.pageQueues.clear();

                    ML.loadHelper = null;

                    BTLEQueueResult deleteConfigResult = executeWriteCommand(dtcpCh,
                            DTCP_Packet.DTCP_OpCode.CONFIG_DELETE.getCode(),
                            Packet.Type.DTCP_DeleteConfigPacket);
                    return deleteConfigResult.success() ? LoadConfigResult.SUCCESS
                            : LoadConfigResult.CONNECTION_ERROR;
                case config_hash_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case timer_tick:
                    L.e("Unexpected event", event, "in state", getState());
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * A successful hash response asks for the next chunk until all hash bytes are out; once the
     * device has accepted the whole hash it already holds this config, so the load ends with
     * SUCCESS without sending data. A failed response switches to a full upload: both offsets
     * reset so the hash goes out again inside data packets, and an init transfer request built
     * from the data is sent.
     */
    private LoadConfigResult handleEvent_SENDING_HASH(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
                case config_hash_rsp_rcvd:
                    DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) args[0];
                    if (configHashPacket.successful()) {
                        L.d("DTCPR_ConfigHashPacket OK");
                        if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
                            goto_READY(LoadConfigResult.SUCCESS, "Hash check match");

                            // After a match the page index is requested again and sleep on
                            // disconnect is turned off.
                            sendGetPageIndex();
                            sendSetSleepOnDisconnect(false);

                            return null;
                        } else {
                            sendNextHashPacket();
                            return null;
                        }
                    } else {
                        L.d("DTCPR_ConfigHashPacket NOK");
                        // resend all elements
                        ML.loadHelper.dataOffset = 0;
                        ML.loadHelper.hashOffset = 0;
                        byte[] packet = DTCPR_InitDataTransferPacket
                                .encodeRequest(ML.loadHelper.data);
                        executeWriteCommand(dtcpCh, packet, Packet.Type.DTCPR_InitDataTransferPacket);
                        setState(State.WAIT_INIT_TRANSFER_RSP);
                        return null;
                    }

                case user_delete_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                    L.e("Unexpected event", event, "in state", getState());
                    return null;
                case timer_tick:
                    // Ticks come every 1000 ms, so the "Still" log appears when the count is a
                    // multiple of 5000, and the load gives up with TIMEOUT at 10000.
                    long pollCountMs = mStateMachinePoller.getPollCountMs();
                    if (pollCountMs % 5000 == 0) {
                        L.i("Still ", getState());
                    }
                    if (pollCountMs >= HASH_PACKET_TIMOUT_MS) {
                        goto_READY(LoadConfigResult.TIMEOUT, "hash packet response timout");
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * On API levels above JELLY_BEAN_MR2 a failed init response ends the load with DEVICE_ERROR;
     * on lower levels the result is not checked and data is sent regardless. The first write must
     * be a data packet: an end packet here, which happens only when the config has no bytes,
     * throws.
     */
    private LoadConfigResult handleEvent_WAIT_INIT_TRANSFER_RSP(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
                case init_transfer_rsp_rcvd: {
                    DTCPR_InitDataTransferPacket idtPacket = (DTCPR_InitDataTransferPacket) args[0];
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2
                            && !idtPacket.successful()) {
                        goto_READY(LoadConfigResult.DEVICE_ERROR,
                                "DTCPR_InitDataTransferPacket FAILED");
                        return null;
                    } else {
                        Boolean sendData = sendNextDataPacket();
                        if (sendData != null) {
                            if (sendData) {
                                setState(State.SENDING_DATA);
                                return null;
                            } else {
                                throw new AssertionError("Only data packet should have been sent");
                            }
                        } else {
                            goto_READY(LoadConfigResult.CONNECTION_ERROR,
                                    "sendNextDataPacket FAILED");
                            return null;
                        }
                    }
                }
                case user_delete_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case config_hash_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    L.e("Unexpected event", event, "in state", getState());
                    return null;
                case timer_tick:
                    long pollCountMs = mStateMachinePoller.getPollCountMs();
                    if (pollCountMs % 5000 == 0) {
                        L.i("Still ", getState());
                    }
                    if (pollCountMs >= INIT_TRANSFER_TIMOUT_MS) {
                        goto_READY(LoadConfigResult.TIMEOUT, "init transfer response timout");
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Each data response triggers the next write and restarts the timeout. Once the end transfer
     * request is written the machine waits for its response, and a failed write ends the load with
     * CONNECTION_ERROR.
     */
    private LoadConfigResult handleEvent_SENDING_DATA(Event event) {
        synchronized (ML) {
            switch (event) {
                case data_packet_rsp_rcvd:
                    Boolean sendData = sendNextDataPacket();
                    if (sendData != null) {
                        if (sendData) {
                            mStateMachinePoller.restart();
                        } else {
                            setState(State.WAIT_END_TRANSFER_RSP);
                        }
                    } else {
                        goto_READY(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }
                    return null;
                case user_delete_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case config_hash_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                    L.e("Unexpected event", event, "in state", getState());
                    return null;
                case timer_tick:
                    long pollCountMs = mStateMachinePoller.getPollCountMs();
                    if (pollCountMs % 5000 == 0) {
                        L.i("Still ", getState());
                    }
                    if (pollCountMs >= DATA_PACKET_TIMOUT_MS) {
                        goto_READY(LoadConfigResult.TIMEOUT, "data packet response timout");
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * A failed end response ends the load with DEVICE_ERROR; success ends it with SUCCESS, then
     * requests the page index and turns off sleep on disconnect, as on a hash match.
     */
    private LoadConfigResult handleEvent_WAIT_END_TRANSFER_RSP(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
                case end_transfer_rsp_rcvd:
                    if (!((DTCPR_EndTransferPacket) args[0]).successful()) {
                        goto_READY(LoadConfigResult.DEVICE_ERROR, "DTCPR_EndTransferPacket FAILED");
                        return null;
                    }
                    goto_READY(LoadConfigResult.SUCCESS, "Transfer complete");
                    sendGetPageIndex();
                    sendSetSleepOnDisconnect(false);

                    return null;
                case user_delete_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                case config_hash_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                    L.e("Unexpected event", event, "in state", getState());
                    return null;
                case timer_tick:
                    long pollCountMs = mStateMachinePoller.getPollCountMs();
                    if (pollCountMs % 5000 == 0) {
                        L.i("Still ", getState());
                    }
                    if (pollCountMs >= END_TRANSFER_TIMOUT_MS) {
                        goto_READY(LoadConfigResult.TIMEOUT, "end transfer response timout");
                    }
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Does nothing once buttons exist, so the first known product type wins. Magellan products get
     * five active-low buttons including SCREEN and sounds; RFLKT products four active-low buttons
     * and no sounds; the Timex product four active-high buttons and sounds. A null or other type
     * leaves the map empty for a later retry.
     */
    private void initButtons(ProductType displayDeviceType) {

        synchronized (ML) {
            if (ML.buttons.size() == 0) {
                if (displayDeviceType == null) {
                    L.e("initButtons unexpected display device", displayDeviceType);
                    return;
                }
                switch (displayDeviceType) {
                    case MAGELLAN_BOISE:
                    case MAGELLAN_ECHO:
                        L.i("initButtons", displayDeviceType);
                        ML.buttons.put(DisplayButtonPosition.NORTH_EAST,
                                new Button(DisplayButtonPosition.NORTH_EAST, false));
                        ML.buttons.put(DisplayButtonPosition.NORTH_WEST,
                                new Button(DisplayButtonPosition.NORTH_WEST, false));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_EAST,
                                new Button(DisplayButtonPosition.SOUTH_EAST, false));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_WEST,
                                new Button(DisplayButtonPosition.SOUTH_WEST, false));
                        ML.buttons.put(DisplayButtonPosition.SCREEN,
                                new Button(DisplayButtonPosition.SCREEN, false));
                        ML.supportsSounds = true;
                        break;
                    case WAHOO_RFLKT:
                    case WAHOO_RFLKT_PLUS:
                        L.i("initButtons", displayDeviceType);
                        ML.buttons.put(DisplayButtonPosition.NORTH_EAST,
                                new Button(DisplayButtonPosition.NORTH_EAST, false));
                        ML.buttons.put(DisplayButtonPosition.NORTH_WEST,
                                new Button(DisplayButtonPosition.NORTH_WEST, false));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_EAST,
                                new Button(DisplayButtonPosition.SOUTH_EAST, false));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_WEST,
                                new Button(DisplayButtonPosition.SOUTH_WEST, false));
                        ML.supportsSounds = false;
                        break;
                    case TIMEX_M054:
                        L.i("initButtons", displayDeviceType);
                        ML.buttons.put(DisplayButtonPosition.NORTH_EAST,
                                new Button(DisplayButtonPosition.NORTH_EAST, true));
                        ML.buttons.put(DisplayButtonPosition.NORTH_WEST,
                                new Button(DisplayButtonPosition.NORTH_WEST, true));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_EAST,
                                new Button(DisplayButtonPosition.SOUTH_EAST, true));
                        ML.buttons.put(DisplayButtonPosition.SOUTH_WEST,
                                new Button(DisplayButtonPosition.SOUTH_WEST, true));
                        ML.supportsSounds = true;
                        break;
                    default:
                        L.e("initButtons unexpected display device", displayDeviceType);
                        break;
                }
            }
        }
    }

    /**
     * The notify methods share one pattern: log, return early when there are no listeners,
     * otherwise post a single runnable to mCallbackHandler that calls every listener.
     */
    private void notifyAutoPageScrollRecieved() {
        L.v("notifyAutoPageScrollRecieved");

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAutoPageScrollRecieved();
                }
            }
        });
    }

    private void notifyBacklightPercentReceived(final int percent) {
        L.v("notifyBacklightPercentReceived", percent);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onBacklightPercentReceived(percent);
                }
            }
        });
    }

    private void notifyButtonPressed(final DisplayButtonPosition buttonPostion,
                                     final ButtonPressType buttonPressType) {
        L.v("notifyButtonPressed", buttonPostion, buttonPressType);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onButtonPressed(buttonPostion, buttonPressType);
                }
            }
        });
    }

    private void notifyColorInvertedReceived(final boolean inverrted) {
        L.v("notifyColorInvertedReceived", inverrted);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onColorInvertedReceived(inverrted);
                }
            }
        });
    }

    private void notifyNotificationDisplayReceived(final boolean enabled) {
        L.v("notifyNotificationDisplayReceived", enabled);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onNotificationDisplayReceived(enabled);
                }
            }
        });
    }

    /**
     * The array is copied for each listener so no listener can change what another one, or
     * ML.configVersions, sees.
     */
    private void notifyConfigVersionsReceived(final int[] versions) {
        L.v("notifyConfigVersionsReceived", Arrays.toString(versions));

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
                }
            }
        });
    }

    private void notifyDisplayOptionsReceived(final DisplayDateFormat dateFormat,
                                              final DisplayTimeFormat timeFormat, final DisplayDayOfWeek startDayOfWeek,
                                              final DisplayWatchFaceStyle watchfaceStyle) {
        L.v("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek,
                            watchfaceStyle);
                }
            }
        });
    }

    /**
     * The result is stored for getLastLoadConfigResult before the listener check, so it is kept
     * even with no listeners, while the analytics event is sent only when listeners exist. A
     * successful result calls onLoadComplete, any other onLoadFailed.
     */
    private void notifyLoadComplete(final LoadConfigResult result) {
        L.i("notifyLoadComplete", result);

        synchronized (ML) {
            ML.lastLoadConfigResult = result;
        }

        if (mListeners.isEmpty())
            return;

        GoogleAnalytics.rflktLoadResult(mContext, getObserver().getProductType(), result);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.success()) {
                    for (Listener listener : mListeners) {
                        listener.onLoadComplete();
                    }
                } else {
                    for (Listener listener : mListeners) {
                        listener.onLoadFailed(result);
                    }
                }
            }
        });
    }

    private void notifyLoadProgressChanged(final int progressPercent) {
        L.i("notifyLoadProgressChanged", progressPercent);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onLoadProgressChanged(progressPercent);
                }
            }
        });
    }

    private void notifyPageIndexReceived(final int pageIndex) {
        L.v("notifyPageIndexReceived", pageIndex);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPageIndexReceived(pageIndex);
                }
            }
        });

    }

    /**
     * Writes the PAGE_UPDATE opcode, the count as one byte, then each two-byte change back to
     * back. Example: two changes give 2 + 4 = 6 bytes. An IOException from writing a byte array
     * ends the call with false.
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> pageUpdates) {
        L.v("sendPageUpdates ", pageUpdates.size());

        ByteArrayOutputStream packet = new ByteArrayOutputStream();

        // op code, update count, then the page updates
        packet.write(DTCP_Packet.DTCP_OpCode.PAGE_UPDATE.getCode());
        packet.write((byte) pageUpdates.size());

        for (ByteArrayOutputStream element : pageUpdates) {
            try {
                packet.write(element.toByteArray());
            } catch (IOException e) {
                L.e("sendPageUpdates", e.getMessage());
                return false;
            }
        }

        byte[] packetByte = packet.toByteArray();
        BTLEQueueResult executeWriteCommand = executeWriteCommand(dtcpCh, packetByte,
                Packet.Type.DTCP_PacketResponsePacket);
        return executeWriteCommand.success();
    }

    /**
     * @return true - sent data packet of the data portion of config
     * <li>null - connection error
     * <li>false - sent end of data packet
     */
    private Boolean sendNextDataPacket() {
        L.d("sendNextDataPacket");

        // Encodes into a 20-byte buffer and writes its whole backing array. After a data packet is
        // written, the bytes encoded (bb.position) are added to totalBytesSent and progress goes
        // to listeners, with an extra cap keeping it at most 100.
        Packet.Type packetType;

        final ByteBuffer bb = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);
        packetType = encodeDataPacket(bb);

        L.d("sendNextDataPacket sending", packetType);
        switch (packetType) {
            case DTCPR_EndTransferPacket:
                BTLEQueueResult executeWriteCommand = executeWriteCommand(dtcpCh, bb.array(),
                        packetType);
                if (executeWriteCommand.success()) {
                    return false;
                } else {
                    L.e("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                    return null;
                }
            case DTCPR_DataPacket:
                BTLEQueueResult executeWriteCommand2 = executeWriteCommand(dtcpCh, bb.array(),
                        packetType);
                if (executeWriteCommand2.success()) {
                    int progressPercent = 0;
                    synchronized (ML) {
                        ML.loadHelper.totalBytesSent += bb.position();
                        progressPercent = ML.loadHelper.getLoadProgressPercent();
                        if (progressPercent > 100)
                            progressPercent = 100;

                    }
                    notifyLoadProgressChanged(progressPercent);

                    return true;
                } else {
                    L.e("sendNextDataPacket failed to send DTCPR_DataPacket");
                    return null;
                }
            default:
                throw new AssertionError();
        }
    }

    /**
     * Writes one 18-byte CONFIG_HASH packet: the opcode, a flag of 0 for the first chunk and 1 for
     * later ones, then the next 16 hash bytes, and advances hashOffset by 16. Throws if no config
     * is set or the hash is already fully sent.
     */
    private boolean sendNextHashPacket() {
        L.d("sendNextHashPacket");
        synchronized (ML) {
            if (ML.displayConfiguration == null) {
                throw new AssertionError("sendNextHashPacket displayConfiguration null");
            }
            if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
                throw new AssertionError("sendNextHashPacket hash finished");
            }

            final ByteBuffer bb = ByteBuffer.allocate(WF_DT_MAX_PACKET_PAYLOAD);
            bb.put(DTCP_Packet.DTCP_OpCode.CONFIG_HASH.getCode());
            bb.put(ML.loadHelper.hashOffset == 0 ? (byte) 0 : (byte) 1);

            // Add 16 bytes from hash
            for (int i = 0; i < 16; i++) {
                bb.put(ML.loadHelper.hash[ML.loadHelper.hashOffset + i]);
            }

            ML.loadHelper.hashOffset += 16;

            BTLEQueueResult executeWriteCommand = executeWriteCommand(dtcpCh, bb.array(),
                    Packet.Type.DTCPR_ConfigHashPacket);
            return executeWriteCommand.success();
        }
    }

    /**
     * Only a real change has effects: READY stops the timeout poller, and any other state restarts
     * it, so each wait's timeout counts from entry. The log prefix follows the state.
     */
    private void setState(State state) {
        State prevState;
        boolean changed = false;
        synchronized (ML) {
            prevState = ML.state;
            if (ML.state != state) {
                ML.state = state;
                changed = true;
            }
        }

        if (changed) {
            L.i("setState", prevState, ">>", state);
            L.setPrefix(state.toString());
            if (state == State.READY)
                mStateMachinePoller.stop();
            else
                mStateMachinePoller.restart();
        }
    }

    /**
     * Takes the highest version the device reported if it is 1, 2 or 3; otherwise falls back to 3
     * for Magellan products and 1 for all others. Example: {1, 3} gives 3; {4} is out of range and
     * falls back; null and an empty array, which leaves Integer.MIN_VALUE, also fall back.
     */
    private static int preferredVersion(int[] configVersions, ProductType deviceType) {
        int version = -1;
        if (configVersions != null) {
            // First get the highest version supported
            version = Integer.MIN_VALUE;
            for (int cv : configVersions) {
                if (cv > version)
                    version = cv;
            }
        }

        if (version >= 1 && version <= 3)
            return version;
        else {
            L.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version",
                    version);

            if (deviceType == ProductType.MAGELLAN_BOISE || deviceType == ProductType.MAGELLAN_ECHO) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    /**
     * Logs the bytes as hex, eight bytes per line
     */
    @SuppressWarnings("unused")
    private static void sendToLogCat(String tag, byte[] packet) {

        // Example: 10 bytes log as a line of 8 and a final line of 2; an empty array logs one
        // empty line.
        StringBuilder logBuilder = new StringBuilder();
        long count = 0;
        for (byte b : packet) {
            logBuilder = logBuilder.append(Convert.byteToHexString(b)).append(" ");
            count++;
            if (count == 8) {
                L.i(tag, logBuilder.toString().trim());
                logBuilder = new StringBuilder();
                count = 0;
            }
        }
        L.i(tag, logBuilder.toString().trim());
    }

    /**
     * Clears the pending element updates of every page and stops the update poller
     */
    public void clearUpdateQueue() {
        // The poller is stopped before the lock is taken. Only pending sends are dropped: element
        // values and allItems stay, so later changes queue again.
        L.i("clearUpdateQueue");
        mUpdateElementPoller.stop();

        synchronized (ML) {
            for (PageQueue pageQueues : ML.pageQueues) {
                pageQueues.clearUpdateQueue();
            }
        }
    }

    /**
     * Every 200 ms sends at most one write: element updates first, and page hidden changes only
     * when no page has queued elements. It stops itself once both are empty, and setProperty and
     * setPageHiddenProperty start it again. Field initializers run before the constructor body, so
     * it exists before any method uses it.
     */
    private final RunPoller mUpdateElementPoller = RunPoller.main(200, "RFLKT_Helper.UpdateElement",
            new Runnable() {
                @Override
                public void run() {

                    if (sendNextPacketForPageQueue() || checkSendPageUpdates()) {
                        // Do nothing, will be called again on next tick
                    } else {
                        L.v("onPoll no more element updates. Stop polling");
                        mUpdateElementPoller.stop();
                    }
                }
            });

    /**
     * Turns each 1000 ms tick into timer_tick while a load is in progress; setState starts and
     * stops it.
     */
    private final RunPoller mStateMachinePoller = RunPoller.main(1000, "RFLKT_Helper.SM",
            new Runnable() {
                @Override
                public void run() {
                    handleEvent(Event.timer_tick);
                }
            });

    /**
     * Sends all queued element updates for the given page immediately, so that the page is up to
     * date when it is shown. Called from sendSetPageIndex.
     */
    private void sendAllPacketsForPageQueue(int index) {
        // An index outside the loaded pages is only logged. The loop writes packets until the page
        // queue is empty, all under ML, so no update poller tick runs between them.
        synchronized (ML) {
            PageQueue pageQueue = index >= 0 && index < ML.pageQueues.size()
                    ? ML.pageQueues.get(index) : null;
            if (pageQueue != null) {
                while (sendNextPacketForPageQueue(pageQueue))
                    L.i("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
            } else {
                L.e("sendAllPacketsForPageQueue no page queue found", index);
            }
        }
    }
}
