package ru.eltero.android;

import com.google.android.gms.maps.model.LatLng;

/**
 * Runnable holding eight values captured at construction; when run, it passes them in the same
 * order to MainActivity._lambda$durationRoute$0, so that call can happen later.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ LatLng f$0;
    public final /* synthetic */ LatLng f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(LatLng latLng, LatLng latLng2, int i, int i2, long j, String str, String str2, String str3) {
        this.f$0 = latLng;
        this.f$1 = latLng2;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = j;
        this.f$5 = str;
        this.f$6 = str2;
        this.f$7 = str3;
    }

    @Override
    public final void run() {
        MainActivity._lambda$durationRoute$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
