/*
 * Binds a caller to HardwareConnectorService and passes the service object to a subclass once the
 * binding completes. bind stores the context, starts the service, then binds with
 * BIND_AUTO_CREATE. onServiceConnected unwraps the binder and calls
 * onHardwareConnectorServiceConnected. unbind must run against the context that bind stored, and
 * it clears both fields so a second call does nothing.
 */
package com.qualario.jetblackpro.utils.sensor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to HardwareConnectorService. The service is started before the bind, so it
 * outlives the screens that unbind from it.
 */
public abstract class HardwareConnectorServiceConnection implements ServiceConnection {

    private Context context;
    private HardwareConnectorService hardwareConnectorService;

    public void bind(Context ctx) {
        context = ctx;
        ctx.startService(new Intent(ctx, HardwareConnectorService.class));
        ctx.bindService(new Intent(ctx, HardwareConnectorService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (context != null) {
            context.unbindService(this);
            // Clearing the context makes a repeated unbind a no-op, because Android throws
            // IllegalArgumentException when a connection that is not registered is unbound.
            context = null;
        }
        hardwareConnectorService = null;
    }

    /**
     * Null until the service is connected, and again after unbind or a service crash.
     */
    public HardwareConnectorService getHardwareConnectorService() {
        return hardwareConnectorService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the binder type this service returns; binding any other service
        // through this connection would throw ClassCastException.
        hardwareConnectorService = ((HardwareConnectorService.HardwareConnectorServiceBinder) service).getService();
        onHardwareConnectorServiceConnected(hardwareConnectorService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service process dies while the binding stays registered.
        // unbind is still needed, and onServiceConnected may run again if the service restarts.
        hardwareConnectorService = null;
    }

    protected abstract void onHardwareConnectorServiceConnected(HardwareConnectorService service);
}
