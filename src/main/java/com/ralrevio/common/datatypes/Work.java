/*
 * Holds an amount of work or energy in joules, created only via fromJoules, and prints it with two
 * decimals, so 3.14159 shows as "3.14 joules".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Work {

    private final double joules;

    private Work(double joules) {
        this.joules = joules;
    }
    
    public static Work fromJoules(double joules) {
        return new Work(joules);
    }
    
    public double asJoules() {
        return joules;
    }
    
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
    
    @Override
    public String toString() {
        return sDecimalFormat.format(joules) + " joules";
    }
}
