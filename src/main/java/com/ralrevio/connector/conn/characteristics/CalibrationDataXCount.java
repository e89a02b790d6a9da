/*
 * Holds one set of repetition-counting calibration values and converts it between three forms: a
 * two-part byte layout, a JSON string, and a table of built-in exercises. fromData decodes part 0
 * and, when bit 7 of its flags byte is set, takes the exercise type from part 1. getData(0) and
 * getData(1) encode the same two parts in the same field order. serialize and deserialize write
 * and read eleven JSON fields under single-letter keys, and fromBuiltIn builds a fixed instance
 * for each built-in motion type. Every path ends in the one package-private constructor, which
 * fixes the format revision at 0x01.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are immutable. equals and hashCode compare every field except tag, so an instance
 * decoded from bytes equals one rebuilt from JSON when they hold the same values.
 */
class CalibrationDataXCount implements ActivityControl.CalibrationData {

    /**
     * Axis values are single bits (1, 2, 4) so they can be OR-ed together; the position exercises
     * in fromBuiltIn pass 1 | 2 | 4 = 7 to select all three axes.
     */
    static class WFXCountingAxis_t {
        static final int WF_X_COUNTING_AXIS_X = 1;
        static final int WF_X_COUNTING_AXIS_Y = 2;
        static final int WF_X_COUNTING_AXIS_Z = 4;
    }

    /**
     * Orientation values are bit flags, except NONE (0) and ANY (255, every bit of the byte set),
     * so several orientations can be accepted at once.
     */
    static class WFXCountingSensorOrientation_t {
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_NONE = 0;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_TOP_UP = 1;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_TOP_DOWN = 2;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_UP = 4;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_DOWN = 8;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_FACE_UP = 16;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN = 32;
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_ANY = 255;
    }

    /**
     * POSITION_AND_REPETITIVE_MOTION equals POSITION | REPETITIVE_MOTION (1 | 2 = 3). Only value 1
     * sets bit 0 of the encoded flags byte, so any other type survives a byte round trip only
     * through part 1.
     */
    static class WFXCountingExerciseType_t {
        static final int WF_X_COUNTING_EXERCISE_TYPE_NONE = 0;
        static final int WF_X_COUNTING_EXERCISE_TYPE_POSITION = 1;
        static final int WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION = 2;
        static final int WF_X_COUNTING_EXERCISE_TYPE_POSITION_AND_REPETITIVE_MOTION = 3;
    }

    private static final Logger L = new Logger("CalibrationDataXCount");

    /**
     * Records where the instance came from ("fromData", "deserialize" or a built-in type name);
     * only toString reads it.
     */
    private final String tag;

    /**
     * Bit mask of WFXCountingAxis_t values, written as a single byte in part 0.
     */
    private final int axis;

    /**
     * One of the WFXCountingExerciseType_t values. It decides bit 0 of the flags byte and is also
     * written whole as the second byte of part 1.
     */
    private final int exerciseType;

    private final int sensorOrientation;

    private final int filterFrequency;

    private final int cutoff;

    private final int crossingsPerCount;

    private final boolean asymmetric;

    private final int minRepetitionDuration;

    private final int maxRepetitionDuration;

    private final int minAccelerationRange;

    private final int maxAccelerationRange;

    /**
     * Always 0x01 from the constructor. It is written as the first byte of part 1 and is compared
     * in equals and hashCode, but it has no JSON key.
     */
    private final int formatRevision;

