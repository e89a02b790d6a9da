/*
 * Estimates energy use: calcBmr gives a basal metabolic rate from sex, weight, height and age,
 * calcCaloriesPerDay scales it by a Lifestyle factor, and calcFoodCalPerMinFromHeartrateBpm
 * chooses between a heart-rate formula and that daily figure spread over 1440 minutes. The
 * IUserInfo overload only gathers these inputs from the user object.
 */
package com.ralrevio.common.datatypes;

public class CalorieHelper {

    public enum Lifestyle {
        extra_active(4), lightly_activity(1), moderatetely_active(2), sedentary(0), very_active(3);

        final int code;

        /**
         * Scans all five constants in turn; a code with no match, such as 5, returns null.
         */
        public static Lifestyle fromCode(int code) {
            for (Lifestyle state : Lifestyle.values()) {
                if (state.getCode() == code)
                    return state;
            }
            return null;
        }

        private Lifestyle(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static double calcCaloriesPerDay(Lifestyle lifestyle, double basalMetabolicRate) {
        // A null lifestyle makes the switch throw NullPointerException; the default is unreachable
        // with the five constants.
        switch (lifestyle) {
        case sedentary:
            return basalMetabolicRate * 1.2;

        case lightly_activity:
            return basalMetabolicRate * 1.375;

        case moderatetely_active:
            return basalMetabolicRate * 1.55;

        case very_active:
            return basalMetabolicRate * 1.725;

        case extra_active:
            return basalMetabolicRate * 1.9;

        default:
            throw new AssertionError();
        }
    }

    public static double calcFoodCalPerMinFromHeartrateBpm(double currentHeartrateBpm,
            double maxHeartrateBpm, boolean isMale, double weightKg, double heightCm,
            double ageYears, Lifestyle lifestyle) {
        // The heart-rate formula applies only strictly above 64 percent of maximum: with a maximum
        // of 200 the cutoff is 128, and 128 bpm itself takes the resting branch, which divides the
        // daily calories by 1440.
        if (currentHeartrateBpm > maxHeartrateBpm * 0.64) {
            // The heart-rate formulas take weight in pounds.
            double weightLbs = weightKg * 2.20462262;
            // Each sex has its own coefficients, and Math.abs keeps either result non-negative.
            if (isMale)
                return Math.abs((0.6309 * currentHeartrateBpm + 0.09036 * weightLbs + 0.2017
                        * ageYears - 55.0969) / 4.184);
            else
                return Math.abs((0.4472 * currentHeartrateBpm - 0.05741 * weightLbs + 0.074
                        * ageYears - 20.4022) / 4.184);
        } else
            return calcCaloriesPerDay(lifestyle,
                    calcBmr(isMale, weightKg, heightCm, ageYears)) / 1440.0d;
    }

    public static double calcFoodCalPerMinFromHeartrateBpm(double currentHeartrateBpm,
            IUserInfo user) {
        return calcFoodCalPerMinFromHeartrateBpm(currentHeartrateBpm, user.getHrMax(),
                user.isMale(), user.getWeight().asKg(), user.getHeight().asCm(), user.getAgeYears(),
                user.getLifestyle());
    }

    // ===============================================================
    // These two equations calculate the basal metabolic rate.
    // ===============================================================

    /**
     * @param is_male
     *            true if male, false if female
     * @param weightKg
     *            weight of the person in kilograms
     * @param heightCm
     *            height of the person in centimeters
     * @param ageYears
     *            age of person in years
     * @return The basal metabolic rate which is the amount of calories your body burns doing
     *         nothing (sleep, digestion, etc)
     */
    public static double calcBmr(boolean is_male, double weightKg, double heightCm, double ageYears) {
        // A male of 70 kg, 175 cm and 30 years gives 66 + 959 + 875 - 204 = 1696; sedentary then
        // gives 2035.2 per day, about 1.41 per minute.
        if (is_male)
            return (66 + 13.7 * weightKg + 5 * heightCm - 6.8 * ageYears);
        else
            return (655 + 9.6 * weightKg + 1.8 * heightCm - 4.7 * ageYears);
    }
}
