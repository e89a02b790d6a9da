/*
 * Maps system string names to the integer codes returned by getCode, with UNKNOWN (0x00) as the
 * result for names that don't match. fromString compares names without regard to case or
 * surrounding spaces, and getCode gives the number to use for the match. The declaration order
 * doesn't follow the codes: one entry sits out of sequence, and two codes sit far above the rest.
 * ordinal() therefore can't stand in for getCode.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * Supported System String keys and their values.
 * 
 * Value Key 0x00 Unknown Received String Key 0x01 systemStringStartupCopyright 0x02 systemStringStartupRights 0x03
 * systemStringInitialURL 0x04 systemStringSearchInform 0x05 systemStringFactoryResetAsk 0x06 systemStringAlertConnectionFoundInform
 * 0x07 systemStringAlertConnectionLostInform 0x08 systemStringSyncInform 0x09 systemStringSoftwareUpdateInform 0x0A
 * systemStringAlertBatteryLowInform 0x0B systemStringAlertAutoPowerDownTap 0x0C systemStringCalendarDayOfWeekFullSun 0x0D
 * systemStringCalendarDayOfWeekFullMon 0x0E systemStringCalendarDayOfWeekFullTue 0x0F systemStringCalendarDayOfWeekFullWed 0x10
 * systemStringCalendarDayOfWeekFullThu 0x11 systemStringCalendarDayOfWeekFullFri 0x12 systemStringCalendarDayOfWeekFullSat 0x13
 * systemStringCalendarDayOfWeekAbbrSun 0x14 systemStringCalendarDayOfWeekAbbrMon 0x15 systemStringCalendarDayOfWeekAbbrTue 0x16
 * systemStringCalendarDayOfWeekAbbrWed 0x17 systemStringCalendarDayOfWeekAbbrThu 0x18 systemStringCalendarDayOfWeekAbbrFri 0x19
 * systemStringCalendarDayOfWeekAbbrSat 0x1A systemStringCalendarMonthAbbrJan 0x1B systemStringCalendarMonthAbbrFeb 0x1C
 * systemStringCalendarMonthAbbrMar 0x1D systemStringCalendarMonthAbbrApr 0x1E systemStringCalendarMonthAbbrMay 0x1F
 * systemStringCalendarMonthAbbrJun 0x20 systemStringCalendarMonthAbbrJul 0x21 systemStringCalendarMonthAbbrAug 0x22
 * systemStringCalendarMonthAbbrSep 0x23 systemStringCalendarMonthAbbrOct 0x24 systemStringCalendarMonthAbbrNov 0x25
 * systemStringCalendarMonthAbbrDec 0x26 systemStringTotalWeeklyVariableName 0x27 systemStringTotalWeeklyVariableValue 0x28
 * systemStringTotalWeeklyVariableUnits 0x29 systemStringLanguageLocale 0x2A systemStringLanguageName 0x2B systemStringDeviceSerialNumber
 * 0x2C systemStringSoftwareVersion 0x2D systemStringAlertAutoPowerDownInform 0x2E systemStringSystemTime 0x2F systemStringSystemDate
 * 0x30 systemStringSoftwareUpdateSuccessfulInform 0x31 systemStringSoftwareUpdateFailedInform 0x32 systemStringAlertCloseInstruct 0x33
 * systemStringInitialInform 0x34 systemStringGoal 0x35 systemStringWeekAverge 0x36 systemStringMeasurementSteps 0x37
 * systemStringMeasurementMeters 0x38 systemStringMeasurementMeterAbbrU 0x39 systemStringMeasurementMeterAbbrL 0x3A
 * systemStringMeasurementKilometers 0x3B systemStringMeasurementKilometerAbbrU 0x3C systemStringMeasurementKilometerAbbrL 0x3D
 * systemStringMeasurementFeet 0x3E systemStringMeasurementFeetAbbr 0x3F systemStringMeasurementMile 0x40 systemStringMeasurementMileAbbr
 * 0x41 systemStringMeasurementCalories 0x42 systemStringMeasurementSleep 0x43 systemStringMeasurementTotal 0x44
 * systemStringMeasurementLap 0x45 systemStringActivitySavingInform 0x46 systemStringInstructTap
 */
enum DisplaySystemStringKey {
    
