/*
 * A region read from the Parse AchievementRegion class: its integer code and a
 * language-code-to-title map that LocalizableStrings resolves to one title.
 */
package com.draberel.antiradar.logic.achievements;

import java.util.Map;

public class AchievementRegion {
    private final int code;
    private final Map<String, String> localizableTitle;

    public AchievementRegion(int code, Map<String, String> localizableTitle) {
        this.code = code;
        this.localizableTitle = localizableTitle;
    }

    public int getCode() { return code; }

    public Map<String, String> getLocalizableTitle() { return localizableTitle; }
}
