/*
 * Decodes indoor-bike data packets into fixed fields and builds the byte commands sent to the
 * trainer. A packet passed to the constructor is parsed only when convertData() runs. Its first
 * two bytes form a flag word whose bits pick which fields follow, and each present field is read
 * little-endian, scaled by its resolution and stored in an IndoorBikeValue slot that the getters
 * read by index. The static methods work without any instance: the write and commandFor methods
 * return small arrays with a leading command byte and little-endian operands, and the rest pull
 * bits, addresses, names or resistance limits out of response arrays.
 */
package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import android.text.TextUtils;

import com.qualario.jetblackpro.models.BikeModel;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Conversion;

import timber.log.Timber;

public class FtmsPacketUtil {
    /**
     * The raw packet; initValue reads from it at a running offset, and getHeartRate logs it.
     */
    private byte[] bytes;
    /**
     * Fifteen slots in a fixed order; every getter relies on the index set by the add order in
     * initIndoorBikeValue, so that order and the getter indexes must change together.
     */
    private List<IndoorBikeValue> indoorBikeValues;
    public FtmsPacketUtil(byte[] bytes){
        this.bytes = bytes;
        indoorBikeValues = new ArrayList<>();
        initIndoorBikeValue(indoorBikeValues);
    }

    /**
     * With null or at most two bytes nothing is decoded, and every slot keeps hasValue true and
     * value 0, so the getHas methods report true on such input.
     */
    public void convertData(){
        if(bytes == null){
            return;
        }
        if(bytes.length <= 2){
            return;
        }
        // reverse puts bit 0 first, so string index n equals flag bit n: indexes 0 to 7 come from
        // bytes[0], and 8 to 15 from bytes[1].
        String flag = byteToBinary(reverse(bytes[0])) + byteToBinary(reverse(bytes[1]));
        char[] c = flag.toCharArray();
        // Bit 0 has the opposite sense: a cleared bit means the first field is present, so string
        // index 0 is inverted here.
        c[0] = (c[0] == '0') ? '1' : '0';

        // counter holds the index of the last byte consumed; starting at 1 makes the first field
        // begin at bytes[2], right after the flag word.
        int counter = 1;
        int key = 0;
        // Example packet {0x44,0x00, 0xE8,0x03, 0xB4,0x00, 0x96,0x00}: bit 0 is clear and so
        // inverted to present, and bits 2 and 6 are set; speed reads bytes 2-3 as 1000 × 0.01 = 10
        // km/h, cadence bytes 4-5 as 180 × 0.5 = 90 rpm, and power bytes 6-7 as 150 W.
        for (char aC : c) {
            if (TextUtils.equals("" + aC, "1")) {
                counter = initValue(counter, indoorBikeValues, key);
                // Flag bit 8 covers three slots (total energy, energy per hour and energy per
                // minute), so key then jumps to 11; flag bit 9 maps to heart rate and bit 12 to
                // remaining time.
                if (key == 8) {
                    counter = initValue(counter, indoorBikeValues, 9);
                    counter = initValue(counter, indoorBikeValues, 10);
                    key = 10;
                }
            } else {
                // A clear flag bit beyond the last slot ends the loop; a set one is ignored by
                // initValue.
                if(key >= indoorBikeValues.size()) return;
                IndoorBikeValue obj = indoorBikeValues.get(key);
                obj.hasValue = false;
                if (key == 8) {
                    obj = indoorBikeValues.get(9);
                    obj.hasValue = false;
                    obj = indoorBikeValues.get(10);
                    obj.hasValue = false;
                    key = 10;
                }
            }
            key += 1;
        }
    }

