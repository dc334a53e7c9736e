/*
 * Files a complaint about a danger as a Parse object, saves it in the background and reports the
 * outcome to an optional handler.
 */
package com.draberel.antiradar.logic.danger;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.database.online_db.ParseActionHandler;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Map;

public class DangerReport {
    public static void reportDanger(String dangerId, String claimDescription, Map<String, String> reason, ParseActionHandler handler) {
        // When the id fails validation, nothing is saved and the handler gets null, which is the
        // same value a successful save passes.
        if (Danger.isValidDangerObjectIdentifier(dangerId)) {
            ParseObject claim = new ParseObject("DangerReturnClaim");
            claim.put("claimDescription", claimDescription);
            claim.put("dangerId", dangerId);
            claim.put("deleted", false);
            claim.put("uuid", Account.getInstance().getUUID());
            if (reason != null) {
                for (Map.Entry<String, String> entry : reason.entrySet()) {
                    String value = entry.getValue();
                    try {
                        // Values that parse as integers are stored as numbers, e.g. "3" becomes 3.
                        // A null or non-numeric value throws here and falls to the catch below,
                        // where only non-empty strings are stored.
                        Integer intValue = Integer.parseInt(value);
                        claim.put(entry.getKey(), intValue);
                    } catch (Exception e) {
                        if (value!=null && value.length()>0) {
                            claim.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            // saveInBackground returns at once. The handler runs later with the save's exception,
            // or null on success.
            claim.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (handler != null) {
                        handler.onParseAction(e);
                    }
                }
            });
        } else {
            if (handler != null) {
                handler.onParseAction(null);
            }
        }
    }
}
