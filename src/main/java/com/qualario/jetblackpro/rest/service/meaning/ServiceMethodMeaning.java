/*
 * Base for the per-model message classes: subclasses read the shared verb and segments in
 * meaningMethod, and meaning() substitutes the loading string when that returns null.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.util.ArrayList;

public abstract class ServiceMethodMeaning {

    ArrayList<String> segments = new ArrayList<String>();
    String httpVerb;

    ServiceMethodMeaning(final String httpVerb, final ArrayList<String> segments) {
        this.httpVerb = httpVerb;
        // Copies the entries, so later changes to the caller's list don't affect this object.
        this.segments.addAll(segments);
    }

    public abstract String meaningMethod();

    public String meaning() {
        String m = meaningMethod();
        return m == null ? AppApplication.get().getString(R.string.loading) : m;
    }
}
