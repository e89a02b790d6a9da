package com.garmin.fit;

/**
 * Implementation of WahooSegmentLeaderboardEntry messages.
 */
public class WahooSegmentLeaderboardEntryMesg extends Mesg {

    /**
     * message_index uses field number 254, and the other fields are numbered 0 to 6.
     */
    public static final int MessageIndexFieldNum = 254;
    public static final int NameFieldNum = 0;
    public static final int TypeFieldNum = 1;
    public static final int GroupPrimaryKeyFieldNum = 2;
    public static final int ActivityIdFieldNum = 3;
    public static final int SegmentTimeFieldNum = 4;
    public static final int ActivityIdStringFieldNum = 5;
    public static final int SegmentUuidFieldNum = 6;

    protected static final Mesg segmentLeaderboardEntryMesg;

    static {
        // Message number 65282 must match the number that the no-argument constructor passes to
        // Factory.createMesg.
        segmentLeaderboardEntryMesg = new Mesg("WahooSegmentLeaderboardEntryMesg", 65282);
        segmentLeaderboardEntryMesg.addField(new Field("message_index", MessageIndexFieldNum, 132, 1, 0, "", false, Profile.Type.UINT16));
	  segmentLeaderboardEntryMesg.addField(new Field("name", NameFieldNum, 7, 1, 0, "", false, Profile.Type.STRING));
	  segmentLeaderboardEntryMesg.addField(new Field("type", TypeFieldNum, 0, 1, 0, "", false, Profile.Type.ENUM));
	  segmentLeaderboardEntryMesg.addField(new Field("group_primary_key", GroupPrimaryKeyFieldNum, 134, 1, 0, "", false, Profile.Type.UINT32));
	  segmentLeaderboardEntryMesg.addField(new Field("activity_id", ActivityIdFieldNum, 134, 1, 0, "", false, Profile.Type.UINT32));
	  // segment_time has scale 1000 and units s, so 12.345 s is stored as 12345 in the UINT32.
	  segmentLeaderboardEntryMesg.addField(new Field("segment_time", SegmentTimeFieldNum, 134, 1000, 0, "s", false, Profile.Type.UINT32));
	  segmentLeaderboardEntryMesg.addField(new Field("activity_id_string", ActivityIdStringFieldNum, 7, 1, 0, "", false, Profile.Type.STRING));
	  segmentLeaderboardEntryMesg.addField(new Field("segment_uuid", SegmentUuidFieldNum, 7, 1, 0, "", false, Profile.Type.STRING));
    }

    /**
     * Construct a new WahooSegmentLeaderboardEntryMesg with all fields defaulted/invalid.
     */
    public WahooSegmentLeaderboardEntryMesg() {
        super(Factory.createMesg(65282));
    }

    /**
     * Construct a new WahooSegmentLeaderboardEntryMesg by deep copying an existing Mesg.
     * All fields are copied, regardless if valid or not.
     *
     * @param mesg Existing mesg to copy
     */
    public WahooSegmentLeaderboardEntryMesg(final Mesg mesg) {
        super(mesg);
    }

    /**
     * Get message_index field
     *
     * @return message_index
     */
    public Integer getMessageIndex() {
        return getFieldIntegerValue(MessageIndexFieldNum, 0, 65535);
    }

    /**
     * Set message_index field
     *
     * @param messageIndex
     */
    public void setMessageIndex(Integer messageIndex) {
        setFieldValue(MessageIndexFieldNum, 0, messageIndex, 65535);
    }

    /**
     * Get name field
     *
     * @return name
     */
    @Override
    public String getName() {
        // This overrides Mesg.getName, so on this class getName returns the name field value.
        return getFieldStringValue(NameFieldNum, 0, 65535);
    }

    /**
     * Set name field
     *
     * @param Name
     */
    public void setName(String Name) {
        setFieldValue(NameFieldNum, 0, Name, 65535);
    }

    /**
     * Get type field
     *
     * @return type
     */
    public SegmentLeaderboardType getType() {
        Short stype = getFieldShortValue(TypeFieldNum, 0, 65535);
        // An unset type returns null before it reaches getByValue.
        if (stype == null) {
            return null;
        }
        return SegmentLeaderboardType.getByValue(stype);
    }

    /**
     * Set type field
     */
    public void setType(SegmentLeaderboardType SLFType) {
        // SLFType must be non-null, because its value field is read directly and null throws
        // NullPointerException.
        setFieldValue(TypeFieldNum, 0, SLFType.value, 65535);
    }

    /**
     * Get group_primary_key field
     *
     * @return group_primary_key
     */

    public Long getGroupPrimaryKey() {
        // This returns a Long because the field is UINT32, whose largest value 4294967295 exceeds
        // Integer.MAX_VALUE.
        return getFieldLongValue(GroupPrimaryKeyFieldNum, 0, 65535);
    }

    /**
     * Set group_primary_key field
     */
    public void setGroupPrimaryKey(Long GPKey) {
        setFieldValue(GroupPrimaryKeyFieldNum, 0, GPKey, 65535);
    }

    /**
     * Get activity_id field
     *
     * @return activity_id
     */

    public Long getActivityId() {
        return getFieldLongValue(ActivityIdFieldNum, 0, 65535);
    }

    /**
     * Set activity_id field
     */
    public void setActivityId(Long ActId) {
        setFieldValue(ActivityIdFieldNum, 0, ActId, 65535);
    }

    /**
     * Get segment_time field
     *
     * @return segment_time
     */

    public Float getSegmentTime() {
        // This returns a Float because of the 1000 scale: a stored 12345 reads back as 12.345
        // seconds.
        return getFieldFloatValue(SegmentTimeFieldNum, 0, 65535);
    }

    /**
     * Set segment_time field
     */
    public void setSegmentTime(Float SegTime) {
        setFieldValue(SegmentTimeFieldNum, 0, SegTime, 65535);
    }

    /**
     * Get activity_id_string field
     *
     * @return activity_id_string
     */

    public String getActivityIdString() {
        return getFieldStringValue(ActivityIdStringFieldNum, 0, 65535);
    }

    /**
     * Set activity_id_string field
     */
    public void setActivityIdString(String ActivityId) {
        setFieldValue(ActivityIdStringFieldNum, 0, ActivityId, 65535);
    }


    /**
     * Get segment_uuid field
     *
     * @return segment_uuid
     */

    public String getSegmentUuid() {
        return getFieldStringValue(SegmentUuidFieldNum, 0, 65535);
    }

    /**
     * Set segment_uuid field
     */
    public void setSegmentUuid(String SegId) {
        setFieldValue(SegmentUuidFieldNum, 0, SegId, 65535);
    }
}
