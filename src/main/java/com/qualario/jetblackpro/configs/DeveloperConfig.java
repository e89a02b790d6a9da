/*
 * Compile-time developer switches, all false, for leak checking, developer mode, fake sensors and
 * remote logging. Since they are constants, changing one needs a rebuild.
 */
package com.qualario.jetblackpro.configs;

/**
 * App Developer
 */
public class DeveloperConfig {
    public static final boolean CHECK_LEAK_MEMORY = false;
    public static final boolean DEVELOPER_MODE = false;

    // Sensors
    public static final boolean FAKE_SENSOR = false;
    public static final boolean FAKE_BLE_FEC_SENSOR = false;
    public static final boolean FAKE_ANT_SENSOR = false;

    // Logs
    public static final boolean REMOTE_LOGGING_ENABLE = false;
}
