/*
 * Supplies the on-screen frame an anchored hint points at.
 */
package com.draberel.antiradar.logic.hints;

public interface HintAnchoredItemTarget {
    Frame getFrame();
}