    /**
     * Copies obj.length bytes starting at temp + 1 and returns the index of the last one consumed;
     * positions past the packet end are skipped, leaving the buffer's earlier contents (zero on a
     * fresh instance) in that slot.
     */
    private int initValue(int temp, List<IndoorBikeValue> indoorBikeValue, int key){
        if(key >= indoorBikeValue.size()) {
            return temp;
        }
        IndoorBikeValue obj = indoorBikeValue.get(key);
        obj.hasValue = true;
        for (int i=0; i<obj.length; i++) {
            temp += 1;
            if (temp < bytes.length) {
                obj.bytes[i] = bytes[temp];
            }
        }
        // Reverses the little-endian buffer into big-endian for BigInteger, read as unsigned. The
        // buffer is reversed in place, so a later call reads it in the reverse order.
        ArrayUtils.reverse(obj.bytes);
        BigInteger bigInteger = new BigInteger(1, obj.bytes);
        // value ends up in the slot's unit, e.g. raw 1000 with resolution 0.01 gives 10.
        obj.value = bigInteger.floatValue() * obj.resolution;
        return temp;
    }

    /**
     * Lengths are byte counts and resolutions are multipliers; total distance is the only
     * three-byte field, and three slots are single bytes.
     */
    private void initIndoorBikeValue(List<IndoorBikeValue> indoorBikeValues){
        IndoorBikeValue instantaneousSpeed = new IndoorBikeValue(2, 0.01f, "Km/h", "Instantaneous Speed");
        IndoorBikeValue averageSpeed = new IndoorBikeValue(2, 0.01f, "Km/h", "Average Speed");
        IndoorBikeValue instantaneousCadence = new IndoorBikeValue(2, 0.5f, "rpm", "Instantaneous Cadence");
        IndoorBikeValue averageCadence = new IndoorBikeValue(2, 0.5f, "rpm", "Average Cadence");
        IndoorBikeValue totalDistance = new IndoorBikeValue(3, 1, "m", "Total Distance");
        IndoorBikeValue resistanceLevel = new IndoorBikeValue(2, 1, "", "Resistance Level");
        IndoorBikeValue instantaneousPower = new IndoorBikeValue(2, 1, "watt", "Instantaneous Power");
        IndoorBikeValue averagePower = new IndoorBikeValue(2, 1, "watt", "Average Power");
        IndoorBikeValue totalEnergy = new IndoorBikeValue(2, 1, "Kilo Calorie", "Total Energy");
        IndoorBikeValue energyPerHour = new IndoorBikeValue(2, 1, "Kilo Calorie", "Energy Per Hour");
        IndoorBikeValue energyPerMinute = new IndoorBikeValue(1, 1, "Kilo Calorie", "Energy Per Minute");
        IndoorBikeValue heartRate = new IndoorBikeValue(1, 1, "Beats per minute", "Heart Rate");
        IndoorBikeValue metabolicEquivalent = new IndoorBikeValue(1, 0.1f, "", "Metabolic Equivalent");
        IndoorBikeValue elapsedTime = new IndoorBikeValue(2, 1, "second", "Elapsed Time");
        IndoorBikeValue remainingTime = new IndoorBikeValue(2, 1, "second", "Remaining Time");

        indoorBikeValues.add(instantaneousSpeed);
        indoorBikeValues.add(averageSpeed);
        indoorBikeValues.add(instantaneousCadence);
        indoorBikeValues.add(averageCadence);
        indoorBikeValues.add(totalDistance);
        indoorBikeValues.add(resistanceLevel);
        indoorBikeValues.add(instantaneousPower);
        indoorBikeValues.add(averagePower);
        indoorBikeValues.add(totalEnergy);
        indoorBikeValues.add(energyPerHour);
        indoorBikeValues.add(energyPerMinute);
        indoorBikeValues.add(heartRate);
        indoorBikeValues.add(metabolicEquivalent);
        indoorBikeValues.add(elapsedTime);
        indoorBikeValues.add(remainingTime);

    }

    /**
     * Returns eight characters, most significant bit first and zero-padded; the & 0xFF keeps a
     * negative byte from producing 32 digits.
     */
    private static String byteToBinary(byte b) {
        String bit = Integer.toBinaryString(b & 0xFF);
        return String.format("%8s", bit).replace(' ', '0');
    }

