package com.garmin.fit;

/**
 * Implementation of WahooId messages.
 */
public class WahooIdMesg extends Mesg {

    /**
     * Field Numbers.
     */
    public static final int DeviceIdFieldNum = 0;
    public static final int WorkoutIdFieldNum = 1;
    public static final int StdWorkoutTypeFieldNum = 2;


    protected static final Mesg wahooIdMesg;
    static {
        // Message number 65281 must match the number that the no-argument constructor passes to
        // Factory.createMesg.
        wahooIdMesg = new Mesg("WahooIdMesg", 65281);
        // Each base-type code matches the Profile.Type on its line: 7 for STRING, 134 for UINT32
        // and 132 for UINT16.
        wahooIdMesg.addField(new Field("device_id", DeviceIdFieldNum, 7, 1, 0, "", false, Profile.Type.STRING));
        wahooIdMesg.addField(new Field("workout_id", WorkoutIdFieldNum, 134, 1, 0, "", false, Profile.Type.UINT32));
        wahooIdMesg.addField(new Field("std_workout_type", StdWorkoutTypeFieldNum, 132, 1, 0, "", false, Profile.Type.UINT16));
    }

    /**
     * Construct a new WahooIdMesg with all fields defaulted/invalid.
     */
    public WahooIdMesg() {
        super(Factory.createMesg(65281));
    }

    /**
     * Construct a new WahooIdMesg by deep copying an existing Mesg.
     * All fields are copied, regardless if valid or not.
     * 
     * @param mesg Existing mesg to copy
     */
    public WahooIdMesg(final Mesg mesg) {
        super(mesg);
    }    

    /**
     * Get device_id field
     *
     * @return device_id
     */
    public String getDeviceId() {
        // The accessors use literal field numbers equal to the FieldNum constants above, so change
        // both together.
        return getFieldStringValue(0);
    }

    /**
     * Set device_id field
     */

    public void setDeviceId(String DeviceId) {
        setFieldValue(0, DeviceId);
    }

    /**
     * Get workout_id field
     *
     * @return workout_id
     */
    public Integer getWorkoutId() {
        return getFieldIntegerValue(1);
    }

    /**
     * Set workout_id field
     */
    public void setWorkoutId(int WorkoutId) {
        // This takes an int although workout_id is UINT32, so only values up to Integer.MAX_VALUE
        // can be passed.
        setFieldValue(1, WorkoutId);
    }


    /**
     * Get std_workout_type field
     *
     * @return std_workout_type
     */
    public Integer getStdWorkoutType() {
        return getFieldIntegerValue(2);
    }

    /**
     * Set std_workout_type field
     */
    public void setStdWorkoutType(int StdWorkoutType) {
        setFieldValue(2, StdWorkoutType);
    }
    
}
