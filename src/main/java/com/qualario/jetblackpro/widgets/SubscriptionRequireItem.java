/*
 * Reuses the single text row and appends a 24 dp lock icon after the text, so the row looks like a
 * locked session.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row shown in place of sessions the current subscription does not allow; a click on it leads to
 * the serial registration.
 */
public class SubscriptionRequireItem extends SessionTextRowItem {

    public SubscriptionRequireItem(Context context) {
        super(context, context.getString(R.string.subscription_require_session));
        addImage(this, android.R.drawable.ic_lock_lock, 24);
    }
}