    public float getSpeedMetOnSecond(){
        // Converts km/h to m/s by dividing by 3.6: 36 km/h gives 10.
        return indoorBikeValues.get(0).value * 0.2777778f;
    }

    public int getTrainerResistance(){
        return (int) indoorBikeValues.get(5).value;
    }

    public int getCadence(){
        return (int) indoorBikeValues.get(2).value;
    }

    public int getPower(){
        return (int) indoorBikeValues.get(6).value;
    }

    public int getDistanceMet(){
        return (int) indoorBikeValues.get(4).value;
    }

    public int getHeartRate(){
        // Each call logs the whole packet in hex.
        Timber.d("Indoor bike values = "+StringUtil.bytesToHexString(bytes));
        return (int) indoorBikeValues.get(11).value;
    }

    public boolean getHasSpeed(){
        return indoorBikeValues.get(0).hasValue;
    }

    public boolean getHasCadence(){
        return indoorBikeValues.get(2).hasValue;
    }

    public boolean getHasDistance(){
        return indoorBikeValues.get(4).hasValue;
    }

    public boolean getHasHeartRate(){
        return indoorBikeValues.get(11).hasValue;
    }

    public boolean getHasPower(){
        return indoorBikeValues.get(6).hasValue;
    }

    public boolean getHasResistance(){
        return indoorBikeValues.get(5).hasValue;
    }

    /**
     * Only a six-byte response is accepted; bytes 0 and 1 form a little-endian value in tenths, so
     * 0x64,0x00 (100) gives 10, and any other length gives 0.
     */
    public static int getMinResistance(byte[] data){
        if(data.length == 6){
            return (int) (intFromLsbMsb(data[0], data[1]) * 0.1f);
        }
        return 0;
    }

    /**
     * Returns the first byte as a signed Java byte, or 0 for an empty array.
     */
    public static int getBattery(byte[] data){
        if(data.length > 0){
            return data[0];
        }
        return 0;
    }
    /**
     * Same length rule and scaling as getMinResistance, read from bytes 2 and 3.
     */
    public static int getMaxResistance(byte[] data){
        if(data.length == 6){
            return (int) (intFromLsbMsb(data[2], data[3]) * 0.1f);
        }
        return 0;
    }

    static byte[] writeUserConfiguration(JBUserConfiguration jbUserConfiguration){
        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0x12;
        // Circumference in metres becomes tenths of a millimetre: 2.0 m gives 20000, sent as 0x20,
        // 0x4E.
        byte[] msblsb = lsbMsbFromInt((int) (jbUserConfiguration.getBicycleWheelCircumferenceOnMet() * 1000 / 0.1));
        bytes[1] = msblsb[0];
        bytes[2] = msblsb[1];
        return bytes;
    }

    static byte[] writeResistance(final float resistance) {
        final byte[] data = new byte[2];
        data[0] = (byte) 0x04;
        // Resistance goes in tenths in a single byte: 5 gives 50; the cast keeps only the low
        // eight bits of the integer part.
        data[1] = (byte) (resistance / 0.1);
        return data;
    }

    static byte[] writeStartSpinDown() {
        final byte[] data = new byte[2];
        data[0] = (byte) 0x13;
        data[1] = (byte) 0x01;
        return data;
    }

    static byte[] writeTargetPower(final int power) {
        final byte[] data = new byte[3];
        data[0] = (byte) 0x05;
        // Power is two little-endian bytes: 200 W gives 0xC8, 0x00.
        byte[] msblsb = lsbMsbFromInt(power);
        data[1] = msblsb[0];
        data[2] = msblsb[1];
        return data;
    }

