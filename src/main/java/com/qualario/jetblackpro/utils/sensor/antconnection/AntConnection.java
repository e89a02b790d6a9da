/*
 * Abstract base for opening and closing a link to one kind of sensor. Subclasses use the stored
 * context to connect and report each step to the listener.
 */
package com.qualario.jetblackpro.utils.sensor.antconnection;

import android.content.Context;

import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

public abstract class AntConnection {

    protected Context ctx;
    protected AntConnectionListener listener;

    public AntConnection(Context ctx, AntConnectionListener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    abstract public void connect(SensorModel sensor);

    abstract public void disconnect(SensorModel sensor);
}
