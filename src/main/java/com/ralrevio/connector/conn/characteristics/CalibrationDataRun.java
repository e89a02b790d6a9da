/*
 * Holds the three coefficients of a quadratic running calibration curve and converts them to and
 * from a binary form and a JSON string. getData writes a type byte followed by a, b and c as
 * 4-byte little-endian floats, and fromData reads them back in the same order. serialize writes a
 * class tag plus a, b and c. deserialize reads only a, b and c and goes through fromCurveParams,
 * which narrows the doubles to float.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.util.QuadraticCurveFitter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves to encode/decode a running CalibrationData.
 */
public class CalibrationDataRun implements ActivityControl.CalibrationData {
    private static final Logger L = new Logger("RunCalibrationData");

    /**
     * Coefficients are kept as float, so double curve parameters lose precision when they are
     * stored.
     */
    private final float mA;
    private final float mB;
    private final float mC;

    /**
     * The leading type byte; fromData accepts only this code.
     */
    private static final int GROUND_CONTACT_TIME_CODE = 0x01;

    private CalibrationDataRun(float a, float b, float c) {
        mA = a;
        mB = b;
        mC = c;
    }

    public float getA() {
        return mA;
    }

    @Override
    public ActivityType getActivityType() {
        return ActivityType.RUNNING;
    }

    public float getB() {
        return mB;
    }

    public float getC() {
        return mC;
    }

    @Override
    public byte[] getData(int sessionId) {

        // Only session 0 produces data; any other session id yields null.
        if (sessionId != 0) {
            return null;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Writes the low byte of the code, so the result is 1 + 3×4 = 13 bytes long.
            baos.write(GROUND_CONTACT_TIME_CODE);
            baos.write(Encode.float4_LE(mA));
            baos.write(Encode.float4_LE(mB));
            baos.write(Encode.float4_LE(mC));

            return baos.toByteArray();

        } catch (Exception e) {
            L.e("getData", e.getMessage());
            e.printStackTrace();
            // Any encoding failure is logged and reported to the caller as null rather than
            // thrown.
            return null;
        }
    }

    @Override
    public String toString() {
        return "RunningCalibration [mA=" + mA + ", mB=" + mB + ", mC=" + mC + "]";
    }

    // *************************************************************** //
    // *************************************************************** //

    public static CalibrationDataRun fromCurveParams(QuadraticCurveFitter.CurveParams params) {
        // Narrowing casts from double to float.
        return new CalibrationDataRun((float) params.getA(), (float) params.getB(), (float) params.getC());
    }

    static CalibrationDataRun fromData(byte[] data) {

        try {
            Decoder decoder = new Decoder(data);

            int type = decoder.uint8();

            // Data carrying any other type code is rejected with null instead of being decoded.
            if (type != GROUND_CONTACT_TIME_CODE) {
                L.e("fromData unexpected type code", type, "only GROUND_CONTACT_TIME_CODE supported", GROUND_CONTACT_TIME_CODE);
                return null;
            }

            // Read order must match the write order in getData: a, b, then c.
            float a = decoder.float4();
            float b = decoder.float4();
            float c = decoder.float4();

            return new CalibrationDataRun(a, b, c);

        } catch (Exception e) {
            // Any decoding exception, such as one from data that is too short, is logged with the
            // raw bytes and turns into null.
            L.e("fromData", e.getMessage(), Arrays.toString(data));
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String serialize() {
        try {
            JSONObject json = new JSONObject();

            // The class tag is written but deserialize does not check it.
            json.put("class", "RunCalibrationData");
            json.put("a", mA);
            json.put("b", mB);
            json.put("c", mC);
            return json.toString();
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked error, so callers of serialize
            // handle no checked exception.
            throw new AssertionError(e.getMessage());
        }
    }

    // *************************************************************** //
    // *************************************************************** //

    public static ActivityControl.CalibrationData deserialize(String value) {
        try {
            JSONObject json = new JSONObject(value);
            double a = json.getDouble("a");
            double b = json.getDouble("b");
            double c = json.getDouble("c");

            // The trailing 0 fills the fourth CurveParams argument; fromCurveParams reads only a,
            // b and c.
            return fromCurveParams(new QuadraticCurveFitter.CurveParams(a, b, c, 0));
        } catch (JSONException e) {
            L.e("fromJson JSONException", e.getMessage());
            e.printStackTrace();
            // Malformed JSON or a missing or non-numeric a, b or c key returns null.
            return null;
        }
    }

}
