/*
 * Immutable workout sample made of six float metrics, created through the nested builder. toString
 * turns it into the comma-separated line that WorkoutFileHandler writes and parses.
 */
package com.qualario.jetblackpro.uploadsession;

public class WorkoutRecorder {
    /**
     * Must equal the number of values toString writes; readRecord skips any line with a different
     * field count.
     */
    public static final int NUMBER_FIELDS = 6;

    private final float timeStamp;
    private final float speed;
    private final float cadence;
    private final float power;
    private final float distance;
    private final float heartRate;

    private WorkoutRecorder(WorkoutRecorderBuilder builder) {
        this.timeStamp = builder.timeStamp;
        this.speed = builder.speed;
        this.cadence = builder.cadence;
        this.power = builder.power;
        this.distance = builder.distance;
        this.heartRate = builder.heartRate;
    }

    public float getTimeStamp() {
        return timeStamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCadence() {
        return cadence;
    }

    public float getPower() {
        return power;
    }

    public float getDistance() {
        return distance;
    }

    public float getHeartRate() {
        return heartRate;
    }


    @Override
    public String toString() {
        // The order here (timestamp, speed, cadence, power, distance, heart rate) must match the
        // column indexes in readRecord. Each float uses Java's default text form, so 1f is written
        // as "1.0".
        StringBuffer text = new StringBuffer();
        text.append(timeStamp);
        text.append(",");
        text.append(speed);
        text.append(",");
        text.append(cadence);
        text.append(",");
        text.append(power);
        text.append(",");
        text.append(distance);
        text.append(",");
        text.append(heartRate);
        return text.toString();
    }


    public static class WorkoutRecorderBuilder {
        private float timeStamp;
        private float speed;
        private float cadence;
        private float power;
        private float distance;
        private float heartRate;

        /**
         * Any field left unset is built as 0.
         */
        public WorkoutRecorderBuilder(){}

        /**
         * Copies all six values so that single fields can be overridden, as addRecord does for
         * speed and distance.
         */
        public WorkoutRecorderBuilder(WorkoutRecorder entry) {
            this.timeStamp = entry.timeStamp;
            this.speed = entry.speed;
            this.cadence = entry.cadence;
            this.power = entry.power;
            this.distance = entry.distance;
            this.heartRate = entry.heartRate;
        }

        public WorkoutRecorderBuilder timeStamp(float timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public WorkoutRecorderBuilder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public WorkoutRecorderBuilder cadence(float cadence) {
            this.cadence = cadence;
            return this;
        }

        public WorkoutRecorderBuilder power(float power) {
            this.power = power;
            return this;
        }

        public WorkoutRecorderBuilder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public WorkoutRecorderBuilder heartRate(float heartRate) {
            this.heartRate = heartRate;
            return this;
        }

        /**
         * The values are copied into the new object, so later setter calls on this builder do not
         * change a sample that has already been built.
         */
        public WorkoutRecorder build() {
            return new WorkoutRecorder(this);
        }
    }
}
