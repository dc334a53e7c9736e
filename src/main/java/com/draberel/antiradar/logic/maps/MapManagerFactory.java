/*
 * Creates MapManager instances; both the static shortcut and build return a new DefaultMapManager
 * on every call.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.maps.map_managers.DefaultMapManager;
import com.draberel.antiradar.logic.maps.map_managers.MapManager;

public class MapManagerFactory {
    public static MapManager buildDefault() {
        return new MapManagerFactory().build();
    }

    public MapManager build() {
        return new DefaultMapManager();
    }
}
