/*
 * Immutable event whose type name and optional bundle are fixed at construction. Receivers compare
 * the type and must check getData for null before reading any values.
 */
package com.qualario.jetblackpro.models;

import android.os.Bundle;

/**
 * Bus event: a type name and, for some types, a bundle of values (null when none was given).
 */
public class NotificationEvent {

    private final String type;
    private final Bundle data;

    public NotificationEvent(String type) {
        this(type, null);
    }

    public NotificationEvent(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }

    @Override
    public String toString() {
        return "NotificationEvent{type=" + type + ", data=" + data + '}';
    }
}
