/*
 * Reads dangers from an input stream into a SizedTree instead of a flat list.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.tree.SizedTree;

import java.io.InputStream;

public interface DatabaseTreeReader {
    SizedTree<Danger> treeFromStream(final InputStream stream);
}
