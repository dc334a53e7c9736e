package com.draberel.antiradar.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Settings the app reads once at start (AntiRadarSystem.preInit), stored before the process starts: in a
 * test class annotated @LazyApplication(LazyLoad.ON), call write(...) before the first
 * RuntimeEnvironment.getApplication(), as a user who changed them before the app's last start.
 */
public final class AppPreferences {

    private AppPreferences() {}

    /**
     * Strings, Booleans and Longs keep their type, and any other value is written as an int. The
     * whole file is replaced, so keys from an earlier call are gone.
     */
    public static void write(Map<String, Object> values) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        values.forEach((key, value) -> {
            if (value instanceof String) {
                xml.append("<string name=\"").append(key).append("\">").append(value).append("</string>\n");
            } else {
                String type = value instanceof Boolean ? "boolean" : value instanceof Long ? "long" : "int";
                xml.append('<').append(type).append(" name=\"").append(key).append("\" value=\"").append(value).append("\" />\n");
            }
        });
        xml.append("</map>\n");
        // Robolectric's data directory for this package. The file name is the default
        // SharedPreferences name (package + "_preferences"), the one the app opens.
        Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.draberel.antiradar-dataDir");
        Path file = dataDir.resolve("shared_prefs/com.draberel.antiradar_preferences.xml");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, xml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
