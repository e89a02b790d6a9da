package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

/**
 * Represents the data and controls for working with an RFLKT display head unit and a list of configurations.
 */
public interface Rflkt extends Capability {
    /**
     * The press kinds a button event can report, passed to Listener.onButtonPressed along with the
     * button position.
     */
    enum ButtonPressType {
        DOUBLE, LONG, SINGLE
    };

    /**
     * Result of starting or finishing a configuration load. Only SUCCESS means the load took;
     * every other value is a failure reason, and a failed load is reported through
     * Listener.onLoadFailed with one of them.
     */
    enum LoadConfigResult {
        BUSY, CONFIG_ERROR, CONNECTION_ERROR, DEVICE_ERROR, LOAD_ALREADY_IN_PROGRESS, SUCCESS, TIMEOUT;

        /**
         * Shorthand for checking for SUCCESS, so callers need not list the failure values one by
         * one.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Send a request to retrieve the current notification display setting for Android notifications.
     * @return false if the message to send failed.
     * @see Listener#onNotificationDisplayReceived(boolean)
     */
    boolean sendGetNotificationDisplay();

    /**
     * Send a request to turn on or off the notification display for android notifications.
     * @return false if the message to send failed.
     */
    boolean sendSetNotificationDisplay(boolean displayOn);

    /**
     * Send a request to get the date, time, and calendar display settings from the RFLKT.
     * @return false if the message to send failed.
     * @see Listener#onDisplayOptionsReceived(DisplayDateFormat, DisplayTimeFormat, DisplayDayOfWeek, DisplayWatchFaceStyle)
     */
    boolean sendGetDisplayOptions();

    /**
     * Send a request to set the date, time, and calendar display settings for the RFLKT.
     * @return false if the message to send failed.
     */
    boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                                  DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
                                  DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle);

    /**
     * Send a request to get the index of the current page displayed on the RFLKT.
     * @return false if the message to send failed.
     * @see Listener#onPageIndexReceived(int)
     */
    boolean sendGetPageIndex();

    /**
     * Send a request to set the current index of the page displayed on the RFLKT.
     * @param pageIndex
     * @return false if the message to send failed.
     */
    boolean sendSetPageIndex(int pageIndex);

    /**
     * Send a request to set the current index of the page displayed on the RFLKT, with a second int argument.
     * @param pageIndex
     * @param value
     * @return false if the message to send failed.
     */
    boolean sendSetPageIndex(int pageIndex, int value);

    /**
     * Send a request to show the previous page on the RFLKT.
     * @return false if the message to send failed.
     */
    boolean sendShowPreviousPage();

    /**
     * Send a request to show the next page on the RFLKT.
     * @return false if the message to send failed.
     */
    boolean sendShowNextPage();

    /**
     * Send a request to get the date from the RFLKT.
     * @return false if the message to send failed.
     * @see Listener#onDateReceived(Calendar)
     */
    boolean sendGetDate();

    /**
     * Send a request to set the date for the RFLKT, which represents the local time as Calendar.
     * @return false if the message to send failed.
     */
    @Deprecated
    boolean sendSetDate(Calendar currentTime);

    /**
     * Gets the cached date of the RFLKT.
     * @return the date of the RFLKT.
     */
    @Deprecated
    Calendar getDate();

    /**
     * Send a request to get the backlight set on the RFLKT. This is a number 1 - 100 which represents the percentage of the backlight that is on when orientation detection turns it on.
     * @return false if the message to send failed.
     * @see Listener#onBacklightPercentReceived(int)
     */
    boolean sendGetBacklightPercent();

    /**
     * Send a request to set the backlight for the RFLKT.
     * @param percent A number 1 - 100 which represents the percentage of the backlight that is on when orientation detection turns it on.
     * @return false if the message to send failed.
     */
    boolean sendSetBacklightPercent(int percent);

    /**
     * Send a request to get the color setting of the RFLKT.
     * @return false if the message to send failed.
     * @see Listener#onColorInvertedReceived(boolean)
     */
    boolean sendGetColorInverted();

    /**
     * Send a request to sets the color setting of the RFLKT.
     * @return false if the message to send failed.
     */
    boolean sendSetColorInverted(boolean colorInverted);

    /**
     * Send a request to sets the auto page scroll delay setting of the RFLKT
     * @param delay
     * @return false if the message to send failed.
     */
    boolean sendSetAutoPageScrollDelay(int delay);

    /**
     * Gets the cached auto page scroll delay of the RFLKT.
     * @return the auto page scroll delay.
     */
    int getAutoPageScrollDelay();

    /**
     * Send a request to play the corresponding sound on the RFLKT.
     * @return false if the message to send failed.
     */
    boolean sendPlaySound(String soundName);

    /**
     * Sets the value of a display item.
     * @param key
     * @param value
     * @return whether the value was set.
     */
    boolean setValue(String key, String value);

    /**
     * Sets the visibility of a display item.
     * @param key
     * @param visible
     * @return whether the visibility was set.
     */
    boolean setVisisble(String key, boolean visible);

    /**
     * Sets the hidden property of a page.
     * @param pageIndex
     * @param hidden
     * @return whether the property was set.
     */
    boolean setPageHiddenProperty(int pageIndex, boolean hidden);

    /**
     * The last set display configuration.
     * @return the last set display configuration, or null if no configuration has been set.
     */
    DisplayConfiguration getDisplayConfiguration();

