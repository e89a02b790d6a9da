/*
 * Converts and labels measurements between a metric and an imperial system, and describes the
 * value ranges a picker offers for each kind of quantity. Quantities are identified by the int
 * type codes and systems by the two unit codes, and callers pass both to convert, format or the
 * name lookups. format assumes metric input and converts it before handing off to formatOriginal,
 * which builds the localized display text. valuesForUnit returns a key/value map that is read
 * through the kKey constants. The only shared state read is the user's chosen system, fetched from
 * UserDefaults when unitTypeName gets no system argument.
 */
package com.qualario.jetblackpro.utils;

import android.text.TextUtils;

import com.qualario.jetblackpro.models.UserDefaults;

import java.util.HashMap;
import java.util.Locale;

public class Units {
    /**
     * System codes: every converter treats a system it does not recognise as a no-op and returns
     * the input unchanged.
     */
    final static public int IRCUnitMetric       = 0;
    final static public int IRCUnitImperial     = 1;

    /**
     * Quantity type codes. convert handles only distance, weight, bike weight, height and speed,
     * and formatOriginal handles only those five too, so energy, heart rate, scale, calories,
     * cadence and power get labels or picker ranges but no conversion.
     */
    final static public int IRCUnitTypeDistance         = 0;
    final static public int IRCUnitTypeWeight           = 1;
    final static public int IRCUnitTypeHeight           = 2;
    final static public int IRCUnitTypeSpeed            = 3;
    final static public int IRCUnitTypeWeightForBike    = 4;
    final static public int IRCUnitTypeEnergy           = 5;
    final static public int IRCUnitTypeHeartRate        = 6;
    final static public int IRCUnitTypeScale            = 7;
    final static public int IRCUnitTypeCalories         = 8;
    final static public int IRCUnitTypeCadence          = 9;
    final static public int IRCUnitTypePower            = 10;

    /**
     * Imperial height is kept as decimal feet, not inches, so 30.48 turns feet straight into
     * centimetres; the speed code uses 0.6213712, the reciprocal of distanceConvert, inline.
     */
    final static public float distanceConvert = 1.609344f;   //convert miles to kilometers  (km = miles * 1.609344)
    final static public float weightConvert   = 2.2046225f;  //convert kg to lbs ( lbs = kg * 2.2046225 );
    final static public float heightConvert   = 30.48f;      //convert feet to cm ( cm =  feet * 30.48 );

    /**
     * Map keys filled by createValueForUnit; the 1 and 2 entries describe the two parts of a
     * compound value such as feet and inches.
     */
    final static public String kKeyName               = "name";
    final static public String kKeyUnit1              = "unit1";
    final static public String kKeyUnit2              = "unit2";
    final static public String kKeyStartValue1        = "min1";
    final static public String kKeyEndValue1          = "max1";
    final static public String kKeyStartValue2        = "min2";
    final static public String kKeyEndValue2          = "max2";
    final static public String kKeyIncrementValue1    = "incr1";
    final static public String kKeyIncrementValue2    = "incr2";

