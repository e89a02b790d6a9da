/*
 * Gives the whole app a single Otto bus, created when the class loads; the private constructor
 * prevents other instances.
 */
package com.qualario.jetblackpro;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app. Events are posted and received on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
