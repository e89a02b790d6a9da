/*
 * Gives a status message for avatar requests: only a two-segment path whose second segment is
 * upload, in any case, yields text, and anything else gets null.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class AvatarMethodMeaning extends ServiceMethodMeaning {

    AvatarMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {

        if (segments.size() == 2) {
            if ("upload".equalsIgnoreCase(segments.get(1))) {
                return "Uploading Avatar...";
            }
        }

        return null;
    }
}