    // @formatter:off
    systemStringStartupCopyright(0x01),
    systemStringStartupRights(0x02),
    systemStringInitialURL(0x03),
    systemStringSearchInform(0x04),
    systemStringFactoryResetAsk(0x05),
    systemStringAlertConnectionFoundInform(0x06),
    systemStringAlertConnectionLostInform(0x07),
    systemStringSyncInform(0x08),
    systemStringSoftwareUpdateInform(0x09),
    systemStringAlertBatteryLowInform(0x0A),
    systemStringAlertAutoPowerDownTap(0x0B),
    /**
     * Its code is 0x2D, but it sits after 0x0B. The run from 0x0C continues below, and 0x2D is
     * skipped between systemStringSoftwareVersion (0x2C) and systemStringSystemTime (0x2E). No two
     * constants share a code.
     */
    systemStringAlertAutoPowerDownInform(0x2D),
    systemStringCalendarDayOfWeekFullSun(0x0C),
    systemStringCalendarDayOfWeekFullMon(0x0D),
    systemStringCalendarDayOfWeekFullTue(0x0E),
    systemStringCalendarDayOfWeekFullWed(0x0F),
    systemStringCalendarDayOfWeekFullThu(0x10),
    systemStringCalendarDayOfWeekFullFri(0x11),
    systemStringCalendarDayOfWeekFullSat(0x12),
    systemStringCalendarDayOfWeekAbbrSun(0x13),
    systemStringCalendarDayOfWeekAbbrMon(0x14),
    systemStringCalendarDayOfWeekAbbrTue(0x15),
    systemStringCalendarDayOfWeekAbbrWed(0x16),
    systemStringCalendarDayOfWeekAbbrThu(0x17),
    systemStringCalendarDayOfWeekAbbrFri(0x18),
    systemStringCalendarDayOfWeekAbbrSat(0x19),
    systemStringCalendarMonthAbbrJan(0x1A),
    systemStringCalendarMonthAbbrFeb(0x1B),
    systemStringCalendarMonthAbbrMar(0x1C),
    systemStringCalendarMonthAbbrApr(0x1D),
    systemStringCalendarMonthAbbrMay(0x1E),
    systemStringCalendarMonthAbbrJun(0x1F),
    systemStringCalendarMonthAbbrJul(0x20),
    systemStringCalendarMonthAbbrAug(0x21),
    systemStringCalendarMonthAbbrSep(0x22),
    systemStringCalendarMonthAbbrOct(0x23),
    systemStringCalendarMonthAbbrNov(0x24),
    systemStringCalendarMonthAbbrDec(0x25),
    systemStringTotalWeeklyVariableName(0x26),
    systemStringTotalWeeklyVariableValue(0x27),
    systemStringTotalWeeklyVariableUnits(0x28),
    systemStringLanguageLocale(0x29),
    systemStringLanguageName(0x2A),
    systemStringDeviceSerialNumber(0x2B),
    systemStringSoftwareVersion(0x2C),
    /**
     * Ordinal and code drift apart here. systemStringSoftwareVersion has ordinal 44 and code 0x2C
     * (44), while this constant has ordinal 45 and code 0x2E (46). For example, systemStringGoal
     * has ordinal 51 but code 0x34 (52).
     */
    systemStringSystemTime(0x2E),
    systemStringSystemDate(0x2F),
    systemStringSoftwareUpdateSuccessfulInform(0x30),
    systemStringSoftwareUpdateFailedInform(0x31),
    systemStringAlertCloseInstruct(0x32),
    systemStringInitialInform(0x33),
    systemStringGoal(0x34),
    systemStringWeekAverge(0x35),
    systemStringMeasurementSteps(0x36),
    systemStringMeasurementMeters(0x37),
    systemStringMeasurementMeterAbbrU(0x38),
    systemStringMeasurementMeterAbbrL(0x39),
    systemStringMeasurementKilometers(0x3A),
    systemStringMeasurementKilometerAbbrU(0x3B),
    systemStringMeasurementKilometerAbbrL(0x3C),
    systemStringMeasurementFeet(0x3D),
    systemStringMeasurementFeetAbbr(0x3E),
    systemStringMeasurementMile(0x3F),
    systemStringMeasurementMileAbbr(0x40),
    systemStringMeasurementCalories(0x41),
    systemStringMeasurementSleep(0x42),
    systemStringMeasurementTotal(0x43),
    systemStringMeasurementLap(0x44),
    systemStringActivitySavingInform(0x45),
    systemStringInstructTap(0x46),
    systemStringContinueAsk(0x47),
    systemStringMeasurementHours(0x48),
    
    /**
     * These two codes, 0xF1 and 0xF2, sit apart from the 0x01 to 0x48 run. A loop over a code
     * range would have to cover both ranges.
     */
    systemStringMobileDeviceName(0xF1),
    systemStringApplicationName(0xF2),
    
    /**
     * Declared last, so fromString tests every real key first. The input "unknown" also returns
     * this constant, the same as an input that matches no name.
     */
    UNKNOWN(0x00)
    ;
    // @formatter:on
    
    public static final DisplaySystemStringKey[] VALUES = DisplaySystemStringKey.values();
    
    /**
     * Both sides are lowercased with Locale.US and trimmed, so "SYSTEMSTRINGGOAL " resolves to
     * systemStringGoal, which has code 0x34. This avoids results that would change with the
     * default locale. The scan is linear over all constants. A null argument throws
     * NullPointerException, while an empty or unmatched string returns UNKNOWN.
     */
    public static DisplaySystemStringKey fromString(String systemStringKey) {
        for (DisplaySystemStringKey option : VALUES) {
            if (option.toString().toLowerCase(Locale.US).trim().equals(systemStringKey.toLowerCase(Locale.US).trim())) {
                return option;
            }
        }
        return UNKNOWN;
    }
    
    private final int code;
    
    private DisplaySystemStringKey(int code) {
        this.code = code;
    }
    
    /**
     * Returns the value given in the constant's parentheses, e.g. 0xF2 (242) for
     * systemStringApplicationName, whatever its position in the list.
     */
    public int getCode() {
        return code;
    }
}
