/*
 * Fallback used when no model matches; it carries an empty verb and segment list and always
 * answers with the app's loading string.
 */
package com.qualario.jetblackpro.rest.service.meaning;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.util.ArrayList;

class DefaultMethodMeaning extends ServiceMethodMeaning {

    DefaultMethodMeaning() {
        super("", new ArrayList<String>());
    }

    @Override
    public String meaningMethod() {
        return AppApplication.get().getString(R.string.loading);
    }
}
