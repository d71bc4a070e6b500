/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services base
 * (play-services-base is not on the class path here): names a Play services API that is handed to
 * GoogleApiClient.Builder.addApi. The stand-in client needs nothing from it.
 */
package com.google.android.gms.common.api;

public final class Api {
}
