/*
 * Picks a status message for customer requests from the path length, the action name in the second
 * segment and the HTTP verb.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class CustomerMethodMeaning extends ServiceMethodMeaning {

    public CustomerMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {

        if (segments.size() == 1) {

            if ("post".equalsIgnoreCase(httpVerb)) {
                return "Registering...";
            }
        }

        // Named actions are checked before the verb, so a PUT to updatePassword reports the
        // password message rather than the profile update; names match in any case.
        if (segments.size() == 2) {

            if ("login".equalsIgnoreCase(segments.get(1))
                    || "loginOauth".equalsIgnoreCase(segments.get(1))) {
                return "Logging in...";
            }

            if ("logout".equalsIgnoreCase(segments.get(1))) {
                return "Logging out...";
            }

            if ("updatePassword".equalsIgnoreCase(segments.get(1))) {
                return "Updating password...";
            }

            if ("reset".equalsIgnoreCase(segments.get(1))) {
                return "Reset password...";
            }

            // Reached only when the second segment names none of the actions above, e.g.
            // [Customers, x] with PUT.
            if ("put".equalsIgnoreCase(httpVerb)) {
                return "Updating Profile...";
            }

            if ("get".equalsIgnoreCase(httpVerb)) {
                return "Loading Profile...";
            }
        }

        if (segments.size() == 3) {

            // For a path like [Customers, x, avatar] the empty string reaches meaning() and is
            // shown as-is.
            if ("avatar".equalsIgnoreCase(segments.get(2))) {
                return "";
            }
        }

        return null;
    }
}
