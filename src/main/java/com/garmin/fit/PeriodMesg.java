package com.garmin.fit;

/**
 * Common accessors of Period messages.
 */
public interface PeriodMesg {

    
    /**
     * Set start_time field
     * @param startTime 
     */
    void setStartTime(DateTime startTime);
    
    /**
     * Set timestamp field
     * @param timestamp 
     */
    void setTimestamp(DateTime timestamp);
    
    /**
     * Set total_elapsed_time field
     * @param totalElapsedTime 
     */
    void setTotalElapsedTime(Float totalElapsedTime);
    
    /**
     * Set total_timer_time field
     * @param totalTimerTime 
     */
    void setTotalTimerTime(Float totalTimerTime);
    
    /**
     * Set total_distance field
     * @param totalDistance 
     */
    void setTotalDistance(Float totalDistance);
    
    
    /**
     * Get total_calories field
     * @return total_calories 
     */
    Integer getTotalCalories();
    
    
    /**
     * Set total_calories field
     * @param totalCalories 
     */
    void setTotalCalories(Integer totalCalories);
    
    
    /**
     * Get avg_speed field
     * @return avg_speed 
     */
    Float getAvgSpeed();
    
    
    /**
     * Set avg_speed field
     * @param avgSpeed 
     */
    void setAvgSpeed(Float avgSpeed);
    
    
    /**
     * Get max_speed field
     * @return max_speed 
     */
    Float getMaxSpeed();
    
    
    /**
     * Set max_speed field
     * @param maxSpeed 
     */
    void setMaxSpeed(Float maxSpeed);
    
    
    /**
     * Get avg_heart_rate field
     * @return avg_heart_rate 
     */
    Short getAvgHeartRate();
    
    
    /**
     * Set avg_heart_rate field
     * @param avgHeartRate 
     */
    void setAvgHeartRate(Short avgHeartRate);
    
    
    /**
     * Get max_heart_rate field
     * @return max_heart_rate 
     */
    Short getMaxHeartRate();
    
    
    /**
     * Set max_heart_rate field
     * @param maxHeartRate 
     */
    void setMaxHeartRate(Short maxHeartRate);
    
    
    /**
     * Get min_heart_rate field
     * @return min_heart_rate 
     */
    Short getMinHeartRate();
    
    
    /**
     * Set min_heart_rate field
     * @param minHeartRate 
     */
    void setMinHeartRate(Short minHeartRate);
    
    
    /**
     * Get avg_cadence field
     * @return avg_cadence 
     */
    Short getAvgCadence();
    
    
    /**
     * Set avg_cadence field
     * @param avgCadence 
     */
    void setAvgCadence(Short avgCadence);
    
    
    /**
     * Get max_cadence field
     * @return max_cadence 
     */
    Short getMaxCadence();
    
    
    /**
     * Set max_cadence field
     * @param maxCadence 
     */
    void setMaxCadence(Short maxCadence);
    
    
    /**
     * Get avg_power field
     * @return avg_power 
     */
    Integer getAvgPower();
    
    
    /**
     * Set avg_power field
     * @param avgPower 
     */
    void setAvgPower(Integer avgPower);
    
    
    /**
     * Get max_power field
     * @return max_power 
     */
    Integer getMaxPower();
    
    
    /**
     * Set max_power field
     * @param maxPower 
     */
    void setMaxPower(Integer maxPower);
    
    
    /**
     * Get total_ascent field
     * @return total_ascent 
     */
    Integer getTotalAscent();
    
    
    /**
     * Set total_ascent field
     * @param totalAscent 
     */
    void setTotalAscent(Integer totalAscent);
    
    
    /**
     * Get total_descent field
     * @return total_descent 
     */
    Integer getTotalDescent();
    
    
    /**
     * Set total_descent field
     * @param totalDescent 
     */
    void setTotalDescent(Integer totalDescent);
    
    
    /**
     * Set avg_temperature field
     * @param avgTemperature 
     */
    void setAvgTemperature(Byte avgTemperature);
    
    
    /**
     * Set max_temperature field
     * @param maxTemperature 
     */
    void setMaxTemperature(Byte maxTemperature);
    
    
    /**
     * Get avg_altitude field
     * @return avg_altitude 
     */
    Float getAvgAltitude();
    
    
    /**
     * Set avg_altitude field
     * @param avgAltitude 
     */
    void setAvgAltitude(Float avgAltitude);
    
    
    /**
     * Get max_altitude field
     * @return max_altitude 
     */
    Float getMaxAltitude();
    
    
    /**
     * Set max_altitude field
     * @param maxAltitude 
     */
    void setMaxAltitude(Float maxAltitude);
    
    
    /**
     * Get min_altitude field
     * @return min_altitude 
     */
    Float getMinAltitude();
    
    
    /**
     * Set min_altitude field
     * @param minAltitude 
     */
    void setMinAltitude(Float minAltitude);
    
    
    /**
     * Set avg_grade field
     * @param avgGrade 
     */
    void setAvgGrade(Float avgGrade);
    
    
    /**
     * Set max_pos_grade field
     * @param maxPosGrade 
     */
    void setMaxPosGrade(Float maxPosGrade);
    
    
    /**
     * Set max_neg_grade field
     * @param maxNegGrade 
     */
    void setMaxNegGrade(Float maxNegGrade);
    
    
    /**
     * Get avg_running_cadence field
     * @return avg_running_cadence 
     */
    Short getAvgRunningCadence();
    
    
    /**
     * Set avg_running_cadence field
     * @param avgRunningCadence 
     */
    void setAvgRunningCadence(Short avgRunningCadence);
    
    
    /**
     * Set max_running_cadence field
     * @param maxRunningCadence 
     */
    void setMaxRunningCadence(Short maxRunningCadence);
    
    
    /**
     * Get total_work field
     * @return total_work 
     */
    Long getTotalWork();
    
    
    /**
     * Set total_work field
     * @param totalWork 
     */
    void setTotalWork(Long totalWork);
    
    
    /**
     * Set time_in_hr_zone field
     * @param timeInHrZone 
     */
    void setTimeInHrZone(int nIndex, Float timeInHrZone);
    
    
    /**
     * Set time_in_power_zone field
     * @param timeInPowerZone 
     */
    void setTimeInPowerZone(int nIndex, Float timeInPowerZone);
    
    
    /**
     * Set event_type field
     * @param eventType 
     */
    void setEventType(EventType eventType);
    
    
    /**
     * Get normalized_power field
     * 
     * @return normalized_power 
     */
    Integer getNormalizedPower();
    
    
    /**
     * Set normalized_power field
     * 
     * @param normalizedPower 
     */
    void setNormalizedPower(Integer normalizedPower);

