/*
 * Adds nothing to FileProvider; every behavior comes from the androidx base class.
 */
package com.draberel.antiradar.logic.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
