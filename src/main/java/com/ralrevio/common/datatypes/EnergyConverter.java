package com.ralrevio.common.datatypes;

/**
 * This class will convert between Calories, Kilo Joules, and Watts
 */
public class EnergyConverter {

    /*
     * Body efficiency determines how efficiently energy is converted to physical work output:
     *     Physical Work Output [aka External Work or Mechanical Work or Work Rate]  
     *         +
     *     HEAT created by the contractions - to dissipate heat the blood vessels dilate, the bodys temperature increases ... heat vs work output can vary wildly 
     *         +
     *     Non-Mechanical Work - Basal Metabolism and Resting Metabolic Rate which are a baseline level and increase due to hormones and sympathetic activity (i.e. fight/flight)
     *         +
     *     Chemical Work - production of biochemical compounds            
     *     ----------
     *     Metabolic Rate (Metabolic Conversation) 
     *         
     *  Body Efficiency is only concerned in the portion that dissipates as heat.
     *      In energy terms this is the Mechanical Efficiency implying that this is a subset of total metabolic work.
     *      
     *  In short: body efficiency / mechanical efficiency only applies to the amount of energy that goes into motion and dissipates as heat.
     *
     * */

    public static final double BODY_EFFICIENCY = 0.24;


    public static double Cal_to_mechJoules(double val) {
        // Food calories become metabolic joules (1 Cal = 4184 J), and only 24% of that becomes
        // mechanical work. So 1 Cal gives about 1004 mechanical joules.
        return EnergyConverter.metabolicJoules_to_mechJoules(EnergyConverter.Cal_to_metabolicJoules(val));
    }

    public static double mechJoules_to_Cal(double val) {
        return EnergyConverter.metabolicJoules_to_Cal(EnergyConverter.mechJoules_to_metabolicJoules(val));
    }

    public static double mechWatts_to_CalPerHr(double val) {
        // Example: 100 mechanical watts is about 416.7 metabolic watts, which is 1.5 MJ per hour,
        // or about 358.5 Cal per hour.
        return EnergyConverter.metabolicWatts_to_CalPerHr(EnergyConverter.mechWatts_to_metabolicWatts(val));
    }

    public static double mechWatts_to_metabolicKjoulesPerHr(double watts) {
        return Power.watts_to_kjPerHr(EnergyConverter.mechWatts_to_metabolicWatts(watts));
    }

    public static double metabolicWatts_to_CalPerHr(double val) {
        return EnergyConverter.metabolicJoules_to_Cal(EnergyConverter.metabolicWatts_to_metabolicJoulesPerHr(val));
    }

    // ---------------------

    public static double Cal_to_metabolicJoules(double val) {
        return val * 4184.0;
    }

    public static double mechJoules_to_metabolicJoules(double val) {
        // Dividing by efficiency scales up, e.g. 240 mechanical joules gives 1000 metabolic
        // joules.
        return val / EnergyConverter.BODY_EFFICIENCY;
    }

    public static double mechWatts_to_metabolicWatts(double val) {
        return val / EnergyConverter.BODY_EFFICIENCY;
    }

    // ---------------------

    public static double metabolicJoules_to_Cal(double val) {
        return val / 4184.0;
    }

    public static double metabolicJoules_to_mechJoules(double val) {
        return val * EnergyConverter.BODY_EFFICIENCY;
    }

    public static double metabolicWatts_to_mechWatts(double val) {
        return val * EnergyConverter.BODY_EFFICIENCY;
    }

    public static double metabolicWatts_to_metabolicJoulesPerHr(double val) {
        // One watt sustained for an hour is 3600 joules.
        return val * 3600;
    }


}
