/*
 * Keeps the markers for a set of dangers on a MapManager. showDangers first clears the earlier
 * markers through removeAll, then adds a pin per danger. Each pin records the identifiers
 * MapManager returned for its markers, so taps can be matched back to a pin and its markers
 * removed later. Decoded icon bitmaps are cached by drawable resource id and shared between the
 * markers and callers of bitmapForImage.
 */
package com.draberel.antiradar.ui.main.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.maps.DangerMapPin;
import com.draberel.antiradar.logic.maps.MapMarker;
import com.draberel.antiradar.logic.maps.map_managers.MapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The danger pins shown on a map: one icon marker per danger and, for dangers with a direction,
 * a flat direction marker under it.
 */
class DangerMapPins {

    private final Context context;
    private final MapManager mapManager;
    /**
     * Pins currently on the map, in the order they were added; removeAll empties it after removing
     * their overlays.
     */
    private final List<DangerMapPin> pins = new ArrayList<>();
    /**
     * Decoded bitmaps keyed by drawable resource id, one per distinct image used, kept for the
     * life of this object.
     */
    private final HashMap<Integer, Bitmap> bitmaps = new HashMap<>();

    DangerMapPins(Context context, MapManager mapManager) {
        this.context = context;
        this.mapManager = mapManager;
    }

    /**
     * Replaces the shown pins by pins for the given dangers; hiddenDanger (the one being edited)
     * gets none.
     */
    void showDangers(List<Danger> dangers, Danger hiddenDanger) {
        // Old markers go first, so a null list leaves the map with no pins.
        removeAll();
        if (dangers == null) {
            return;
        }

        for (Danger danger : dangers) {
            // Compared by reference, so only that very Danger object is skipped, and an equal copy
            // would still get a pin.
            if (danger == hiddenDanger) {
                continue;
            }
            pins.add(addPin(danger));
        }
    }

    DangerMapPin pinForMarkerIdentifier(Object identifier) {
        for (DangerMapPin pin : pins) {
            // Identity comparison against both ids, so a tap on either the icon or the direction
            // marker finds the same pin.
            if (pin.getMarkerIdentifier() == identifier || pin.getDirectionMarkerIdentifier() == identifier) {
                return pin;
            }
        }
        return null;
    }

    void removeAll() {
        for (DangerMapPin pin : pins) {
            mapManager.removeOverlayWithIdentifier(pin.getMarkerIdentifier());
            // A pin for a danger without a direction image has no direction marker to remove.
            if (pin.getDirectionMarkerIdentifier() != null) {
                mapManager.removeOverlayWithIdentifier(pin.getDirectionMarkerIdentifier());
            }
        }
        pins.clear();
    }

    Bitmap bitmapForImage(int resourceId) {
        Bitmap bitmap = bitmaps.get(resourceId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            bitmaps.put(resourceId, bitmap);
        }
        return bitmap;
    }

    private DangerMapPin addPin(Danger danger) {
        DangerMapPin pin = new DangerMapPin(danger);

        int image = danger.getImage();
        MapMarker marker = new MapMarker(danger.getCoord(), "danger_" + image);
        marker.setIcon(bitmapForImage(image));
        marker.setTitle(danger.getTitle());
        marker.setSnippet(danger.getDescription());
        pin.setMarkerIdentifier(mapManager.addMarker(marker));

        int directionImage = directionImageFor(danger.getDirectionType());
        // Zero means no direction marker: the type is null or is none of Defined, TwoDirections
        // and All.
        if (directionImage != 0) {
            MapMarker directionMarker = new MapMarker(danger.getCoord(), "direction_" + directionImage);
            directionMarker.setIcon(bitmapForImage(directionImage));
            // Centres the direction image on the danger's coordinate, so rotating it by the
            // danger's direction turns it around that point.
            directionMarker.setAnchor(new PointF(0.5f, 0.5f));
            // Lies flat on the map only where the map manager supports flat markers.
            directionMarker.setFlat(mapManager.isSupportFlatMarkers());
            directionMarker.setRotation(danger.getDirection());
            directionMarker.setZIndex(50);
            pin.setDirectionMarkerIdentifier(mapManager.addMarker(directionMarker));
        }

        return pin;
    }

    /**
     * Maps a direction type to its drawable; for example, TwoDirections gives map_direction_two,
     * while null or any unlisted type gives 0.
     */
    private static int directionImageFor(DangerDirectionType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case Defined:
                return R.drawable.map_direction_one;
            case TwoDirections:
                return R.drawable.map_direction_two;
            case All:
                return R.drawable.map_direction_all;
            default:
                return 0;
        }
    }
}
