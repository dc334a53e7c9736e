/*
 * Writes a list of dangers to an output stream; UserDangersDatabase.storeDangers uses it to
 * rewrite its whole file.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface DatabaseWriter {
    void writeDangersToStream(final List<Danger> objects,
                              final OutputStream stream) throws IOException;
}