    /**
     * Stores the values as given, without range checks. getData writes the single-byte fields as
     * one byte and the durations, ranges and cutoff as two bytes, so callers should keep values
     * within those widths.
     */
    CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation,
            int filterFrequency, int cutoff, int crossingsPerCount, boolean asymmetric,
            int minRepetitionDuration, int maxRepetitionDuration, int minAccelerationRange,
            int maxAccelerationRange) {
        super();
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        // Fixed here rather than passed in, so the revision byte that fromData skips never reaches
        // an instance.
        this.formatRevision = 0x01;
    }

    @Override
    public String toString() {
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis + ", exerciseType="
                + exerciseType + ", sensorOrientation=" + sensorOrientation + ", filterFrequency="
                + filterFrequency + ", cutoff=" + cutoff + ", crossingsPerCount=" + crossingsPerCount
                + ", asymmetric=" + asymmetric + ", minRepetitionDuration=" + minRepetitionDuration
                + ", maxRepetitionDuration=" + maxRepetitionDuration + ", minAccelerationRange="
                + minAccelerationRange + ", maxAccelerationRange=" + maxAccelerationRange
                + ", formatRevision=" + formatRevision + "]";
    }

    @Override
    public ActivityType getActivityType() {
        return ActivityType.X_COUNTING;
    }

    // ////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////

    /**
     * WF X Counting characteristic
     * 
     * Position Part:
     * <ul>
     * <li>uint8 ExerciseType/Asymmetric</li>
     * <li>uint8 Axis</li>
     * <li>uint8 Sensor orientation</li>
     * <li>uint8 Filter frequency</li>
     * <li>sint16 Cutoff</li>
     * <li>uint8 Crossing per count</li>
     * <li>uint16 Min repetition duration</li>
     * <li>uint16 Max repetition duration</li>
     * <li>uint16 Min acceleration range</li>
     * <li>uint16 Max acceleration range</li>
     * </ul>
     */
    static CalibrationDataXCount fromData(byte[] data80, byte[] data81) {

        // The decoder reads sequentially in the order the javadoc lists; moving any of these calls
        // shifts every later field.
        Decoder decoder = new Decoder(data80);

        int flags = decoder.uint8();    // uint8	ExerciseType/Asymmetric flags
        // Only bits 0, 1 and 7 of the flags byte are examined; all other bits are ignored.
        boolean asymmetric = ((flags & 0x02) != 0);  // b1 = 1 = asymmetrical exercise(eg.pushupswithrotation)
        
        boolean hasExtendedData = ((flags & 0x80) != 0);    // b7 = 1 = has additional data

        // Bit 0 alone picks the type here: set gives POSITION (1), clear gives REPETITIVE_MOTION
        // (2). Type 3 cannot be expressed in this byte and is restored only by the part 1 override
        // below.
        int exerciseType = (flags & 0x01) != 0? WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION
                : WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;

        int axis = decoder.uint8();    // uint8	Axis
        int sensorOrientation = decoder.uint8();                // uint8	Sensor orientation
        int filterFrequency = decoder.uint8();                  // uint8	Filter frequency
        int cutoff = decoder.sint16();                          // sint16	Cutoff
        int crossingsPerCount = decoder.uint8();                // uint8	Crossing per count
        int minRepetitionDuration = decoder.uint16();           // uint16	Min repetition duration
        int maxRepetitionDuration = decoder.uint16();           // uint16	Max repetition duration
        int minAccelerationRange = decoder.uint16();            // uint16	Min acceleration range
        int maxAccelerationRange = decoder.uint16();            // uint16	Max acceleration range

        // data81 is opened only when bit 7 was set. Otherwise its contents are ignored and the
        // type derived from bit 0 stands.
        if (hasExtendedData) {
            
            // Part 1 is read with a fresh decoder from its own start, and each of its bytes is
            // optional. An empty part keeps the bit-0 type, and a one-byte part only skips the
            // revision.
            decoder = new Decoder(data81);
            
            if (decoder.remaining() > 0) {
                // WF specific format revision, skipped
                decoder.uint8();
            }
            
            if (decoder.remaining() > 0) {
                // WF specific exercise type
                exerciseType = decoder.uint8();
            }
        }

        return new CalibrationDataXCount("fromData", axis, exerciseType, sensorOrientation,
                filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration,
                maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
    }

    /**
     * Part numbers match fromData's two arguments: 0 gives the main layout of 1+1+1+1+2+1+2+2+2+2
     * = 15 bytes, 1 gives the two-byte extension. Any other part throws AssertionError.
     */
    @Override
    public byte[] getData(int part) {
        try {
            switch (part) {
            case 0:
                // Flags byte: bit 0 = position exercise, bit 1 = asymmetric,
                // bit 7 = WF extended data follows in part 1
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Bit 7 is always set, so a reader that follows fromData always consults part 1.
                // Bit 0 is set only for exercise type 1. Example: PushUpsWithRotation (type 2,
                // asymmetric) gives 0x00 | 0x02 | 0x80 = 0x82.
                baos.write((exerciseType == 1 ? 0x01 : 0x00) | (asymmetric ? 0x02 : 0x00)
                        | 0x80 /* bit 7 flag for WF extended */);

                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so axis,
                // orientation, filter frequency and crossings per count must already lie in
                // 0..255.
                baos.write(axis);
                baos.write(sensorOrientation);
                baos.write(filterFrequency);
                // Multi-byte fields go through the little-endian encoders. Cutoff is encoded as
                // signed; the two durations and two acceleration ranges are encoded as unsigned.
                baos.write(Encode.sint16_LE(cutoff));
                baos.write(crossingsPerCount);
                baos.write(Encode.uint16_LE(minRepetitionDuration));
                baos.write(Encode.uint16_LE(maxRepetitionDuration));
                baos.write(Encode.uint16_LE(minAccelerationRange));
                baos.write(Encode.uint16_LE(maxAccelerationRange));
                return baos.toByteArray();

            case 1:
                // WF Specific
                baos = new ByteArrayOutputStream();
                // The revision comes first and the exercise type second, matching fromData, which
                // skips the first byte and takes the second as the type.
                baos.write(formatRevision);
                baos.write(exerciseType);
                return baos.toByteArray();

            default:
                throw new AssertionError("Invalid part " + part);
            }
        } catch (IOException e) {
            // write(byte[]) is inherited from OutputStream and declares IOException, although a
            // ByteArrayOutputStream does not raise it. The checked exception becomes an
            // AssertionError so callers need not handle it.
            throw new AssertionError(e.getMessage());
        }
    }

    // ////////////////////////////////////////////
    // Serialisation
    // ////////////////////////////////////////////

    private static final String FLD_AXIS = "a";
    /**
     * serialize and deserialize share these keys. If one is renamed, strings written under the old
     * key make deserialize return null. tag and formatRevision have no key.
     */
    private static final String FLD_EXERCISE_TYPE = "b";
    private static final String FLD_SENSOR_ORIENTATION = "c";
    private static final String FLD_FILTER_FREQUENCY = "d";
    private static final String FLD_CUTOFF = "e";
    private static final String FLD_CROSSINGS_PER_COUNT = "f";
    private static final String FLD_ASYMMETRIC = "g";
    private static final String FLD_MIN_REPETITION_DURATION = "h";
    private static final String FLD_MAX_REPETITION_DURATION = "i";
    private static final String FLD_MIN_ACCELERATION_RANGE = "j";
    private static final String FLD_MAX_ACCELERATION_RANGE = "k";

    @Override
    public String serialize() {
        try {
            // Writes all eleven calibration values but not tag or formatRevision, so deserialize
            // rebuilds the revision as 0x01 and the tag as "deserialize".
            JSONObject jo = new JSONObject();
            jo.put(FLD_AXIS, axis);
            jo.put(FLD_EXERCISE_TYPE, exerciseType);
            jo.put(FLD_SENSOR_ORIENTATION, sensorOrientation);
            jo.put(FLD_FILTER_FREQUENCY, filterFrequency);
            jo.put(FLD_CUTOFF, cutoff);
            jo.put(FLD_CROSSINGS_PER_COUNT, crossingsPerCount);
            jo.put(FLD_ASYMMETRIC, asymmetric);
            jo.put(FLD_MIN_REPETITION_DURATION, minRepetitionDuration);
            jo.put(FLD_MAX_REPETITION_DURATION, maxRepetitionDuration);
            jo.put(FLD_MIN_ACCELERATION_RANGE, minAccelerationRange);
            jo.put(FLD_MAX_ACCELERATION_RANGE, maxAccelerationRange);
            return jo.toString();
        } catch (JSONException e) {
            // A JSONException is logged and turned into a null result rather than thrown, so
            // callers must check for null.
            L.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every key is required: getInt and getBoolean throw JSONException for a missing or
     * unconvertible value, and the call then returns null rather than a partial instance. Because
     * the constructor always sets revision 0x01 and equals ignores tag, deserialize(x.serialize())
     * equals x.
     */
    static ActivityControl.CalibrationData deserialize(String data) {
        try {
            JSONObject jo = new JSONObject(data);
            int axis = jo.getInt(FLD_AXIS);
            int exerciseType = jo.getInt(FLD_EXERCISE_TYPE);
            int sensorOrientation = jo.getInt(FLD_SENSOR_ORIENTATION);
            int filterFrequency = jo.getInt(FLD_FILTER_FREQUENCY);
            int cutoff = jo.getInt(FLD_CUTOFF);
            int crossingsPerCount = jo.getInt(FLD_CROSSINGS_PER_COUNT);
            boolean asymmetric = jo.getBoolean(FLD_ASYMMETRIC);
            int minRepetitionDuration = jo.getInt(FLD_MIN_REPETITION_DURATION);
            int maxRepetitionDuration = jo.getInt(FLD_MAX_REPETITION_DURATION);
            int minAccelerationRange = jo.getInt(FLD_MIN_ACCELERATION_RANGE);
            int maxAccelerationRange = jo.getInt(FLD_MAX_ACCELERATION_RANGE);

            return new CalibrationDataXCount("deserialize", axis, exerciseType, sensorOrientation,
                    filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration,
                    maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        } catch (JSONException e) {
            L.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ////////////////////////////////////////////
    // Build Calibration
    // ////////////////////////////////////////////

    static CalibrationDataXCount fromBuiltIn(CalibrationDataFactory.BuiltInXMotionType type) {
        
        // WF Specific
        
        switch (type) {
        
        // Each case returns a new instance tagged with the enum name. The repetitive cases pick a
        // single axis and set the thresholds, filter frequency and crossings per count. The
        // position cases, from Plank onward, select all three axes and a required orientation, and
        // set every numeric threshold to zero.
        case AbdominalCrunches:
            return new CalibrationDataXCount(type.name(), WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 1, 
                    -20, 1, false, 90, 260, 20, 160);
        
        case ChairStepUps:
            return new CalibrationDataXCount(type.name(), 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    2, -155, 2, false, 65, 525, 80, 280);
        
        case RunningInPlace:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    2, -200, 1, false, 20, 45, 80, 250);
        
        case JumpingJacks:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    2, -175, 2, false, 50, 150, 160, 280);
        
        case ForLunges:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -140, 1, false, 125, 320, 25, 85);
        
        case PushUps:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -125, 1, false, 75, 300, 15, 90);

        // This is the only built-in with asymmetric set to true and the only one with a positive
        // cutoff; its flags byte encodes as 0x82.
        case PushUpsWithRotation:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, 60, 1, true, 175, 540, 70, 125);
            
        case Squats:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -40, 1, false, 120, 450, 30, 140);
            
        case TricepsDips:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -130, 1, false, 100, 390, 20, 100);
            
        case MountainClimbers:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    2, -88, 1, false, 30, 150, 55, 170);
            
        case BoxSquat:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -20, 1, false, 135, 300, 20, 150);
            
        case WallPushUps: 
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -20, 1, false, 80, 380, 20, 100);
            
        case BentLegRaises:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -140, 1, false, 150, 400, 30, 85);
            
        case PlieSquats:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -20, 1, false, 160, 400, 35, 130);
            
        case DiamondPushUps:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -125, 1, false, 75, 300, 15, 110);
            
        case BearCrawls:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -5, 1, false, 30, 200, 10, 50);
            
        case Skipping:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -150, 1, false, 35, 60, 75, 300);
            
        case OneLegDeadLifts:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -75, 1, false, 180, 550, 70, 220);
            
        case WidePushUps:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE, 
                    1, -125, 1, false, 75, 400, 20, 220);
        // Position cases leave every threshold at 0. getData still writes those zeros and sets bit
        // 0 because the type is 1, giving flags 0x01 | 0x80 = 0x81.
        case Plank:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN, 
                    0, 0, 0, false, 0, 0, 0, 0);
            
        // Accepts either right-electrode orientation through the OR of two flags, 4 | 8 = 12.
        case SidePlank:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_UP | 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_DOWN, 
                    0, 0, 0, false, 0, 0, 0, 0);
            
        case WallSit:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_TOP_UP, 
                    0, 0, 0, false, 0, 0, 0, 0);
            
        case BirdDog:
            return new CalibrationDataXCount(type.name(),
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | 
                    WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z, 
                    WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION, 
                    WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN, 0, 0, 0, false, 0, 0, 0, 0);
            
        // Reached by any motion type without a case above, so a new enum value without a matching
        // case here throws AssertionError.
        default:
            throw new AssertionError(type.name());
        }
    }

    /**
     * Mixes the same twelve fields that equals compares, excluding tag, so equal instances hash
     * alike. 1231 and 1237 are the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance never equals an object of any other class, even
        // another CalibrationData.
        if (getClass() != obj.getClass())
            return false;
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (asymmetric != other.asymmetric)
            return false;
        if (axis != other.axis)
            return false;
        if (crossingsPerCount != other.crossingsPerCount)
            return false;
        if (cutoff != other.cutoff)
            return false;
        if (exerciseType != other.exerciseType)
            return false;
        if (filterFrequency != other.filterFrequency)
            return false;
        if (formatRevision != other.formatRevision)
            return false;
        if (maxAccelerationRange != other.maxAccelerationRange)
            return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration)
            return false;
        if (minAccelerationRange != other.minAccelerationRange)
            return false;
        if (minRepetitionDuration != other.minRepetitionDuration)
            return false;
        if (sensorOrientation != other.sensorOrientation)
            return false;
        return true;
    }
}
