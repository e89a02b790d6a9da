package com.qualario.jetblackpro.models;

public class EnergyExpenditure {
    public final static int IRCMetabolicEquivalentPre1 = 0;
    public final static int IRCMetabolicEquivalentPre2 = 1;
    public final static int IRCMetabolicEquivalentPre3 = 2;
    public final static int IRCMetabolicEquivalentPre4 = 3;
    public final static int IRCMetabolicEquivalentPre5 = 4;
    public final static int IRCMetabolicEquivalentPre6 = 5;
    public final static int IRCMetabolicEquivalentPre7 = 6;
    public final static int IRCMetabolicEquivalentPre8 = 7;
    public final static int IRCMetabolicEquivalentPre9 = 8;
    public final static int IRCMetabolicEquivalentPre10 = 9;
    private static EnergyExpenditure instance;
    /**
     * Indexed by the IRCMetabolicEquivalentPre constants 0 to 9. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    float preMETValues[] = new float[]{
            6.8f,
            7.0f,
            8.0f,
            8.5f,
            9.0f,
            10.5f,
            12.5f,
            13.5f,
            15.8f,
            17.0f
    };

    public static EnergyExpenditure getInstance() {
        if (instance == null) {
            instance = new EnergyExpenditure();
        }
        return instance;
    }

    /*
    Calories burned per minute = ((MET - 1) x 3.5 x body weight in kg / 200), divided by 60 for each second
     */
    public double caloriesPerSecondWithMET(int index, float weightKg) {
        double metValue = preMETValues[index];
        // 0.0175 is 3.5 / 200. Example: index 0 (MET 6.8) at 80 kg gives 0.0175 * 5.8 * 80 / 60 ≈
        // 0.135 calories per second.
        return 0.0175 * (metValue - 1.0) * weightKg / 60.0;
    }


    // speed is converted to miles per hour; only gender values 0 and 1 are handled, others give 0
    public float calculatePercievedPowerForSpeedInKmPerHour(float kph, int gender, float bodyWeightKG) {
        // Example: 30 km/h becomes about 18.63 mph. Both equations scale by bodyWeightKG / 74.84,
        // so a 74.84 kg rider gets the raw curve.
        float miles = kph * 0.621F;
        float power = 0;

        double vel2 = 0;

        switch (gender) {
            case 0:
                vel2 = 5.24482F * miles + 0.019168000668287277F * Math.pow(miles, 3);
                power = (float) (vel2 * (bodyWeightKG / 74.84F));
                break;
            case 1:
                vel2 = 6.48109F * miles + 0.02010600082576275F * Math.pow(miles, 3);
                power = (float) (vel2 * (bodyWeightKG / 74.84F));
                break;

        }
        return power;
    }

    /**
     * Calories burned each second from heart rate, body weight and age.
     *
     * @param bpm          heart rate in beats per minute
     * @param bodyWeightKG body weight in kg
     * @param ageInYears   age in years
     * @param gender       false for men, true for women
     * @return calories per second
     */
    public float caloriesPerSecondWithHeartRate(float bpm, float bodyWeightKG, float ageInYears, boolean gender) {
        float joule = 0;
        //men
        if (!gender) {
            // Dividing by 4.184 converts kilojoules to kilocalories, giving a per-minute value.
            joule = (((-55.0969F + (0.6309F * bpm) + (0.1988F * bodyWeightKG) + (0.2017F * ageInYears)) / 4.184F));
        }//women
        else {
            joule = (((-20.4022F + (0.4472F * bpm) + ((-0.1263F) * bodyWeightKG) + (0.074F * ageInYears)) / 4.184F));
        }
        // 0.016666668 is 1/60, turning the per-minute value into per-second. Low heart rates can
        // make the result negative; it is not clamped.
        return joule * 0.016666668F;//per minute value divided by 60 for each second
    }

}
