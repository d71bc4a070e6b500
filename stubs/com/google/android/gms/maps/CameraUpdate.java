/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (play-services-maps
 * is not on the class path here): a change of the camera made by CameraUpdateFactory. A null
 * target or a NaN zoom keeps the camera's own value.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(target != null ? target : camera.target,
                Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
    }
}
