package com.ralrevio.connector;

public final class R {

    private R() {}
}
