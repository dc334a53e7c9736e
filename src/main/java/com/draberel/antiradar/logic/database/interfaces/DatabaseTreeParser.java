/*
 * Joins tree reading and tree writing into one parser type.
 */
package com.draberel.antiradar.logic.database.interfaces;

public interface DatabaseTreeParser extends DatabaseTreeReader, DatabaseTreeWriter {

}
