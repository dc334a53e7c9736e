/*
 * Supplies the Google Maps info window for each marker as a new MapMarkerInfoView filled with the
 * marker's title and snippet.
 */
package com.draberel.antiradar.logic.maps.map_managers;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.draberel.antiradar.ui.main.map.MapMarkerInfoView;

public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;

    public GoogleInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        MapMarkerInfoView infoView = new MapMarkerInfoView(context);
        infoView.setTitle(marker.getTitle());
        infoView.setSnippet(marker.getSnippet());
        return infoView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
