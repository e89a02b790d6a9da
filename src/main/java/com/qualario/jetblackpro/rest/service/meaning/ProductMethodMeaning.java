/*
 * Returns the product loading message only for a GET on one segment, such as [Products]; any other
 * request gets null and so the loading text.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import java.util.ArrayList;

public class ProductMethodMeaning extends ServiceMethodMeaning {

    ProductMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        super(httpVerb, segments);
    }

    @Override
    public String meaningMethod() {
        if (segments.size() == 1 && "get".equalsIgnoreCase(httpVerb)) {
            return"Loading products...";
        }
        return null;
    }
}
