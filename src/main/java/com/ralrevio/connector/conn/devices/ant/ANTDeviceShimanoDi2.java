/*
 * Turns Shimano Di2 data pages from ANTCustomPccShimanoDi2 into battery, gear and button events
 * for the rest of the connector. The constructor builds an anonymous Parent that handles each page
 * by its type. Bike status pages record the front and rear speed counts. Battery and speeds pages
 * send a battery packet and a gear packet whose counts come from those recorded values. Switch
 * status pages become button events through the button helper. Gear counts stay -1 until a bike
 * status page marks that side VALID, so earlier gear packets carry -1 as the count.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShimanoDi2;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoBatteryLevelAndNumberOfSpeedsPage;
import com.ralrevio.connector.pages.shimano.ShimanoBikeStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;
import com.ralrevio.connector.pages.shimano.ShimanoSwitchStatusPage;

import java.util.EnumMap;
import java.util.Map;

/**
 * ANT device for Shimano Di2 shifting systems.
 */
public class ANTDeviceShimanoDi2 extends ANTDeviceCustom {

	private final Logger L;
	
	private final ANTCustomPccShimanoDi2 mANTCustomPccShimanoDi2;

	/**
	 * A value of -1 means unknown. Only a bike status page that reports VALID shifting for that
	 * side overwrites it, and getNumberOfGears reads it when gear statuses are built.
	 */
	private int numberOfGearsFront = -1;
	private int numberOfGearsRear = -1;
	
	/**
	 * The profile is given this object when it is constructed, and it is how decoded pages reach
	 * this device.
	 */
	private final ANTCustomPccShimanoDi2.Parent mANTCustomPccShimanoDi2Parent; 

	/**
	 * Both helpers report through the device's helper observer, and init registers them.
	 */
	private final ButtonInputHelper mButtonInputHelper = new ButtonInputHelper(getHelperObserver());
	private final GearSelectionHelper mGearSelectionHelper = new GearSelectionHelper(getHelperObserver());

	protected ANTDeviceShimanoDi2(Context context, ANTSensorConnectionParams connParams, BaseDevice.Observer observer) {
		super(context, connParams, observer);
		mANTCustomPccShimanoDi2Parent = new ANTCustomPccShimanoDi2.Parent() {
			
			// Holds the last sequence number seen for each remote switch. A missing entry means
			// that no switch status page has mentioned that switch yet.
			private final Map<ShimanoRemoteSwitch, Integer> sequences = new EnumMap<ShimanoRemoteSwitch, Integer>(ShimanoRemoteSwitch.class);
			
			@Override
			public void onNewDataPage(ShimanoDataPage shimanoDataPage) {
				L.v("onNewDataPage", shimanoDataPage);

				// Only battery and speeds, bike status and switch status pages are acted on. Every
				// other page type is logged as an error and dropped.
				switch (shimanoDataPage.getPageType()) {
				case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
					onShimanoBatteryLevelAndNumberOfSpeedsPage((ShimanoBatteryLevelAndNumberOfSpeedsPage) shimanoDataPage);
					break;
				case BIKE_STATUS:
					onShimanoBikeStatusPage((ShimanoBikeStatusPage) shimanoDataPage);
					break;
				case SWITCH_STATUS:
					onShimanoSwitchStatusPage((ShimanoSwitchStatusPage) shimanoDataPage);
					break;
				case ANT_SLAVE_STATUS:
				case SUSPENSION_STATUS:
				case GEAR_SHIFTING_ADJUSTMENT:
				case UNKNOWN:
					// Only receive Main Data Pages
					L.e("onNewDataPage unexpected page", shimanoDataPage);
					break;
				}
			}
			
			private void onShimanoBatteryLevelAndNumberOfSpeedsPage(ShimanoBatteryLevelAndNumberOfSpeedsPage page) {
				L.v("onShimanoBatteryLevelAndNumberOfSpeedsPage", page);
				
				int batteryLevelPercent = page.getBatteryLevelPercent();
				// A reading outside 0..100 sends no battery packet and only logs a warning, for
				// example 101. The gear part of the page is still processed afterwards.
				if (batteryLevelPercent >= 0 && batteryLevelPercent <= 100) {
					processPacket(new BatteryPercentPacket(batteryLevelPercent));
				} else {
					L.w("onShimanoBatteryLevelAndNumberOfSpeedsPage invalid batteryLevelPercent", batteryLevelPercent);
				}
				
				// Either side is null when the page gives a negative gear index. A packet is sent
				// when at least one side is known, so GearSelectionPacket can receive null for the
				// other side.
				GearSelection.GearStatus frontGearStatus = createGearStatus(page, GearSelection.GearType.FRONT);
				GearSelection.GearStatus rearGearStatus = createGearStatus(page, GearSelection.GearType.REAR);

				if (frontGearStatus == null && rearGearStatus == null) {
					L.w("onShimanoBatteryLevelAndNumberOfSpeedsPage no front nor rear GearStatus");
				} else {
					processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
				}
			}
			
			private void onShimanoBikeStatusPage(ShimanoBikeStatusPage page) {
				L.v("onShimanoBikeStatusPage", page);
				
				// A status other than VALID leaves the previous count in place, which starts at
				// -1.
				if (page.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID) {
					numberOfGearsFront = page.getMaxFrontSpeeds();
				}
				if (page.getRearShiftingStatus() == ShiftingFeatureStatus.VALID) {
					numberOfGearsRear = page.getMaxRearSpeeds();
				}
			}
			
			private void onShimanoSwitchStatusPage(ShimanoSwitchStatusPage page) {
				L.v("onShimanoSwitchStatusPage", page);
								
				// Every switch is read on every page, so the sequence map is updated for all
				// switches each time.
				for (ShimanoRemoteSwitch shimanoRemoteSwitch : ShimanoRemoteSwitch.VALUES) {
					ShimanoSwitchStatusPage.SwitchStatus switchStatus = page.getSwitchStatus(shimanoRemoteSwitch);
					
					int sequenceNumber = switchStatus.getSequenceNumber();
					// The new number is stored before any of the checks below, so commands that
					// are skipped still advance the stored sequence.
					Integer prevSequenceNumber = sequences.put(shimanoRemoteSwitch, sequenceNumber);
					
					ShimanoSwitchStatusPage.SwitchCommand switchCommand = switchStatus.getCommand();
					
					// A RELEASE for a switch that has never been seen has no matching press, so it
					// is dropped. Its sequence number is still recorded.
					if (prevSequenceNumber == null && switchCommand == ShimanoSwitchStatusPage.SwitchCommand.RELEASE) {
						// Ignore first RELEASE
						continue;
					}
					
					ButtonInput.ButtonAction buttonAction = switchCommand.asButtonInputAction();
					// Commands that have no button action are skipped.
					if (buttonAction == null) {
						continue;
					}
					
					// An event fires on the first report for a switch or when the sequence number
					// grows. A repeat of the same number, or a lower one, fires nothing. For
					// example, with a previous value of 5, a new 5 is ignored and a new 6 sends
					// one event.
					if (prevSequenceNumber == null || sequenceNumber > prevSequenceNumber) {
						ButtonInput.ButtonPosition buttonPosition = shimanoRemoteSwitch.asButtonInputPosition();
						
						mButtonInputHelper.processButtonEvent(buttonPosition, buttonAction);
					}
				}
			}
		};
		// The Parent must exist before this line, because the profile receives it here together
		// with the shared device state receiver.
		mANTCustomPccShimanoDi2 = new ANTCustomPccShimanoDi2(context, connParams, mDeviceStateChangeReceiver, mANTCustomPccShimanoDi2Parent);
		L = new Logger("ANTDeviceShimanoDi2:" + connParams.getDeviceNumber());
	}

