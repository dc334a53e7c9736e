/*
 * Builds empty spatial trees keyed on danger positions. Each factory creates a fresh Tree or
 * SizedTree and installs a handler that reads a Danger's coordinate. The tree calls that handler
 * when rebuildTree bounds and splits items. Queries return nothing until rebuildTree has been
 * called with items.
 */
package com.draberel.antiradar.logic.database.tree;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;

public class DangersTree {
    @SuppressWarnings({"Anonymous2MethodRef", "Convert2Lambda"})
    public static Tree<Danger> dangersTree() {
        Tree<Danger> result = new Tree<>();
        result.setExtractCoordFromItemHandler(new Tree.ExtractCoordFromItemHandler<Danger>() {
            @Override
            public Coord extractCoordFromItem(Danger danger) {
                return danger.getCoord();
            }
        });
        return result;
    }

    @SuppressWarnings({"Anonymous2MethodRef", "Convert2Lambda"})
    public static SizedTree<Danger> dangerSizedTree() {
        SizedTree<Danger> result = new SizedTree<>();
        result.setExtractCoordFromItemHandler(new Tree.ExtractCoordFromItemHandler<Danger>() {
            @Override
            public Coord extractCoordFromItem(Danger danger) {
                return danger.getCoord();
            }
        });
        return result;
    }
}
