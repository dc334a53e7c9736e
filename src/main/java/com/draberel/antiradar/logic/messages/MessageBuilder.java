/*
 * Turns raw data into Message objects. A new outgoing message gets a null id and the current time,
 * and server records get their id, text and creation date from the ParseObject. The author is the
 * current account unless the record is flagged as a support message.
 */
package com.draberel.antiradar.logic.messages;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.ParseObject;

import java.util.Date;

public class MessageBuilder {

    public static Message newMessage(String text) {
        return new Message(null, text, me(), new Date());
    }

    public static Message fromParseObject(ParseObject po) {
        Author author;
        // Support messages all share the administration identifier and a localized moderator
        // title, not a per-person author.
        if (po.getBoolean(MessagesSystem.keyIsSupportMessage)) {
            String title = AntiRadarSystem.getInstance().getContext().getString(R.string.default_message_moderator_name);
            author = new Author(MessagesSystem.keyAdministrationUuid, title);
        } else {
            author = me();
        }
        return new Message(po.getObjectId(), po.getString(MessagesSystem.keyText), author, po.getCreatedAt());
    }

    private static Author me() {
        Account account = Account.getInstance();
        return new Author(account.getUUID(), account.getDisplayName());
    }
}
