/*
 * Turns raw Bluetooth LE characteristic payloads into typed packet objects and serves as the
 * common base for every decoded packet. The static factories take a byte array, wrap it in a
 * Decoder, and hand it to the subclass or sub-factory chosen by the characteristic type. create
 * dispatches on BTLECharacteristic.Type, but power meter measurements must go through
 * create_CPMM_Packet, because choosing their subclass also needs a wahoo flag. Unsupported input,
 * empty input and decoding failures are logged, and the factory returns null instead of throwing.
 * Each packet then holds a fixed Type tag and a timestamp set once at construction, and neither
 * changes after that.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.general.PeriphPrefConnParamPacket;
import com.ralrevio.connector.packets.general.SensorLocationPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.packets.weight.WeightScaleControlPointPacket;
import com.ralrevio.connector.util.Convert;

/**
 * Abstract base for decoded packets. Subclasses pass their own Type constant to one of the two
 * protected constructors, and callers use getType or isType to tell packets apart after a factory
 * hands them back as a plain Packet.
 */
abstract public class Packet {

    /**
     * One shared logger for both static factories. Every null returned because of bad or
     * unsupported input is reported through it.
     */
    private static final Logger L = new Logger("Packet");
    
    /**
     * A checked exception that carries only a message. If one is thrown while create or
     * create_CPMM_Packet is decoding, the factory's catch of Exception logs it with the payload in
     * hex and returns null, so callers of the factories never see it.
     */
    public static class PacketDecodingError extends Exception {
        public PacketDecodingError(String message) {
            super(message);
        }
    }

    /**
     * Tags set by each subclass and returned by getType. A single characteristic can yield packets
     * with many different tags, because one factory branch in create may return several
     * subclasses. Comparing tags is therefore finer-grained than comparing characteristic types.
     * Constants compare by identity, and ordinal() follows declaration order.
     */
    public enum Type {
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DFU4CP_ReceiptNotificationPacket,
        DFU4CP_RequestDfuInfoPacket,
        DFU4CP_RequestProductInfoPacket,
        DFU4CPR_InitDfuParamsPacket,
        DFU4CPR_InitDfuParamsPacketWait,
        DFU4CPR_RecieveFirmwareImagePacket,
        DFU4CPR_ReportReceivedSizePacket,
        DFU4CPR_StartDfuPacket,
        DFU4CPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        CrankSpeedPacket,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_SetBrakeStrengthFactorPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetModeErgPacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetModeResPacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetModeSimPacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetModeStdPacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        TXMAC_Packet,
        MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket,
        FCP_RebootPacket,
		FCP_DataPacket,
		DFUCP_ExitDfuPacket,
		DFUCP_ActivateAndResetPacket,
		DFU_DataPacket,
		DFU4CP_ExitDfuPacket,
        DFU4CP_ActivateAndResetPacket,
        WF_DFU_DataPacket,
		FCP_GoToDfuModePacket,
        DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,
		DTCPR_DataPacket,
		TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartedPacket,
        TXCPE_ActivityEndedPacket,
        DFU_SizePacket,
        WF_DFU_SizePacket,
        WCCP_PingPacket,
        WCCP_ShutdownPacket,
        DWE_Packet,
        BStartWifiScanPacket,
        BStopWifiScanPacket,
        BWifiNetworkDataPacket,
        BWifiStatusPacket,
        BConnectWifiPacket,
        BForgetWifiPacket,
        BWifiNetworkNamePacket,
        BCompCfgPacket,
        BShareAuthDataPacket,
        BDeleteShareSitePacket,
        BAllowWifiPacket,
        BGetShareSiteAuthStatusPacket,
        BWorkoutStatusPacket,
        BWorkoutDataPacket,
        BStartTransferPacket,
        BStopTransferPacket,
        BWorkoutSamplePacket,
        BNotifEventPacket,
        BBoltCfgPacket,
        BSensorCfgPacket,
        BDisplayCfgPacket,
        BStartDiscoveryPacket,
        BStopDiscoveryPacket,
        BSensorStatusPacket,
        BPairSensorPacket,
        BSensorManagerStatusPacket,
        GCMeasurementPacket,
        GCTypePacket,
        GCStatePacket,
        GCStateNamePacket,
        GCProgramNamePacket,
        GCSensorMeasurementInputPacket,
        SensorLocationPacket,
        PeriphPrefConnParamPacket,
        GCSendHeartratePacket,
        GCSendCadencePacket,
        GCSendHeartrateCadencePacket,
        CPMCPW_SetStdModePacket,
        CPMCPWR_SetModeFtpPacket,
        BNotifConnectAncs,
        BNotifAncsConnectResult,
        BDisplayCfgResetPacket,
        BSetRiderLocationPacket,
        BSetRiderNamePacket,
        BUnknownOpCodePacket,
        DCPR_NotificationDisplayPacket,
        AncsCommand,
        CPMCPWR_InitSpindownBrakeOnPacket,
        BUpgradeActionPacket,
		GCUDCPR_ItemUploadPacket,
	    GCUDCPR_UploadIssuesPacket,
	    GCUDCPR_UserDataInputPacket,
	    GCUDCPR_RequestSupportedWorkoutPacket,
	    GCUDCPE_UserInfoInEffectPacket,
	    GCUDCPE_ItemUploadPacket,
	    GCUDCPE_UploadIssuesPacket,
        BatteryStatePacket,
        BatteryPercentPacket,
        GearSelectionPacket,
        MuscleOxygenPacket,
        BFitDataPacket,
        BPartitionInfoCfgPacket,
        BMapActionCfgPacket,
        BMapStatusCfgPacket,
        BStartFitTransferPacket,
        BStopFitTransferPacket,
        BWorkoutDeletionsReqPart,
        BWorkoutDeletionsRsp,
        BConnectHiddenWifiReqPart,
        BConnectHiddenWifiRsp,
        /**
         * Java accepts the trailing comma after the last constant, so new tags can be added here
         * without editing the line above.
         */
        CPMCPF_Packet,
    }
    
