/*
 * One step of a grade ladder: a threshold, a title map and an image URI.
 */
package com.draberel.antiradar.logic.achievements;

import java.net.URI;
import java.util.Map;

public class AchievementGradeEntry {
    /**
     * Reached when progress equals or exceeds it; it is compared with kilometers for distance and
     * with a count for confirmations.
     */
    private final int value;
    private final Map<String, String> localizableTitle;
    private final URI imageURL;

    public AchievementGradeEntry(int value, Map<String, String> localizableTitle, URI imageURL) {
        this.value = value;
        this.localizableTitle = localizableTitle;
        this.imageURL = imageURL;
    }

    public int getValue() {
        return value;
    }
    public Map<String, String> getLocalizableTitle() {
        return localizableTitle;
    }
    public URI getImageURL() {
        return imageURL;
    }
}
