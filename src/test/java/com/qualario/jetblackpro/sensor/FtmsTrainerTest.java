/*
 * Checks the fitness machine packet code mostly without a radio: indoor bike data parsing, the
 * resistance range, resistance control over a FakeFtmsTrainer, power control point opcodes, the
 * display date round trip, supported workout masks and how user data is split. Most tests build
 * raw byte arrays and read them back through the parsers. The control test connects a
 * BleRawConnection to the fake trainer, writes through FEControlFTMS and feeds replies with
 * trainer.notify. idle drains the main looper after each connection or write step, so posted work
 * finishes before results are read.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection.BleRawConnection;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlFTMS;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FtmsPacketUtil;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FtmsTrainerTest {

    /**
     * Takes ints so values above 0x7F need no cast, narrows each to a byte and parses the result
     * with convertData before returning it.
     */
    private static FtmsPacketUtil indoorBikeData(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        FtmsPacketUtil packet = new FtmsPacketUtil(bytes);
        packet.convertData();
        return packet;
    }

    @Test
    public void indoorBikeDataFlagsPickTheFieldsThatFollow() {
        // Bit 0 ("more data") set: the first field, speed, is absent.
        FtmsPacketUtil packet = indoorBikeData(0x01, 0x00, 0xE8, 0x03);
        assertFalse(packet.getHasSpeed());
        // With no speed field the speed reads 0, and the two bytes after the flags are not taken
        // as speed.
        assertEquals(0f, packet.getSpeedMetOnSecond(), 1e-4f);
        assertFalse(packet.getHasCadence() || packet.getHasPower() || packet.getHasHeartRate());

        // Cadence (bit 2) in half rpm, power (bit 6), heart rate (bit 9).
        packet = indoorBikeData(0x44, 0x02, 0xB8, 0x0B, 0xB4, 0x00, 0xFA, 0x00, 0x78);
        // 0x0BB8 is 3000, read as 30.00 km/h and returned in m/s; cadence 0x00B4 is 180 half rpm,
        // so 90; power 0x00FA is 250 and heart rate 0x78 is 120.
        assertEquals(30 / 3.6f, packet.getSpeedMetOnSecond(), 1e-4f);
        assertEquals(90, packet.getCadence());
        assertEquals(250, packet.getPower());
        assertEquals(120, packet.getHeartRate());
        assertFalse(packet.getHasDistance() || packet.getHasResistance());

        // Average speed (bit 1), distance (bit 4), resistance (bit 5), and bit 8 for the three
        // energy fields (5 bytes) before the heart rate (bit 9).
        packet = indoorBikeData(0x32, 0x03, 0xD0, 0x07, 0x00, 0x00, 0xD2, 0x04, 0x00, 0x28, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x63);
        // After speed 0x07D0 and the zero average speed, the three distance bytes D2 04 00 give
        // 1234 and resistance 0x0028 gives 40; the five energy bytes are skipped, so heart rate
        // lands on 0x63, which is 99.
        assertEquals(1234, packet.getDistanceMet());
        assertEquals(40, packet.getTrainerResistance());
        assertEquals(99, packet.getHeartRate());
        assertFalse(packet.getHasCadence() || packet.getHasPower());
    }

    @Test
    public void moreDataPacketLeavesSpeedOutAndTheFieldsAligned() {
        // Bit 0 ("more data") set: no speed, so cadence, power and heart rate follow the flags.
        FtmsPacketUtil packet = indoorBikeData(0x45, 0x02, 0xB4, 0x00, 0xFA, 0x00, 0x78);
        assertFalse(packet.getHasSpeed());
        assertEquals(90, packet.getCadence());
        assertEquals(250, packet.getPower());
        assertEquals(120, packet.getHeartRate());
    }

    @Test
    public void resistanceRangeIsSixBytesInTenths() {
        byte[] range = {0x65, 0x00, (byte) 0xE8, 0x03, 0x0A, 0x00};
        // Minimum 0x0065 is 101 tenths, truncated to 10, and maximum 0x03E8 is 1000 tenths, read
        // as 100; the last two bytes are not asserted.
        assertEquals(10, FtmsPacketUtil.getMinResistance(range));
        assertEquals(100, FtmsPacketUtil.getMaxResistance(range));
        // Four bytes are too short for a range, and both getters return 0.
        byte[] shortRange = Arrays.copyOf(range, 4);
        assertEquals(0, FtmsPacketUtil.getMinResistance(shortRange));
        assertEquals(0, FtmsPacketUtil.getMaxResistance(shortRange));
    }

    @Test
    public void resistanceGoesOutAfterRequestControlAndOnlyAMatchingReplyAnswersIt() {
        FakeFtmsTrainer.enableBluetooth();
        FakeFtmsTrainer trainer = new FakeFtmsTrainer("C0:11:22:33:44:55", "Trainer", "T1", "1.0", new byte[6], "HRM");
        WahooSensorModel sensor = new WahooSensorModel(new BTLEConnectionParams(trainer.device, HardwareConnectorTypes.SensorType.BIKE_POWER));
        RecordingListener listener = new RecordingListener();
        BleRawConnection connection = new BleRawConnection(RuntimeEnvironment.getApplication(), sensor, listener);
        sensor.setBleConnection(connection);
        // The range asserted below is only there after idle has run the queued connection steps.
        assertTrue(connection.connect());
        idle();
        // The trainer's range {0, 0, 100, 0, ...} is read once every subscription is written.
        assertTrue(sensor.isFitnessEquipment());
        assertEquals(0, sensor.getMinResistance());
        assertEquals(10, sensor.getMaxResistance());

        FEControlFTMS control = new FEControlFTMS(sensor);
        // Each setResistance first writes request control, opcode 0, then the target, opcode 4,
        // with the level in tenths; the fake trainer accepts both writes, so the listener gets the
        // requested values back.
        control.setResistance(10, listener);
        idle();
        control.setResistance(30, listener);
        idle();
        // 10 % of 0..10 is 1.0, sent as 10 tenths; 30 % is 3.0, 30 tenths.
        assertEquals(Arrays.asList("[0]", "[4, 10]", "[0]", "[4, 30]"), sent(trainer));
        assertEquals(Arrays.asList(10, 30), listener.results);

        // Cleared so the next assertions see only the third call.
        trainer.writes.clear();
        listener.results.clear();
        // Only {0x80, opcode of the pending write, result} answers it, and a result other than 1
        // refuses it: the resistance write behind the request-control write never goes out.
        control.setResistance(20, listener);
        // Opcode 4 does not match the pending request control write.
        trainer.notify(FakeFtmsTrainer.CONTROL_POINT, 0x80, 0x04, 0x01);
        // 0x81 is not the response code.
        trainer.notify(FakeFtmsTrainer.CONTROL_POINT, 0x81, 0x00, 0x01);
        // Too short: there is no result byte.
        trainer.notify(FakeFtmsTrainer.CONTROL_POINT, 0x80, 0x00);
        assertEquals(Collections.emptyList(), listener.results);
        // Matches the pending write but carries result 3, so the request is refused.
        trainer.notify(FakeFtmsTrainer.CONTROL_POINT, 0x80, 0x00, 0x03);
        idle();
        assertEquals(Collections.singletonList(FEControl.ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER), listener.results);
        // Only the request control write went out; the resistance write never followed it.
        assertEquals(Collections.singletonList("[0]"), sent(trainer));
    }

    @Test
    public void powerControlPointOpcodesAreFoundByTheirUnsignedByte() {
        // 0x8A is above 127, so the lookup must compare unsigned values; as a signed byte it would
        // be negative.
        assertEquals(CPMCPW_Packet.CPMCPW_OpCode.KURT_SPINDOWN_RESULT, CPMCPW_Packet.CPMCPW_OpCode.fromCode(0x8A));
        // Packet.create must map this control point write to the set rolling resistance packet
        // type.
        Packet packet = Packet.create(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, new byte[]{0x44, 0x10, 0x00});
        assertTrue(packet.isType(Packet.Type.CPMCPW_SetRollingResistancePacket));
    }

    @Test
    public void dateReadBackInSummerTimeKeepsTheLocalHour() {
        TimeZone phoneZone = TimeZone.getDefault();
        // The default zone is switched to one with a summer offset and restored in finally, so
        // later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 2024-07-01 14:00 in Berlin, sent with its +2 h offset and read back as the reply.
            Calendar sent = Calendar.getInstance();
            sent.setTimeInMillis(1719835200000L);
            byte[] request = DCPR_DatePacket.encodeSetRequest(sent);
            // The reply is built from the request: response opcode, GET_DATE, result 1, then the
            // nine bytes after the request's own first byte.
            byte[] reply = new byte[12];
            reply[0] = DCP_Packet.DCP_OpCode.RESPONSE.getCode();
            reply[1] = DCP_Packet.DCP_OpCode.GET_DATE.getCode();
            reply[2] = 1;
            System.arraycopy(request, 1, reply, 3, 9);
            Calendar date = ((DCPR_DatePacket) Packet.create(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, reply)).getDate();
            // The same instant and the same local hour show the offset was applied once, neither
            // dropped nor counted twice.
            assertEquals(sent.getTimeInMillis(), date.getTimeInMillis());
            assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void supportedWorkoutFormatsTakeEachGroupsOwnMaskByte() {
        // Response, supported-formats opcode, success, vendor 1, then one mask byte per 8 formats.
        GCUDCPR_RequestSupportedWorkoutPacket packet = (GCUDCPR_RequestSupportedWorkoutPacket) Packet.create(
                BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, new byte[]{(byte) 0xFE, 0x0B, 0x01, 0x01, 0x00, 0x01, 0x02});
        // The last two bytes are the masks of the first and second groups: bit 0 of 0x01 is format
        // 0 and bit 1 of 0x02 is 8 + 1 = 9.
        assertEquals(Arrays.asList(0, 9), packet.getSupportedWorkouts());
    }

    @Test
    public void userDataWritesFitTwentyBytesAndTheLastCarriesCrcAndFinish() {
        // Weight, age and gender take 4 bytes, so these names give payloads of 18 and 21 bytes.
        for (String name : new String[]{"Alexandra Smit", "Alexandra Smithers"}) {
            // Each name's user data is split into packets of at most 20 bytes, the payload of a
            // write at the default BLE MTU of 23.
            List<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(Weight.fromKilograms(72.5), 40,
                    GymConnUserData.FEGender.FEMALE, name);
            for (byte[] packet : packets) {
                assertTrue(packet.length <= 20);
            }
            // Bits 1 and 2 of the second byte must both be set in the last packet, for either
            // payload length.
            assertEquals(0x06, packets.get(packets.size() - 1)[1] & 0x06);
        }
    }

    private static List<String> sent(FakeFtmsTrainer trainer) {
        // Arrays compare by identity, so each write is turned into its Arrays.toString form, such
        // as [4, 10], for list equality.
        return trainer.writes.stream().map(Arrays::toString).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted connection work and listener calls
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
