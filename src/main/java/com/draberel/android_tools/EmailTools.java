package com.draberel.android_tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class EmailTools {

    /**
     * Opens the user's mail app with the message filled in; attachments (may be null) are shared through the
     * app's file provider ("<package>.dvr_provider"). False when no app can send it.
     */
    public static boolean sendEmail(Context context, String to, String subject, String body, ArrayList<File> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachments != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : attachments) {
                if (file != null) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".dvr_provider", file));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.open_with));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
