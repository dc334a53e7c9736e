/*
 * Something that adds its own views to the hint overlay each time the overlay is presented.
 */
package com.draberel.antiradar.logic.hints;

import android.view.ViewGroup;

public interface HintItem {
    void loadInViewGroup(ViewGroup viewGroup);
}