    /**
     * Here unitType picks the system and unit picks the quantity type. The first switch fills in
     * system-dependent ranges; the second runs for any system and overwrites the map for energy,
     * heart rate and scale. Any other combination, including speed or an unknown system, returns
     * an empty map rather than null. Example: metric weight gives name Weight, unit2 Kg, min1 0,
     * max1 30, min2 0, max2 9, incr1 1, incr2 1.
     */
    static public HashMap<String,Object> valuesForUnit(int unitType,int unit,String name)  {

        HashMap<String,Object> dict = new HashMap<String,Object> ();

        if (unitType == IRCUnitMetric) {

            switch (unit) {
                case IRCUnitTypeDistance:
                    dict = createValueForUnit("Distance","","Km",0,Integer.MAX_VALUE,0,0,0,0);
                    break;
                case IRCUnitTypeWeight:
                    dict = createValueForUnit("Weight","","Kg",0,30,0,9,1,1);
                    break;
                case IRCUnitTypeHeight:
                    dict = createValueForUnit("Height","","cm",0,30,0,9,1,1);
                    break;
                default:
                    break;
            }
        } else if (unitType == IRCUnitImperial){

            switch (unit) {
                case IRCUnitTypeDistance:
                    dict = createValueForUnit("Distance","","mile",0,Integer.MAX_VALUE,0,0,0,0);
                    break;
                case IRCUnitTypeWeight:
                    dict = createValueForUnit("Weight","","lbs",0,79,0,9,1,1);
                    break;
                case IRCUnitTypeHeight:
                    //feet and inches
                    dict = createValueForUnit("Height","ft","in",0,20,0,12,0,0);
                    break;
                default:
                    break;
            }
        }


        switch (unit) {
            case IRCUnitTypeEnergy:
                dict = createValueForUnit("Calories","","KCal",0,100,0,90,1,10);
                break;
            case IRCUnitTypeHeartRate:
                dict = createValueForUnit("Resting Heart Rate","BPM","",20,150,0,0,1,1);
                break;
            case IRCUnitTypeScale:
                // TextUtils.isEmpty is true for null as well as an empty string, so both fall back
                // to the label Scale.
                if (TextUtils.isEmpty(name)) {
                    name = "Scale";
                }
                dict = createValueForUnit(name,"","",1,10,0,0,1,0);
                break;
            default:
                break;
        }

        return dict;
    }

    /**
     * The ints are autoboxed as Integer values in a new map on each call, so a caller may change
     * the result without affecting later calls.
     */
    static private HashMap<String,Object> createValueForUnit(String name, String unit1, String unit2, int startValue1, int endValue1, int startValue2, int endValue2,int incr1,int incr2) {

        HashMap<String,Object> info = new HashMap<String, Object>();
        info.put(kKeyName,name);
        info.put(kKeyUnit1,unit1);
        info.put(kKeyUnit2,unit2);
        info.put(kKeyStartValue1,startValue1);
        info.put(kKeyEndValue1,endValue1);
        info.put(kKeyStartValue2,startValue2);
        info.put(kKeyEndValue2,endValue2);
        info.put(kKeyIncrementValue1,incr1);
        info.put(kKeyIncrementValue2,incr2);

        return info;
    }

