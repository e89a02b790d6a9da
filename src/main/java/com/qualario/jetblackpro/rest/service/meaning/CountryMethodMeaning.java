/*
 * Maps GET requests with one or two segments to an empty message; meaning() returns that empty
 * string unchanged, while every other request yields null and so the loading text.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class CountryMethodMeaning extends ServiceMethodMeaning {

    CountryMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {
        if (segments.size() == 1) {
            if ("get".equalsIgnoreCase(httpVerb)) {
                return "";
            }
        }

        if (segments.size() == 2) {

            if ("get".equalsIgnoreCase(httpVerb)) {
                return "";
            }
        }
        return null;
    }
}
