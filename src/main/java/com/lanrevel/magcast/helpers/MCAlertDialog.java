/*
 * Builds and shows a plain alert with a title, a message and an OK button; the error variant uses
 * the localized error title.
 */
package com.lanrevel.magcast.helpers;

import android.app.AlertDialog;
import android.content.Context;

import com.solnerix.badabebaibcebe.R;

public class MCAlertDialog {

    public static void showErrorWithText(String text, Context context) {
        showAlert(context.getString(R.string.error), text, context);
    }

    public static void showAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(context.getString(R.string.ok), null);
        builder.create().show();
    }
}
