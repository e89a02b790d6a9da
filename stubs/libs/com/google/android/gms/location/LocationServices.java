// Stand-in for Play services' LocationServices. Nothing requests location updates here, so removing a listener
// has nothing to stop and always succeeds.
package com.google.android.gms.location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api<Void> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi =
            (client, listener) -> new PendingResult<>(new Status(ConnectionResult.SUCCESS));
}
