package com.qualario.jetblackpro.models;

/**
 * Calculate power (watts)
 */
@SuppressWarnings("javadoc")
public class APGQualaRioTrainerPowerEquations {

    /**
     * These type codes select the equation set in powerForTrainer and the level count in
     * countForTrainer.
     */
    public static final int APGQualaRioTrainerS1Sport = 0;
    public static final int APGQualaRioTrainerM1M5ENDURO = 1;
    public static final int APGQualaRioTrainerM1PROM5PRO = 2;
    public static final int APGQualaRioTrainerZ1Z1PRODYNO = 3;
    public static final int APGQualaRioTrainerWhisper = 4;
    public static final int APGQualaRioTrainerRollers = 5;
    public static final int APGQualaRioTrainerWhisperPro = 6;

    /**
     * @param trainerType trainer type
     * @param speed trainer speed
     * @param level trainer resistance level
     * @return calculated power
     */
    public static double powerForTrainer(int trainerType, float speed, int level) {
        switch (trainerType) {
            case APGQualaRioTrainerS1Sport:
                return APGQualaRioTrainerPowerEquationsS1Sport.powerForSpeed(speed, level);

            case APGQualaRioTrainerM1M5ENDURO:
                return APGQualaRioTrainerPowerEquationsM1M5Enduro.powerForSpeed(speed, level);

            case APGQualaRioTrainerM1PROM5PRO:
                return APGQualaRioTrainerPowerEquationsM1PROM5PRO.powerForSpeed(speed, level);

            case APGQualaRioTrainerZ1Z1PRODYNO:
                return APGQualaRioTrainerPowerEquationsZ1Z1PRODYNO.powerForSpeed(speed, level);

            case APGQualaRioTrainerWhisper:
                return APGQualaRioTrainerPowerEquationsWhisperDrive.powerForSpeed(speed, level);

            case APGQualaRioTrainerRollers:
                return APGQualaRioTrainerPowerEquationsRollers.powerForSpeed(speed, level);

            case APGQualaRioTrainerWhisperPro:
                // A new trainer object is built on every call, because this type computes power
                // from an instance rather than a static table.
                return new WhisperProTrainer().powerFromSpeed(speed, level);

            // An unknown type falls back to the S1 Sport curve instead of failing.
            default:
                //Catch any bad inputs
                return APGQualaRioTrainerPowerEquationsS1Sport.powerForSpeed(speed, level);
        }
    }

    /**
     * @param speed input speed
     * @param power1 power coefficient 1
     * @param power2 power coefficient 2
     * @param power3 power coefficient 3
     * @param power4 power coefficient 4
     * @return power value
     */
    public static double calculatePowerForSpeed(double speed, double power1, double power2, double power3, double power4) {
        return power1 + (power2 * speed) + (power3 * Math.pow(speed, 2.00)) + (power4 * Math.pow(speed, 3.00));
    }

    /**
     * @param speed input speed
     * @param power1 power coefficient 1
     * @param power2 power coefficient 2
     * @param power3 power coefficient 3
     * @param power4 power coefficient 4
     * @param power5 power coefficient 5
     * @return power value
     */
    public static double calculatePowerForSpeed(double speed, double power1, double power2, double power3, double power4, double power5) {
        return power1 + (power2 * speed) + (power3 * Math.pow(speed, 2.00)) + (power4 * Math.pow(speed, 3.00)) + (power5 * Math.pow(speed, 4.00));
    }

    /**
     * Gives the number of resistance levels for each type, and unknown types get 1.
     */
    public static int countForTrainer(int trainerType) {
        switch (trainerType) {
            case APGQualaRioTrainerS1Sport:
                return 1;
            case APGQualaRioTrainerM1M5ENDURO:
                return 5;
            case APGQualaRioTrainerM1PROM5PRO:
                return 5;
            case APGQualaRioTrainerZ1Z1PRODYNO:
                return 1;
            case APGQualaRioTrainerWhisper:
                return 7;
            case APGQualaRioTrainerRollers:
                return 1;
            case APGQualaRioTrainerWhisperPro:
                return 20;
            default:
                return 1;
        }
    }


}
