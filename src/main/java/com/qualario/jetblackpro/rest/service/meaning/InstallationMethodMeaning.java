/*
 * Gives messages for two-segment installation requests: an upsertWithWhere action, checked first
 * whatever the verb, or otherwise any DELETE, which yields an empty message.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class InstallationMethodMeaning extends ServiceMethodMeaning {

    InstallationMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {

        if (segments.size() == 2) {

            if ("upsertWithWhere".equalsIgnoreCase(segments.get(1))) {
                return "Registering notification service...";
            }
            if ("delete".equalsIgnoreCase(httpVerb)) {
                return "";
            }
        }
        return null;
    }
}
