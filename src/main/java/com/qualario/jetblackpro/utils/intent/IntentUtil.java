/*
 * Builds a send intent carrying recipients, subject, body and one attachment, checks that some app
 * can handle it, and opens a chooser.
 */
package com.qualario.jetblackpro.utils.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    /**
     * Opens a mail app with the file attached. The file is given as a content URI (FileProvider),
     * which the mail app is allowed to read. Returns false when no app can send it.
     */
    public static boolean sendMailWithFileInternalStorage(Activity activity, String[] to, String[] cc,
                                                          String subject, String body, Uri file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type restricts the handlers to apps that accept mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, file);
        // Without this flag the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking first avoids the exception that startActivity throws when no activity matches.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(Intent.createChooser(intent, subject));
        return true;
    }
}
