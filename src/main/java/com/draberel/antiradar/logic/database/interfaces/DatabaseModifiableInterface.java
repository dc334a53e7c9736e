/*
 * Operations on a danger store that callers can change: list all, add, remove, and replace one
 * danger with another.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;

import java.util.List;

public interface DatabaseModifiableInterface {
    List<Danger> getAllDangers();

    void addDanger(final Danger danger);

    void removeDanger(final Danger danger);

    void editDanger(final Danger oldDanger, final Danger newDanger);
}
