// Stand-in for Google Play services Maps (not available on this host): a fragment whose view is the map it hands
// out, one GoogleMap per fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(requireContext());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = map().view;
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap ready = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
