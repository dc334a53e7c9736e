/*
 * Turns the contents of an input stream into a list of dangers.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;

import java.io.InputStream;
import java.util.List;

public interface DatabaseReader {
    List<Danger> dangersFromStream(final InputStream stream);
}