    /**
     * Gets the currently displayed page index of the RFLKT.
     * @return a number >= 0 that represents the page index of the RFLKT, or -1 if there is no configuration set.
     */
    int getPageIndex();

    /**
     * Gets the currently displayed page of the RFLKT.
     * @return the currently displayed page, or a page with an empty list of DisplayItems when there is no configuration set.
     */
    DisplayPage getPage();

    /**
     * Returns true if a button on the RFLKT is pressed.
     * @return true if a button on the RFLKT is pressed.
     */
    boolean isButtonPressed(DisplayButtonPosition position);

    /**
     * Returns true if a configuration load is in progress, false if not.
     * @return true if a configuration load is in progress, false if not.
     */
    boolean isLoading();

    /**
     * The percentage of the most recent load that has completed, if a load is in progress.
     * @return a number between 1-100 that represents the percent of the load that has completed, or -1 if a load is not in progress.
     */
    int getLoadProgressPercent();

    /**
     * Loads a configuration of a list of Pages to the RFLKT. The result will be provided by {@link Listener#onLoadComplete()} or {@link Listener#onLoadFailed(LoadConfigResult)}.
     * @param displayConfiguration
     * @return whether or not the load has started successfully.
     * @see Listener
     */
    LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

    /**
     * Get the result of the last RFLKT configuration load.
     * @return the result of the last load, or null if no load has been attempted.
     * @see #loadConfig(DisplayConfiguration)
     */
    LoadConfigResult getLastLoadConfigResult();

    /**
     * Get the version of the firmware, bootloader, and fpga.
     * @return a list of versions of [firmware, bootloader, fpga], or null if the versions have not been received
     * from the RFLKT.
     * @see Listener#onConfigVersionsReceived(int[])
     */
    int[] getConfigVersions();

    /**
     * @return the date format setting of the RFLKT.
     */
    DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();

    /**
     * @return the time format setting of the RFLKT.
     */
    DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();

    /**
     * @return the day of week setting of the RFLKT.
     */
    DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();

    /**
     * @return the watchface style of the RFLKT.
     */
    DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();

    /**
     * Gets the cached backlight percent of the RFLKT.
     * @return backlight percent of the RFLKT.
     */
    int getBacklightPercent();

    /**
     * Gets the cached color inversion setting of the RFLKT.
     * @return boolean that represents the color setting of the RFLKT.
     */
    boolean isColorInverted();

    /**
     * Add a listener for RFLKT events.
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Remove the Listener from receiving RFLKT events.
     * @param listener
     */
    void removeListener(Listener listener);

    /**
     * A Listener to receive events related to the Rflkt Capability.
     */
    public interface Listener {
        /**
         * Called when the notification display setting is received from the RFLKT.
         * @param notificationDisplayOn true if notifications will display on the RFLKT.
         * @see #sendGetNotificationDisplay()
         */
        void onNotificationDisplayReceived(boolean notificationDisplayOn);

        /**
         * Called when the date, time, and calendar display settings are received from the RFLKT.
         * @param dateFormat
         * @param timeFormat
         * @param startDayOfWeek
         * @param watchfaceStyle
         * @see #sendGetDisplayOptions()
         */
        void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                                      DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
                                      DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle);

        /**
         * Called when the RFLKT reports the index of the current page that is being displayed on the RFLKT.
         * @param pageIndex >= 0
         * @see #sendGetPageIndex()
         */
        void onPageIndexReceived(int pageIndex);

        /**
         * Called when the RFLKT reports the current time.
         *
         * @param time
         * @see #sendGetDate()
         */
        @Deprecated
        void onDateReceived(Calendar time);

        /**
         * Called when the RFLKT reports the backlight percent.
         * @param percent
         * @see #sendGetBacklightPercent()
         */
        void onBacklightPercentReceived(int percent);

        /**
         * Called when the RFLKT reports the color setting.
         * @param isColorInverted
         * @see #sendGetColorInverted()
         */
        void onColorInvertedReceived(boolean isColorInverted);

        /**
         * Called when the auto page scroll information is received by the RFLKT.
         */
        void onAutoPageScrollRecieved();

        /**
         * Called when the RFLKT has reported a button press event.
         * @param position
         * @param type
         */
        void onButtonPressed(DisplayButtonPosition position, ButtonPressType type);

        /**
         * Called when a load to the RFLKT has completed.
         * @see #loadConfig(DisplayConfiguration)
         * @see #getLoadProgressPercent()
         * @see Listener#onLoadFailed(LoadConfigResult)
         */
        void onLoadComplete();

        /**
         * Called when a load to the RFLKT has been cancelled or failed.
         * @param result
         * @see #loadConfig(DisplayConfiguration)
         * @see #getLoadProgressPercent()
         * @see Listener#onLoadComplete()
         */
        void onLoadFailed(LoadConfigResult result);

        /**
         * Called as the load progresses to update the percent complete.
         * @param progress
         * @see #loadConfig(DisplayConfiguration)
         * @see #getLoadProgressPercent()
         * @see Listener#onLoadComplete()
         * @see Listener#onLoadFailed(LoadConfigResult)
         */
        void onLoadProgressChanged(int progress);

        /**
         * Called when the complete version number of the RFLKT is received.
         * @param versionArray
         * @see #getConfigVersions()
         */
        void onConfigVersionsReceived(int[] versionArray);
    }
}
