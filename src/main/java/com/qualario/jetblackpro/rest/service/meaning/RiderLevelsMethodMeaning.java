/*
 * Returns the rider level loading message only for a GET on one segment; anything else yields
 * null, which meaning() replaces with the loading text.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class RiderLevelsMethodMeaning extends ServiceMethodMeaning {

    RiderLevelsMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {
        if (segments.size() == 1 && "get".equalsIgnoreCase(httpVerb)) {
            return"Loading rider levels...";
        }
        return null;
    }
}
