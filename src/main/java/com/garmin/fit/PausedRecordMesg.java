package com.garmin.fit;

/**
 * Implementation of Paused Record messages.
 */
public class PausedRecordMesg extends RecordMesg {

    protected static final Mesg pausedRecordMesg;
    static {
        pausedRecordMesg = new Mesg("paused_record", 65280);
        
        // Takes every record field definition, so a paused_record carries the same fields and
        // field numbers as a record.
        pausedRecordMesg.fields.addAll(RecordMesg.recordMesg.fields);
    }

    /**
     * Construct a new PausedRecordMesg with all fields defaulted/invalid.
     */
    public PausedRecordMesg() {
        super(Factory.createMesg(65280));
    }

    /**
     * Construct a new PausedRecordMesg by deep copying an existing Mesg.
     * All fields are copied, regardless if valid or not.
     * 
     * @param mesg Existing mesg to copy
     */
    public PausedRecordMesg(final Mesg mesg) {
        super(mesg);
    }
    
}
