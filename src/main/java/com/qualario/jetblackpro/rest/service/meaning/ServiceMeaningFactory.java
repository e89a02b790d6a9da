/*
 * Chooses a message class from a request path's segments, taking the second segment as the model
 * name and handing on the verb and the shortened list; short paths or unknown models fall back to
 * DefaultMethodMeaning.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import android.text.TextUtils;

import java.util.ArrayList;

public class ServiceMeaningFactory {

    public static ServiceMethodMeaning getService(String httpVerb, ArrayList<String> segments) {

        // A null or one-element list names no model; TextUtils.isEmpty also keeps a null model out
        // of the switch, which would throw on null.
        if (segments != null && segments.size() >= 2) {
            if (!TextUtils.isEmpty(segments.get(1))) {
                String model = segments.get(1);
                // Drop the leading segment so the model name comes first
                ArrayList<String> modelSegments = new ArrayList<>();
                modelSegments.addAll(segments);
                // Example: [x, Customers, login] becomes [Customers, login], so each subclass
                // reads the action at index 1.
                modelSegments.remove(0);
                // The string switch is case-sensitive, unlike the subclasses' checks, so Customers
                // matches but customers does not; installations is lowercase here.
                switch (model) {
                    case "Avatars":
                        return new AvatarMethodMeaning(httpVerb, modelSegments);
                    case "Countries":
                        return new CountryMethodMeaning(httpVerb, modelSegments);
                    case "Customers":
                        return new CustomerMethodMeaning(httpVerb, modelSegments);
                    case "CustomerProducts":
                        return new CustomerProductMethodMeaning(httpVerb, modelSegments);
                    case "installations":
                        return new InstallationMethodMeaning(httpVerb, modelSegments);
                    case "Products":
                        return new ProductMethodMeaning(httpVerb, modelSegments);
                    case "RiderLevels":
                        return new RiderLevelsMethodMeaning(httpVerb, modelSegments);
                }
            }
        }
        return new DefaultMethodMeaning();
    }
}