    static byte[] writeGrade(float grade){
        float windResistanceCoefficient = 0f;

        // With no selected bike, the wind coefficient byte is 0.
        BikeModel bikeModel = BikeModel.getSelectedBike();
        if(bikeModel != null){
            windResistanceCoefficient = bikeModel.getWindResistanceCoefficient();
        }
        final byte[] data = new byte[7];
        data[0] = (byte) 0x11;
        byte[] msblsb = lsbMsbFromInt((int) (0f/0.001));//wind speed
        data[1] = msblsb[0];
        data[2] = msblsb[1];
        // Grade is in hundredths, and a negative grade keeps its two's-complement low 16 bits: 2.5
        // gives 250 (0xFA, 0x00), and -1.0 gives -100 (0x9C, 0xFF).
        msblsb =  lsbMsbFromInt((int) (grade/0.01));//grade
        data[3] = msblsb[0];
        data[4] = msblsb[1];
        // Both trailing bytes are one-byte fixed-point values: 0.004 / 0.0001 gives 40, and a bike
        // coefficient of 0.5 / 0.01 gives 50.
        data[5] = (byte) (0.004f/0.0001);// crr
        data[6] = (byte) (windResistanceCoefficient/0.01);//cwr
        return data;
    }

    static byte[] writeWindResistanceCoefficient(final float windResistanceCoefficient) {
        final byte[] data = new byte[3];
        data[0] = (byte) 0x12;
        // The coefficient is multiplied by 10000: 0.5 gives 5000, sent as 0x88, 0x13; the leading
        // byte is the same one writeUserConfiguration uses.
        byte[] msblsb =  lsbMsbFromInt((int) ((windResistanceCoefficient * 1000) / 0.1));
        data[1] = msblsb[0];
        data[2] = msblsb[1];
        return data;
    }

    /**
     * True only for an exact four-byte match; null or any other length gives false.
     */
    static boolean getHRMConnectionStatus(byte[] data) {
        return data != null
                && data.length == 4
                && data[0] == -128 && data[1] == 11 && data[2] == 1 && data[3] == 1;
    }

    /**
     * Scan start and stop share leading byte 6 and differ only in the second byte, 1 or 0; connect
     * and disconnect below follow the same pattern with leading byte 8.
     */
    static byte[] commandForScanHRM() {
        final byte[] data = new byte[2];
        data[0] = (byte) 6;
        data[1] = (byte) 1;
        return data;
    }

    static byte[] commandForStopScanHRM() {
        final byte[] data = new byte[2];
        data[0] = (byte) 6;
        data[1] = (byte) 0;
        return data;
    }

    /**
     * Bit 0 of the first byte picks the protocol: set means ANT and clear means BLE; null or empty
     * input returns null rather than either.
     */
    public static ProtocolType getProtocolType(byte[] data){
        if(data != null && data.length >= 1){
            byte value = data[0];
            int bit = 0;
            if (1 == bitAtGivenPosSetOrUnset(value, bit)) {
                return ProtocolType.ANT;
            }else {
                return ProtocolType.BLE;
            }
        }
        return null;
    }

    /**
     * Reads bit 1 of the first byte; null or empty input counts as not connected.
     */
    public static boolean getConnectionStatus(byte[] data){
        if(data != null && data.length >= 1){
            byte value = data[0];
            int bit = 1;
            return 1 == bitAtGivenPosSetOrUnset(value, bit);
        }
        return false;
    }

    /**
     * Takes bytes 1 to 6 in reverse order, so data[6] comes first; bytes 0 and 7 are not part of
     * the address.
     */
    public static byte[] getHRMAddressInScanResult(byte[] data){
        if(data != null && data.length >= 8){
            byte[] result = new byte[6];
            result[0] = data[6];
            result[1] = data[5];
            result[2] = data[4];
            result[3] = data[3];
            result[4] = data[2];
            result[5] = data[1];
            return result;
        }
        return null;
    }

    /**
     * Reads the twelve bytes 7 to 18, one char per byte, with no trimming of padding.
     */
    public static String getHRMName(byte[] data){
        if(data != null && data.length >= 19){
            StringBuilder buff = new StringBuilder();
            for (int i = 7; i<19; i++){
                buff.append((char) data[i]);
            }
            return buff.toString();
        }
        return null;
    }

