/*
 * Keeps the old package name for the common threading Handler: a deprecated subclass whose
 * constructors pass their looper, callback and name arguments unchanged to the superclass.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * Deprecated - Please import com.ralrevio.common.threading.Handler instead.
 * 
 */
@Deprecated
public class Handler extends com.ralrevio.common.threading.Handler {

    /**
     * @see com.ralrevio.common.threading.Handler#Handler(String)
     */
    @Deprecated
    public Handler(String name) {
        super(name);
    }

    /**
     * @see com.ralrevio.common.threading.Handler#Handler(android.os.Handler.Callback, String)
     */
    @Deprecated
    public Handler(android.os.Handler.Callback callback, String callingClassName) {
        super(callback, callingClassName);
    }

    /**
     * @see com.ralrevio.common.threading.Handler#Handler(Looper, android.os.Handler.Callback, String)
     */
    @Deprecated
    public Handler(Looper looper, android.os.Handler.Callback callback, String callingClassName) {
        super(looper, callback, callingClassName);
    }

    /**
     * @see com.ralrevio.common.threading.Handler#Handler(Looper, String)
     */
    @Deprecated
    public Handler(Looper looper, String callingClassName) {
        super(looper, callingClassName);
    }

    /**
     * Factory that binds the handler to the main looper so its messages run on the application's
     * main thread, passing the name through as the calling class name.
     */
    @Deprecated
    public static Handler main(String callingClassName) {
        return new Handler(Looper.getMainLooper(), callingClassName);
    }
}
