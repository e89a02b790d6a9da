/*
 * Chooses a status message for customer product requests: one segment with POST or GET, or two
 * segments with PUT or DELETE; other combinations return null.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class CustomerProductMethodMeaning extends ServiceMethodMeaning {

    CustomerProductMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {

        if (segments.size() == 1) {
            if ("post".equalsIgnoreCase(httpVerb)) {
                return "Creating own product...";
            }

            if ("get".equalsIgnoreCase(httpVerb)) {
                return "Finding product...";
            }
        }

        // With two segments only the verb is checked, so the second segment's value never changes
        // the message.
        if (segments.size() == 2) {
            if ("put".equalsIgnoreCase(httpVerb)) {
                return "Updating own product...";
            }

            if ("delete".equalsIgnoreCase(httpVerb)) {
                return "Remove own product...";
            }
        }

        return null;
    }
}
