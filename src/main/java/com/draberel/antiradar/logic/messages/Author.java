/*
 * Holds an author's uuid and display name, both fixed by the constructor and only read back.
 */
package com.draberel.antiradar.logic.messages;

public class Author {

    private final String uuid;
    private final String name;

    public Author(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