    /**
     * Reverses a six-byte address behind leading byte 7, so an address from
     * getHRMAddressInScanResult goes out in the order it arrived: address[1..6] equals the scan
     * packet's data[1..6]. data must hold at least six bytes.
     */
    public static byte[] commandForSetHRMAddress(byte[] data) {
        final byte[] address = new byte[7];
        address[0] = 7;
        for (int i=1; i<7; i++) {
            address[i] = data[6 - i];
        }
        return address;
    }

    /**
     * Takes bytes 3 to 8 in reverse order; it returns null if all six are zero or if fewer than
     * nine bytes arrive.
     */
    public static byte[] readHRMAddress(byte[] data) {
        if(data != null && data.length >= 9){
            byte[] address = new byte[6];
            for (int i=0; i<6; i++) {
                address[i] = data[8 - i];
            }
            boolean isEmpty = true;
            for (int i=0; i < 6; i++) {
                isEmpty = isEmpty && (address[i] == 0);
            }
            if (isEmpty) {
                return null;
            }
            return address;
        }
        return null;
    }

    public static byte[] commandForConnectToHRM() {
        final byte[] data = new byte[2];
        data[0] = (byte) 8;
        data[1] = (byte) 1;
        return data;
    }

    public static byte[] commandForDisconnectToHRM() {
        final byte[] data = new byte[2];
        data[0] = (byte) 8;
        data[1] = (byte) 0;
        return data;
    }

    /**
     * Writes the low 16 bits of val little-endian: 0x1234 gives 0x34, 0x12.
     */
    private static byte[] lsbMsbFromInt(final int val) {
        final byte[] bytes = new byte[2];
        return Conversion.intToByteArray(val, 0, bytes, 0, 2);
    }

    private static byte[] lsnMsbFromInt(final int val) {
        return lsbMsbFromInt(val << 4);
    }

    /**
     * Inverse of lsbMsbFromInt, read unsigned: 0xFF, 0xFF gives 65535.
     */
    private static int intFromLsbMsb(final byte lsb, final byte msb) {
        final byte[] bytes = new byte[2];
        bytes[0] = lsb;
        bytes[1] = msb;
        return Conversion.byteArrayToInt(bytes, 0, 0, 0, 2);
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    private static int byteToInt(final byte b) {
        final byte[] bytes = new byte[1];
        bytes[0] = b;
        return Conversion.byteArrayToInt(bytes, 0, 0, 0, 1);
    }

    private static int bitAtGivenPosSetOrUnset(final byte val, final int pos) {
        // Yields 1 when bit pos is set and 0 otherwise: pos 1 on 0x02 gives 1.
        return (1 << pos) == (byteToInt(val) & (1 << pos)) ? 1 : 0;
    }

    public static byte[] commandForGetHRMAddress() {
        return new byte[]{10};
    }

    static byte[] commandForReadHRMConnectionStatus() {
        final byte[] data = new byte[1];
        data[0] = (byte) 11;
        return data;
    }

    /**
     * One decoded field: bytes is a reusable buffer of length bytes, resolution is the multiplier
     * to the field's unit, and hasValue starts true until convertData clears it.
     */
    class IndoorBikeValue{
        String unit;
        String title;
        float value = 0f;
        float resolution;
        boolean hasValue = true;
        byte[] bytes;
        final int length;

        IndoorBikeValue(int length, float resolution, String unit, String title){
            this.length = length;
            this.resolution = resolution;
            this.unit = unit;
            this.title = title;
            this.bytes = new byte[length];
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();

            for (byte b : bytes) {
                s.append(Integer.toHexString(b));
            }

            return title +": "+value * resolution;
        }
    }

    /**
     * Mirrors the bit order of a byte: 0x01 gives 0x80, and 0x44 gives 0x22.
     */
    private static byte reverse(byte n) {
        byte rev = 0;
        for (int i = 0; i < 8; i++) {
            rev <<= 1;
            if ((n & 1) == 1)
                rev = (byte) (rev ^ 1);
            n >>= 1;
        }
        return rev;
    }
}
