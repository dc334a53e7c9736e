/*
 * Joins the flat-list item parser and the tree parser into one type.
 */
package com.draberel.antiradar.logic.database.interfaces;

public interface DatabaseParser extends DatabaseItemParser, DatabaseTreeParser {
}
