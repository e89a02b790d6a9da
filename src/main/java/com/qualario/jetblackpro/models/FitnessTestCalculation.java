/*
 * Builds six training zones from a fitness-test result. It derives an FTP from average power and
 * bands both power and heart rate around that result, then exposes the bands as display strings,
 * numeric bounds and an email text. The constructor fills the zone list in a fixed order, and
 * calculateZones writes each zone by index, so it depends on that order. calculateZones also
 * stores the inputs that the getters, isValidFitness, createFTPModel and toString read afterwards.
 * The two find methods give meaningful matches only after calculateZones has set the bounds.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FitnessTestCalculation {
    //List of zones
    private List<FitnessZone> zones = new ArrayList<>();

    public List<FitnessZone> getZones() {
        return zones;
    }

    /**
     * A replacement list needs at least six zones in the same order, or calculateZones throws
     * IndexOutOfBoundsException.
     */
    public void setZones(List<FitnessZone> zones) {
        this.zones = zones;
    }

    //Values for the last ftp calculated
    private float lastAvePower;
    private float lastAveHeartRate;
    /**
     * Stays 0 until calculateZones runs, and is also 0 after a zero or negative average power.
     */
    private float ftp;
    /**
     * Zero means no reading and yields an empty string; otherwise the value is rounded to a whole
     * number in the default locale, e.g. 187.5 gives 188.
     */
    public String getLastAvePowerStr(){
        if (lastAvePower==0){
            return "";
        }
        return String.format(Locale.getDefault(),"%.0f",lastAvePower);
    }
    public String getLastAveHRStr(){
        if (lastAveHeartRate==0){
            return "";
        }
        return String.format(Locale.getDefault(),"%.0f",lastAveHeartRate);
    }

    public float getFtp() {
        return ftp;
    }
    /**
     * A zero FTP, whether from no test or from a non-positive power, shows the no-value text;
     * otherwise the float is passed as a format argument to the localized resource.
     */
    public String getFtpStr(){
        Context context = AppApplication.get();
        if (ftp==0){
            return context.getString(R.string.ftp_no_value);
        }
        return context.getString(R.string.ftp_with_value, ftp);
    }

    /**
     * Each zone takes its name, prefix and detail text from resources in the locale current at
     * construction, and they are not reread later.
     */
    public FitnessTestCalculation() {
        Context context = AppApplication.get();
        FitnessZone zoneRecovery = new FitnessZone(context.getString(R.string.zone_recovery_name), context.getString(R.string.zone_recovery_pre),
                context.getString(R.string.zone_recovery_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_RECOVERY);
        FitnessZone zoneAerobic = new FitnessZone(context.getString(R.string.zone_aerobic_name), context.getString(R.string.zone_aerobic_pre),
                context.getString(R.string.zone_aerobic_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_AEROBIC);
        FitnessZone zoneTempo = new FitnessZone(context.getString(R.string.zone_tempo_name), context.getString(R.string.zone_tempo_pre),
                context.getString(R.string.zone_tempo_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_TEMPO);
        FitnessZone zoneAnerobic = new FitnessZone(context.getString(R.string.zone_anerobic_name), context.getString(R.string.zone_anerobic_pre),
                context.getString(R.string.zone_anerobic_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_AEROBIC_THRESHOLD);
        FitnessZone zoneV02 = new FitnessZone(context.getString(R.string.zone_v02_name), context.getString(R.string.zone_v02_pre),
                context.getString(R.string.zone_v02_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_V02);
        FitnessZone zoneVV02 = new FitnessZone(context.getString(R.string.zone_vv02_name), context.getString(R.string.zone_vv02_pre),
                context.getString(R.string.zone_vv02_detail), FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_VV02);
        zones.add(zoneRecovery);
        zones.add(zoneAerobic);
        zones.add(zoneTempo);
        zones.add(zoneAnerobic);
        zones.add(zoneV02);
        zones.add(zoneVV02);
    }
//PUBLIC METHODS
    public boolean isValidFitness(){
        // True when at least one of the last averages is non-zero, that is once calculateZones has
        // been given a power or a heart rate.
        if (lastAveHeartRate!=0 | lastAvePower!=0){
            return true;
        }
        return false;
    }

    /**
     * Copies the last averages into a new FTPModel tied to the current athlete; no save call is
     * made here.
     */
    public FTPModel createFTPModel(){
        FTPModel ftpModel = new FTPModel();
        ftpModel.setAvePower(lastAvePower);
        ftpModel.setAveHR(lastAveHeartRate);
        ftpModel.setFtpAthlete(AthleteModel.getCurrentAthlete());
        return ftpModel;
    }

    public HistoryModel createHistoryModel(){
        // Without a type record for session type 2 the method returns null instead of a history
        // entry.
        TypeModel typeModel = TypeModel.findTypeForSessionType(2);
        if (typeModel == null){
            return null;
        }
        // The session is looked up by a fixed English title whatever the locale, while the history
        // title below comes from a localized resource.
        SessionModel sessionModel = SessionModel.findSessionFromTitleAndType("Fitness Test",typeModel.getType());
        HistoryModel historyModel = new HistoryModel();
        historyModel.setTitle(AppApplication.get().getString(R.string.manual_fitness_test));
        historyModel.setHistorySession(sessionModel);
        historyModel.setCurrent(false);
        return historyModel;
    }

    public void calculateZones(float avePower, float aveHR){
        this.lastAvePower = avePower;
        this.lastAveHeartRate = aveHR;
        this.ftp = calculateFTPFromAvePower(avePower);
        float wattsFrom;
        float wattsTo;
        float hrFrom;
        float hrTo;

        // Prints at most two decimals and drops trailing zeros, so 101.3 stays 101.3 and 132.0
        // prints as 132.
        DecimalFormat df = new DecimalFormat("#.##");
        //Calculate zones by power if valid
        if (avePower==0){
            for (FitnessZone fitnessZone : zones){
                // Only the display text changes; the numeric watt bounds keep the values from an
                // earlier call, or 0, and findZoneContainingPower still compares against them.
                fitnessZone.setWatts("---");
            }
        }else {
            //Recovery zone
            wattsFrom = 0;
            // Each upper bound sits one watt below the next band's start. With avePower 200, ftp
            // is 186 and the bands come to about 0–101.3, 102.3–138.5, 139.5–166.4, 167.4–194.3,
            // 195.3–222.2 and 223.2 upward.
            wattsTo = ftp * 0.55f - 1;
            zones.get(0).setWattsFrom(wattsFrom);
            zones.get(0).setWattsTo(wattsTo);
            zones.get(0).setWatts(AppApplication.get().getString(R.string.recovery_value, df.format(wattsTo)));
            //Aerobic Zone
            wattsFrom = 0.55f * ftp;
            wattsTo = ftp * 0.75f - 1;
            zones.get(1).setWattsFrom(wattsFrom);
            zones.get(1).setWattsTo(wattsTo);
            zones.get(1).setWatts(AppApplication.get().getString(R.string.aerobic_value, df.format(wattsFrom), df.format(wattsTo)));
            //Tempo Zone
            wattsFrom = 0.75f * ftp;
            wattsTo = ftp * 0.9f - 1;
            zones.get(2).setWattsFrom(wattsFrom);
            zones.get(2).setWattsTo(wattsTo);
            zones.get(2).setWatts(AppApplication.get().getString(R.string.tempo_value, df.format(wattsFrom), df.format(wattsTo)));
            //Aerobic Threshold
            wattsFrom = 0.9f * ftp;
            wattsTo = ftp * 1.05f - 1;
            zones.get(3).setWattsFrom(wattsFrom);
            zones.get(3).setWattsTo(wattsTo);
            zones.get(3).setWatts(AppApplication.get().getString(R.string.aerobic_threshold_value, df.format(wattsFrom), df.format(wattsTo)));
            //V02 Max
            wattsFrom = ftp * 1.05f;
            wattsTo = ftp * 1.2f - 1;
            zones.get(4).setWattsFrom(wattsFrom);
            zones.get(4).setWattsTo(wattsTo);
            zones.get(4).setWatts(AppApplication.get().getString(R.string.v02_value, df.format(wattsFrom), df.format(wattsTo)));
            //VV V02 Max
            wattsFrom = ftp * 1.2f;
            zones.get(5).setWattsFrom(wattsFrom);
            // A large fixed upper bound lets the top zone match any higher power in
            // findZoneContainingPower.
            zones.get(5).setWattsTo(999999);
            zones.get(5).setWatts(AppApplication.get().getString(R.string.vv02_value, df.format(wattsFrom)));
        }

        //Calculate heart rate if valid
        if (aveHR==0){
            for (FitnessZone fitnessZone : zones){
                // As with power, the numeric heart-rate bounds keep their earlier values.
                fitnessZone.setHr("---");
            }
        }else {
            //Recovery zone
            hrFrom = 0.81f * aveHR;
            // Heart-rate bands use the average heart rate directly, not FTP. With aveHR 150:
            // recovery up to 120.5, aerobic 121.5–131, tempo 132–138.5, threshold 139.5–150, VO2
            // 151–157.5 and the top zone from 158.5.
            hrTo = hrFrom - 1;
            // A fixed lower bound of 0 makes recovery catch every low rate.
            zones.get(0).setHeartRateFrom(0);
            zones.get(0).setHeartRateTo(hrTo);
            zones.get(0).setHr(AppApplication.get().getString(R.string.recovery_value, df.format(hrTo)));
            //Aerobic
            hrFrom = 0.88f * aveHR;
            hrTo = hrFrom - 1;
            zones.get(1).setHeartRateFrom(0.81f * aveHR);
            zones.get(1).setHeartRateTo(hrTo);
            zones.get(1).setHr(AppApplication.get().getString(R.string.aerobic_value, df.format(0.81f * aveHR), df.format(hrTo)));
            //Tempo
            hrFrom = 0.93f * aveHR;
            hrTo = hrFrom - 1;
            zones.get(2).setHeartRateFrom(0.88f * aveHR);
            zones.get(2).setHeartRateTo(hrTo);
            zones.get(2).setHr(AppApplication.get().getString(R.string.tempo_value, df.format(0.88f * aveHR), df.format(hrTo)));
            //Aerobic Threshold
            hrFrom = 0.93f * aveHR;
            // The threshold band ends at the average itself, and the VO2 band starts one beat
            // above it.
            hrTo = aveHR;
            zones.get(3).setHeartRateFrom(hrFrom);
            zones.get(3).setHeartRateTo(hrTo);
            zones.get(3).setHr(AppApplication.get().getString(R.string.aerobic_threshold_value, df.format(hrFrom), df.format(hrTo)));
            //V02
            hrFrom = aveHR + 1;
            hrTo = aveHR * 1.05f;
            zones.get(4).setHeartRateFrom(hrFrom);
            zones.get(4).setHeartRateTo(hrTo);
            zones.get(4).setHr(AppApplication.get().getString(R.string.v02_value, df.format(hrFrom), df.format(hrTo)));
            //VV V02
            hrFrom = hrTo + 1;
            hrTo = 99999;
            zones.get(5).setHeartRateFrom(hrFrom);
            zones.get(5).setHeartRateTo(hrTo);
            zones.get(5).setHr(AppApplication.get().getString(R.string.vv02_value, df.format(hrFrom)));

        }
    }

    //Converts the results in the zones to text to send via email
    public String toString(){
        // Lists the averages, the FTP line and, for each zone, its name followed directly by its
        // prefix text with no separator, then the power and heart-rate strings. Missing averages
        // print as 0 W and 0 bpm here, unlike the empty strings from the getters.
        Context context = AppApplication.get();
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(context.getString(R.string.zone_email_title));
        resultBuilder.append("\n");
        resultBuilder.append(context.getString(R.string.zone_ave_power));
        resultBuilder.append(" ");
        resultBuilder.append(String.format(Locale.getDefault(),"%.0f W",lastAvePower));
        resultBuilder.append("\n");
        resultBuilder.append(context.getString(R.string.zone_ave_heart_rate));
        resultBuilder.append(" ");
        resultBuilder.append(String.format(Locale.getDefault(),"%.0f bpm",lastAveHeartRate));
        resultBuilder.append("\n");
        resultBuilder.append(context.getString(R.string.zone_ftp_title));
        resultBuilder.append(": ");
        resultBuilder.append(getFtpStr());
        resultBuilder.append("\n\n");
        for (FitnessZone fitnessZone : zones){
            resultBuilder.append(fitnessZone.getName());
            resultBuilder.append(fitnessZone.getPre());
            resultBuilder.append("\n");
            resultBuilder.append(context.getString(R.string.zone_power));
            resultBuilder.append(" ");
            resultBuilder.append(fitnessZone.getWatts());
            resultBuilder.append("\n");
            resultBuilder.append(context.getString(R.string.zone_heart_rate));
            resultBuilder.append(" ");
            resultBuilder.append(fitnessZone.getHr());
            resultBuilder.append("\n\n");
        }
        return resultBuilder.toString();
    }

    /**
     * Scans in list order and returns the first zone whose bounds contain hr, after flooring the
     * start and ceiling the end; returns null if none match. With aveHR 150, the rate 121 lies
     * between 120.5 and 121.5 yet matches recovery, because ceil(120.5) is 121. Before
     * calculateZones every bound is 0, so only 0 matches, giving the first zone.
     */
    public FitnessZone findZoneContainingHeartRate(float hr){
        for (FitnessZone zone : zones){
            if (hr>=Math.floor(zone.getHeartRateFrom()) && hr<=Math.ceil(zone.getHeartRateTo())){
                return zone;
            }
        }
        return null;
    }

    /**
     * Same first-match rule for watts. With ftp 186, a power of 102 matches recovery through
     * ceil(101.3) = 102, and anything from 223 up to 999999 matches the last zone.
     */
    public FitnessZone findZoneContainingPower(float power){
        for (FitnessZone zone : zones){
           if (power>=Math.floor(zone.getWattsFrom()) && power<=Math.ceil(zone.getWattsTo())){
               return zone;
           }
        }
        return null;
    }
//STATIC METHODS
    public static float calculateFTPFromAvePower(float AvePower){
        // FTP is 93% of average power, so 200 W gives 186. A negative input returns 0, and so does
        // NaN, because the comparison is false.
        float FTP = 0;
        if (AvePower>=0) {
            FTP = AvePower * 0.93f;
        }
        return FTP;
    }
}
