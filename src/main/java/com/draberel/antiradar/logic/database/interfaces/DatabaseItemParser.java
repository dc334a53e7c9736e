/*
 * Combines DatabaseReader and DatabaseWriter into one parser for flat danger lists.
 */
package com.draberel.antiradar.logic.database.interfaces;

public interface DatabaseItemParser extends DatabaseReader, DatabaseWriter {
}