    /**
     * Dispatches on the quantity type; bike weight shares the weight factor, and any other type
     * comes back unchanged. Example: convert(10, metric, imperial, distance) is 10 / 1.609344,
     * about 6.21 miles.
     */
    static public float convert(float value, int fromUnit, int toUnit, int type){

        float result = value;
        switch (type) {
            case IRCUnitTypeDistance:
                result = convertDistance(value, fromUnit, toUnit);
                break;
            case IRCUnitTypeHeight:
                result = convertHeight(value, fromUnit, toUnit);
                break;
            case IRCUnitTypeWeight:
            case IRCUnitTypeWeightForBike:
                result = convertWeight(value, fromUnit, toUnit);
                break;
            case IRCUnitTypeSpeed:
                result = convertSpeed(value, fromUnit, toUnit);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns {feet, inches}, where the int cast drops the fraction of the decimal feet. Example:
     * 180 cm is 180 / 30.48 = 5.906 ft, giving 5 feet and 0.906 * 12 = 10.87 inches; the inches
     * are not rounded here.
     */
    static public float[] convertHeightMetricToImperial(float valueInMetric){

        float valueInImperial = Units.convert(valueInMetric,IRCUnitMetric,IRCUnitImperial,IRCUnitTypeHeight);
        float feets  =  (int) valueInImperial;
        float inches = (valueInImperial-feets) * 12;

        return new float[]{feets,inches};
    }

    /**
     * Inverse of the split above: 5 ft 10 in becomes 5 + 10/12 = 5.833 ft, and times 30.48 that is
     * 177.8 cm.
     */
    static public float convertHeightImperialToMetric(float feets, float inches){

        float totalImperalUnits = feets+inches/12;
        return Units.convert(totalImperalUnits,IRCUnitImperial,IRCUnitMetric,IRCUnitTypeHeight);
    }

    /**
     * Uses the system currently stored in UserDefaults and delegates to the overload below.
     */
    static public String unitTypeName(int type){
        return unitTypeName(type, UserDefaults.getInstance().unit());
    }

    /**
     * Returns null when the type has no label, or when a system-dependent type gets an unknown
     * system; heart rate, cadence, calories and power ignore the system.
     */
    static public String unitTypeName(int type,int unit) {

        String typeName = null;
        switch (type) {
            case IRCUnitTypeDistance:
                if (unit == IRCUnitMetric) {
                    typeName = "Km";
                } else if (unit == IRCUnitImperial){
                    typeName = "mile";
                }
                break;
            case IRCUnitTypeWeight:
                if (unit == IRCUnitMetric) {
                    typeName = "Kg";
                } else if (unit == IRCUnitImperial){
                    typeName = "lbs";
                }
                break;
            case IRCUnitTypeHeight:
                if (unit == IRCUnitMetric) {
                    typeName = "cm";
                } else if (unit == IRCUnitImperial){
                    typeName = "\"";
                }
                break;
            case IRCUnitTypeSpeed:
                if (unit == IRCUnitMetric) {
                    typeName = "Km/h";
                } else if (unit == IRCUnitImperial){
                    typeName = "mph";
                }
                break;
            case IRCUnitTypeHeartRate:
                typeName = "bpm";
                break;
            case IRCUnitTypeCadence:
                typeName = "rpm";
                break;
            case IRCUnitTypeCalories:
                typeName = "Kcal";
                break;
            case IRCUnitTypePower:
                typeName = "W";
                break;
            default:
                break;
        }

        return typeName;
    }

    /**
     * Display name of a system, or null for any other code.
     */
    static public String unitName(int unit) {

        String unitName = null;
        switch (unit) {
            case IRCUnitMetric:
                unitName = "Metric";
                break;
            case IRCUnitImperial:
                unitName = "Imperial";
                break;

            default:
                break;
        }

        return unitName;
    }

    /**
     * The value must be metric, and unitType names the target system. Example: format(70,
     * imperial, weight) converts to 154.32, which formatOriginal prints as "154 lbs".
     */
    static public String format(float value, int unitType, int type) {

        //value is metric; convert it to the requested unit type
        float v = convert(value, IRCUnitMetric, unitType, type);

        return formatOriginal(v, unitType, type);
    }

    /**
     * Formats a value already in the target system using the default locale, so decimals may use a
     * comma; %3.x only sets a minimum width of three characters. Unknown types or systems fall
     * through to "---".
     */
    static public String formatOriginal(float value, int unitType, int type) {

        switch (type) {
            case IRCUnitTypeDistance:
                if (unitType == IRCUnitMetric) {
                    return String.format(Locale.getDefault(),"%3.1f Km", value);
                } else if (unitType == IRCUnitImperial){
                    return String.format(Locale.getDefault(),"%3.1f mile", value);
                }
                break;
            case IRCUnitTypeWeight:
                if (unitType == IRCUnitMetric) {
                    return String.format(Locale.getDefault(),"%3.0f Kg", value);
                } else if (unitType == IRCUnitImperial){
                    return String.format(Locale.getDefault(),"%3.0f lbs", value);
                }
                break;
            case IRCUnitTypeHeight:
                if (unitType == IRCUnitMetric) {
                    return String.format(Locale.getDefault(),"%3.0f cm", value);
                } else if (unitType == IRCUnitImperial){
                    // The value here is decimal feet: 5.906 splits into feet 5 and inches 10.87,
                    // which %.0f rounds to 11, printing as   5'11".
                    float feet = (int) value;
                    return String.format(Locale.getDefault(),"%3.0f'%.0f\"", feet, (value-feet)*12);
                }
                break;
            case IRCUnitTypeWeightForBike:
                if (unitType == IRCUnitMetric) {
                    return String.format(Locale.getDefault(),"%3.1f Kg", value);
                } else if (unitType == IRCUnitImperial){
                    return String.format(Locale.getDefault(),"%3.1f lbs", value);
                }
                break;
            case IRCUnitTypeSpeed:
                if (unitType == IRCUnitMetric) {
                    return String.format(Locale.getDefault(),"%3.0f Km/h", value);
                } else if (unitType == IRCUnitImperial){
                    return String.format(Locale.getDefault(),"%3.0f mph", value);
                }
                break;
        }

        return "---";
    }

    /**
     * Same-system pairs and unknown codes leave the value as is; only metric to imperial divides
     * by 1.609344, and only imperial to metric multiplies by it.
     */
    static private float convertDistance(float value, int fromUnit, int toUnit) {

        float result = value;

        switch (fromUnit) {
            case IRCUnitMetric:
                if (toUnit == IRCUnitMetric)    result = value;
                else if (toUnit == IRCUnitImperial) result = value / distanceConvert;
                break;
            case IRCUnitImperial:
                if (toUnit == IRCUnitImperial)  result = value;
                else if (toUnit == IRCUnitMetric)   result = value * distanceConvert;
                break;
        }

        return result;
    }

    /**
     * Takes metres rather than a source system: 5000 m gives 5 km for metric, or 5 / 1.609344 =
     * 3.11 miles for imperial; an unknown system returns the metres unchanged.
     */
    static public float convertDistanceFromMeter(float value,int toUnit){

        float result = value;

        switch (toUnit) {
            case IRCUnitMetric:
                result = (value / 1000);
                break;
            case IRCUnitImperial:
                result = (value /1000) / distanceConvert;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * The early return handles same-system calls. Example: 70 kg times 2.2046225 is 154.32 lbs,
     * and 154.32 lbs divided by the same factor is 70 kg again.
     */
    static private float convertWeight(float value, int fromUnit, int toUnit) {

        float result = value;

        if (fromUnit == toUnit) return result;

        switch (fromUnit) {
            case IRCUnitMetric:
                if (toUnit == IRCUnitImperial)   result = value * weightConvert;
                break;
            case IRCUnitImperial:
                if (toUnit == IRCUnitMetric) result = value / weightConvert;
                break;
        }

        return result;
    }

    /**
     * Converts only between decimal feet and centimetres: 6 ft times 30.48 is 182.88 cm.
     */
    static private float convertHeight(float value, int fromUnit, int toUnit) {

        float result = value;

        if (fromUnit == toUnit) return result;

        switch (fromUnit) {
            case IRCUnitMetric:
                if (toUnit == IRCUnitImperial)   result = value / heightConvert;
                break;
            case IRCUnitImperial:
                if (toUnit == IRCUnitMetric)     result = value * heightConvert;
                break;
        }

        return result;
    }

    /**
     * Treats the metric side as km/h: 100 km/h times 0.6213712 is 62.14 mph, and the same or an
     * unknown system keeps the value.
     */
    static private float convertSpeed(float value, int fromUnit, int toUnit) {

        float result = value;

        //km/h to mph ( mph = km/h * 0.6213712 )
        switch (fromUnit) {
            case IRCUnitMetric:
                if (toUnit == IRCUnitImperial)   result = value * 0.6213712f;
                break;
            case IRCUnitImperial:
                if (toUnit == IRCUnitMetric)     result = value / 0.6213712f;
                break;
        }

        return result;
    }

    /**
     * The input is metres per second: 10 m/s times 3.6 is 36 km/h, and 36 times 0.6213712 is 22.37
     * mph; an unknown system leaves the m/s value unchanged.
     */
    static public float convertSpeedFromMetOnSeconds(float value,int toUnit){

        float result = value;

        //m/s to km/h, then to mph for imperial
        switch (toUnit) {
            case IRCUnitMetric:
                result = value * 3.6f;
                break;
            case IRCUnitImperial:
                result = value * 3.6f * 0.6213712f;
                break;
            default:
                break;
        }

        return result;
    }
}