	@Override
	protected Logger L() {
		return L;
	}

	@Override
	public void init() {
		super.init();
		// The button helper registers its capabilities right after it is registered. The gear
		// helper is only registered.
		registerHelper(mButtonInputHelper);
		mButtonInputHelper.registerCapabilities();
		registerHelper(mGearSelectionHelper);
	}
	
	@Override
	protected void requestAccess(Context context) {
		L.i("requestAccess");
		
		// The plugin's own requestAccess is not used. The custom profile is started directly and a
		// result is made up for it below.
		mANTCustomPccShimanoDi2.start();
		
		// Posting to the main handler delivers the SUCCESS result after requestAccess has
		// returned. It carries whatever device state the profile reports when the runnable runs.
		Handler.main("").post(new Runnable() {
			@Override
			public void run() {
				DeviceState deviceState = mANTCustomPccShimanoDi2.getCurrentDeviceState();
				onRequestAccessResult(mANTCustomPccShimanoDi2, RequestAccessResult.SUCCESS, deviceState);
			}
		});
	}

	
	/**
	 * Create a {@link GearSelection.GearStatus}
	 * @param gearType the type of the gear, front or rear.
	 * @return GearStatus or null if cannot determine current gear.
	 */
	private GearSelection.GearStatus createGearStatus(ShimanoBatteryLevelAndNumberOfSpeedsPage page, GearSelection.GearType gearType) {
		// A negative index means the current gear is unknown, so null is returned. The local count
		// holds the value for the requested side, front or rear. For example, index 3 on REAR
		// after a bike status page reported 11 rear speeds gives GearStatus(REAR, 3, 11).
		int currentGear = page.getGearIndex(gearType);
		if (currentGear >= 0) { 
			int numberOfGearsRear = getNumberOfGears(gearType);
			GearSelection.GearStatus gearStatus = new GearSelection.GearStatus(gearType, currentGear, numberOfGearsRear);
			return gearStatus;
		} else {
			L.e("createGearStatus invalid current gear");
			return null;
		}
	}
	
	/**
	 * Maps a side to its stored count. Any other type asserts and returns -1.
	 */
	private int getNumberOfGears(GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			return numberOfGearsFront;
		case REAR:
			return numberOfGearsRear;
		default:
			Logger.assert_(gearType.name());
			return -1;
		}
	}
}