    /**
     * Get avg_saturated_hemoglobin_percent field
     * @return avg_saturated_hemoglobin_percent
     */
    Float getAvgSaturatedHemoglobinPercent(int nIndex);

    /**
     * Set avg_saturated_hemoglobin_percent field
     *
     * @param avgSaturatedHemoglobinPercent
     */
    void setAvgSaturatedHemoglobinPercent(int nIndex, Float avgSaturatedHemoglobinPercent);

    /**
     * Get max_saturated_hemoglobin_percent field
     * @return max_saturated_hemoglobin_percent
     */
    Float getMaxSaturatedHemoglobinPercent(int nIndex);

    /**
     * Set max_saturated_hemoglobin_percent field
     *
     * @param maxSaturatedHemoglobinPercent
     */
    void setMaxSaturatedHemoglobinPercent(int nIndex, Float maxSaturatedHemoglobinPercent);

    /**
     * Get min_saturated_hemoglobin_percent field
     * @return min_saturated_hemoglobin_percent
     */
    Float getMinSaturatedHemoglobinPercent(int nIndex);

    /**
     * Set min_saturated_hemoglobin_percent field
     *
     * @param minSaturatedHemoglobinPercent
     */
    void setMinSaturatedHemoglobinPercent(int nIndex, Float minSaturatedHemoglobinPercent);

    /**
     * Get avg_total_hemoglobin_conc field
     * @return avg_total_hemoglobin_conc
     */
    Float getAvgTotalHemoglobinConc(int nIndex);

    /**
     * Set avg_total_hemoglobin_conc field
     *
     * @param avgTotalHemoglobinConc
     */
    void setAvgTotalHemoglobinConc(int nIndex, Float avgTotalHemoglobinConc);

    /**
     * Get max_total_hemoglobin_conc field
     * @return max_total_hemoglobin_conc
     */
    Float getMaxTotalHemoglobinConc(int nIndex);

    /**
     * Set max_total_hemoglobin_conc field
     *
     * @param maxTotalHemoglobinConc
     */
    void setMaxTotalHemoglobinConc(int nIndex, Float maxTotalHemoglobinConc);

    /**
     * Get min_total_hemoglobin_conc field
     * @return min_total_hemoglobin_conc
     */
    Float getMinTotalHemoglobinConc(int nIndex);

    /**
     * Set min_total_hemoglobin_conc field
     *
     * @param minTotalHemoglobinConc
     */
    void setMinTotalHemoglobinConc(int nIndex, Float minTotalHemoglobinConc);

    /**
     * Each getter from here on returns the same boxed type that its setter above takes.
     */
    Short getMaxRunningCadence();

    /**
     * The grade getters return Float, as setMaxPosGrade, setAvgGrade and setMaxNegGrade take.
     */
    Float getMaxPosGrade();

    Float getAvgGrade(); 

    /**
     * total_distance is a Float, matching setTotalDistance.
     */
    Float getTotalDistance();

    Float getMaxNegGrade();

    /**
     * Temperatures are Byte, the type the temperature setters take, so values range from -128 to
     * 127.
     */
    Byte getAvgTemperature();

    Byte getMaxTemperature();

    /**
     * Reads the time_in_hr_zone element chosen by nIndex, the same index setTimeInHrZone takes.
     */
    Float getTimeInHrZone(int nIndex);

    /**
     * Number of time_in_hr_zone elements, to pair with getTimeInHrZone(int) when walking the
     * zones.
     */
    int getNumTimeInHrZone();

    /**
     * Reads the time_in_power_zone element chosen by nIndex, the same index setTimeInPowerZone
     * takes.
     */
    Float getTimeInPowerZone(int nIndex);

    /**
     * Number of time_in_power_zone elements, to pair with getTimeInPowerZone(int).
     */
    int getNumTimeInPowerZone();
}