    // //////////////////////////////////////////
    // Static Encode/Decode Methods
    // //////////////////////////////////////////

    public static CPMM_Packet create_CPMM_Packet(byte[] data, boolean wahoo) {
        // Only an empty array is rejected here. A null data reference is not checked and throws
        // NullPointerException at data.length, before the try block, so callers must pass a
        // non-null array.
        if (data.length == 0) {
            L.e("create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
            return null;
        }
        
        // Built once per call and handed to the chosen subclass constructor, which reads the
        // payload from it.
        final Decoder decoder = new Decoder(data);
        
        try {
            // The wahoo flag alone picks the subclass. For the same bytes, true gives CPMMW_Packet
            // and false gives CPMMS_Packet, and both are returned as CPMM_Packet.
            return wahoo ? new CPMMW_Packet(decoder) : new CPMMS_Packet(decoder);
        } catch (Exception e) {
            // Logs the failure message with the raw payload as a hex string so the bytes can be
            // replayed, then returns null. Only Exception is caught here, so an AssertionError
            // raised while decoding propagates to the caller, unlike in create.
            L.e("create_CPMM_Packet", e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create a new packet object for the given BTLECharacteristic type, with the given data.
     * 
     * @param type The type of the Packet to decode.
     * @param data The packet data to decode. Should not be null or empty.
     * @return The Packet object that was created, or null if this data did not create a packet IMPORTANT, this can return null for a valid source, so don't assume null is an error, validate the
     *         input first.
     */
    public static Packet create(BTLECharacteristic.Type type, final byte[] data) {
        // Null and empty input both return null, just like the unsupported types below. The caller
        // cannot tell these cases apart from the return value, only from the log.
        if (data == null || data.length == 0) {
            L.e("create", type, "empty data");
            return null;
        }
        
        // Made before the switch so every decoder-based branch shares it. The heart-rate and
        // running-speed branches ignore it and take the raw array instead.
        final Decoder decoder = new Decoder(data);
        
        try {
            // Each characteristic type ends in one of three ways: a decoded packet, a logged null
            // for known but undecoded types, or an AssertionError that the catch below turns into
            // a logged null.
            switch (type) {
            case CYC_POWER_METER_MEASUREMENT:
                // This throw is caught by the multi-catch at the bottom, so calling create with
                // this type logs the message and returns null rather than crashing. Power meter
                // measurements need create_CPMM_Packet, which adds the wahoo flag.
                throw new AssertionError("Wrong function, use create_CPMM_Packet");
            // Every type in this group is recognized but has no decoder here. The data is dropped,
            // the type is logged, and null is returned.
            case ALERT_NOTIFICATION_CONTROL_POINT:
            case BLOOD_GLUCOSE_FEATURE:
            case BLOOD_GLUCOSE_MEASUREMENT:
            case BLOOD_GLUCOSE_MEASUREMENT_CONTEXT:
            case BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT:
            case BLOOD_PRESSURE_FEATURE:
            case BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE:
            case BLOOD_PRESSURE_MEASUREMENT:
            case CURRENT_TIME:
            case CYC_SPEED_CADENCE_CONTROL_POINT:
            case CYC_SPEED_CADENCE_FEATURE:
            case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
            case DEVICE_PNP_ID:
            case DEVICE_REGULATORY_CERT_DATA_LIST:
            case DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT:
            case ENVIRONMENTAL_PRESSURE:
            case ENVIRONMENTAL_TEMPERATURE:
            case GENERAL_PERIPHERAL_PRIVACY_FLAG:
            case GENERAL_RECONNECTION_ADDRESS:
            case GENERIC_SERVICE_CHANGED:
            case HEARTRATE_BODY_SENSOR_LOCATION:
            case LINKLOSS_ALERT_LEVEL:
            case LOCAL_TIME_INFORMATION:
            case NEW_ALERT:
            case NORDIC_DFU_PACKET:
			case WAHOO_DFU_PACKET:
            case WAHOO_DFU_STATUS_REPORT:
            case WAHOO_DFU_REVISION:
            case RUN_SPEED_CADENCE_FEATURE:
            case RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT:
            case SCALE_MEASUREMENT:
            case SUPPORTED_NEW_ALERT_CATEGORY:
            case SUPPORTED_UNREAD_ALERT_CATEGORY:
            case THERMOMETER_INTERMEDIATE_TEMP:
            case THERMOMETER_MEASUREMENT:
            case THERMOMETER_MEASUREMENT_INTERVAL:
            case THERMOMETER_TYPE:
            case TICKRX_MOTION_ANALYSIS:
            case TX_POWER_LEVEL:
            case TICKRX_CONTROL_POINT_LEGACY:
            case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                L.e("create packet not supported", type);
                return null;
            case GENERAL_APPEARANCE:
                return new AppearencePacket(decoder);

            case BATTERY_LEVEL:
                return new BatteryLevelPacket(decoder);

            case CYC_POWER_METER_CONTROL_POINT:
                // The standard power-meter control point goes through the CPMCPS_Packet.create
                // factory, while the Wahoo variant further down uses CPMCPW_Packet.decode.
                // Whatever these factories return, null included, is passed through unchanged.
                return CPMCPS_Packet.create(decoder);
            
            case CYC_POWER_METER_FEATURE:
                return new CPMCPF_Packet(decoder);
                
            case CYC_SPEED_CADENCE_MEASUREMENT:
                return new CSCM_Packet(decoder);

            case BOLT_WIFI:
                // The BOLT_* branches all delegate to a per-category static create factory. The
                // factory reads from the shared decoder and decides which packet object to return.
                return BWifiPacket.create(decoder);

            case BOLT_SENSOR:
                return BSensorPacket.create(decoder);
                
            case BOLT_WORKOUT:
                return BWorkoutPacket.create(decoder);

            case BOLT_CFG:
                return BCfgPacket.create(decoder);
                
            case BOLT_SHARE:
                return BSharePacket.create(decoder);

            case BOLT_FIT:
                return BFitPacket.create(decoder);

            case BOLT_NOTIF:
                return BNotifPacket.create(decoder);

            case DATA_TRANSFER_CONTROL_POINT:
                return DTCP_Packet.create(decoder);

            case GENERAL_DEVICE_NAME:
                return new DeviceNamePacket(decoder);

            case DISPLAY_CONTROL_POINT:
                return DCP_Packet.create(decoder);
                
            case FIRMWARE_CONTROL_POINT:
                return FCP_Packet.create(decoder);
                
            case DEVICE_FIRMWARE_REV:
                return new FirmwareRevisionPacket(decoder);
                
            case DEVICE_HARDWARE_REV:
                return new HardwareRevisionPacket(decoder);
                
            case HEARTRATE_MEASUREMENT:
                // HRM_Packet is constructed from the raw byte array rather than the Decoder. Any
                // decoding errors it raises are still covered by the catch below.
                return new HRM_Packet(data);

            case BATTERY_LEVEL_STATE:
                return new LevelStatePacket(decoder);
                
            case DEVICE_MANUFACTURER_NAME:
                return new ManufacturerNamePacket(decoder);

            case DEVICE_MODEL_NUMBER:
                return new ModelNumberPacket(decoder);

            case BATTERY_POWER_STATE:
                return new PowerStatePacket(decoder);

            case DEVICE_SERIAL_NUMBER:
                return new SerialNumberPacket(decoder);

            case DEVICE_SOFTWARE_REV:
                return new SoftwareRevisionPacket(decoder);

            case DEVICE_SYSTEM_ID:
                return new SystemIdPacket(decoder);

            case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                return CPMCPW_Packet.decode(decoder);

            case FIRMWARE_DEBUG:
                return new FD_Packet(decoder);

            case SCALE_CONTROL_POINT:
                return new WeightScaleControlPointPacket(decoder);

            case NORDIC_DFU_CONTROL_POINT:
                return DFUCP_Packet.create(decoder);

            case WAHOO_DFU_CONTROL_POINT:
                return DFU4CP_Packet.create(decoder);
                
            case WAHOO_CONNECTION_CONTROL_POINT:
                return WCCP_Packet.create(decoder);
                
            case RUN_SPEED_CADENCE_MEASUREMENT:
                // Like HRM_Packet, RSCM_Packet takes the raw array, so the decoder built above is
                // not used for this type.
                return new RSCM_Packet(data);
                
            case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                return new TXMAC_Packet(decoder);
                
            case TICKRX_CONTROL_POINT:
                return TXCP_Packet.create(decoder);
                
            case MOTION_ANALYSIS_MEASUREMENT:
                return new MAM_Packet(decoder);
                
            case DISPLAY_WAHOO_ENVIRONMENTAL:
                return new DWE_Packet(decoder);

            case SENSOR_LOCATION:
                // These two types use static decode methods instead of constructors. Their results
                // are returned as-is.
                return SensorLocationPacket.decode(decoder);

            case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                return PeriphPrefConnParamPacket.decode(decoder);

            case GYMCONN_FE_MEASUREMENT:
                return new GCMeasurementPacket(decoder);
                
            case GYMCONN_FE_TYPE:
                return GCTypePacket.create(decoder);
                
            case GYMCONN_FE_STATE_NAME:
                return new GCStateNamePacket(decoder);
    
            case GYMCONN_FE_STATE:
                return new GCStatePacket(decoder);
                
            case GYMCONN_FE_PROGRAM_NAME:
                return new GCProgramNamePacket(decoder);
                
		// The user data control point has its own factory, which reads the opcode-level content
		// from the decoder.
		case GYMCONN_FE_USER_DATA_CONTROL_POINT:
		    return GCUDCP_Packet.create(decoder);
		
            // Handled like the unsupported group above: the type is logged and null is returned,
            // so the sensor measurement input is never decoded here.
            case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                L.e("create packet not supported", type);
                return null;

            // The three ANCS types return null without logging, unlike the other unsupported
            // types. This keeps them out of the error log.
            case ANCS_CP:
            case ANCS_DATA:
            case ANCS_HEADER:
                return null;

            // Reached by any BTLECharacteristic.Type constant without a case above. For example, a
            // newly added constant lands here, its name becomes the AssertionError message, and
            // the catch logs that name and returns null.
            default:
                {
                	String s = type.name();
                    throw new AssertionError(s);  // Make sure we never miss one
                }
            }
        } catch (Exception | AssertionError e) {
            // The catch covers AssertionError as well as Exception, so the deliberate throws above
            // become logged null returns. Other Error subclasses still propagate.
            L.e("create", type, e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
            return null;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////////////
    
    private final Type      mType;
    /**
     * Milliseconds from System.currentTimeMillis, either taken at construction or supplied by the
     * subclass.
     */
    private final long      mTimeMs;
    /**
     * Derived once from mTimeMs in each constructor, so getTime and getTimeMs always describe the
     * same instant.
     */
    private final TimeInstant     mTime;

    //////////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////////

    protected Packet(Type type) {
        // Stamps the packet with the wall-clock time at the moment it is constructed. Because the
        // factories decode right away, this is the time the bytes were decoded, not any time
        // carried in the payload.
        mType   = type;
        mTimeMs = System.currentTimeMillis();
        mTime   = TimeInstant.fromMs(mTimeMs);
    }
    
    /**
     * For subclasses that already have a timestamp. The supplied value is stored unchanged and
     * converted the same way as in the other constructor.
     */
    protected Packet(Type type, long timeMs) {
        mType   = type;
        mTimeMs = timeMs;
        mTime   = TimeInstant.fromMs(mTimeMs);
    }

    public TimeInstant getTime() { return mTime; }
    
    public long getTimeMs() { return mTimeMs; }
    
    public Type getType() { return mType; }
    
    /**
     * Enum constants are singletons, so == gives an exact tag match. A null argument returns false
     * unless the subclass passed a null type to the constructor.
     */
    public boolean isType(Type type) { return getType() == type; }

}
