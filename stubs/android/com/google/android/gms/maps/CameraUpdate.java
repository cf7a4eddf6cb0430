// Stand-in for Google Play services Maps (not available on this host): a camera change held until a map
// applies it.
package com.google.android.gms.maps;

import java.util.function.Consumer;

import standin.MapCanvas;

public final class CameraUpdate {
    final Consumer<MapCanvas> apply;

    CameraUpdate(Consumer<MapCanvas> apply) {
        this.apply = apply;
    }
}
