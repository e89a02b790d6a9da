// Stand-in for Play services' FusedLocationProviderApi: location updates of a client's listeners.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
