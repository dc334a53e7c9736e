/*
 * Writes a SizedTree of dangers to an output stream. The outcome comes back as a resultflow Result
 * holding either UpdateInfo or UpdateError, while stream failures can still surface as
 * IOException.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.UpdateError;
import com.draberel.antiradar.logic.database.UpdateInfo;
import com.draberel.antiradar.logic.database.tree.SizedTree;

import de.perschon.resultflow.Result;

import java.io.IOException;
import java.io.OutputStream;

public interface DatabaseTreeWriter {
    Result<UpdateInfo, UpdateError> writeTreeToStream(SizedTree<Danger> tree, OutputStream outputStream) throws IOException;
}
