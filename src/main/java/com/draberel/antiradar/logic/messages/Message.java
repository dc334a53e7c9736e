/*
 * Holds one message as fixed values (an object id, its text, its Author and its Date), all set in
 * the constructor and only read back through getters.
 */
package com.draberel.antiradar.logic.messages;

import java.util.Date;

public class Message {

    private final String objectId;
    private final String text;
    private final Author author;
    private final Date date;

    public Message(String objectId, String text, Author author, Date date) {
        this.objectId = objectId;
        this.text = text;
        this.author = author;
        this.date = date;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getText() {
        return text;
    }

    public Author getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }
}
