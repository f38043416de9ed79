/*
 * Screen that passes its launching intent to a presenter on creation and carries out that
 * presenter's requests through dialogs, navigation and the content resolver. Every dialog it shows
 * finishes the screen once it is dismissed.
 */
package com.evsafen.android.wunderlist;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.evsafen.android.MainActivity;
import com.evsafen.android.PermissionsHandleActivity;
import com.evsafen.android.R;
import com.evsafen.android.utils.ActivityNavigator;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class OpenJsonFileActivity extends PermissionsHandleActivity implements IOpenJsonFileView {

    public OpenJsonFilePresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before handleIntent runs, because handling calls back into this
        // activity at once.
        mPresenter = new OpenJsonFilePresenter(this);
        mPresenter.handleIntent(getIntent());
    }

    @Override
    public void showMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        // Any dismissal, including the OK button, finishes the activity, so the screen closes
        // after a message is read.
        alert.setOnDismissListener(dialog -> finish());
        alert.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        alert.create().show();
    }

    @Override
    public void showConfirmedMessage(String message, DialogInterface.OnClickListener continueClickListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setOnDismissListener(dialog -> finish());
        // AlertDialog buttons dismiss the dialog after their listener runs, so continuing also
        // ends in finish() once the presenter's callback returns.
        alert.setPositiveButton(R.string.info_action_continue, continueClickListener);
        alert.setNegativeButton(R.string.info_action_cancel, (dialog, which) -> dialog.dismiss());
        alert.create().show();
    }

    @Override
    public void showToday() {
        ActivityNavigator.Companion.forActivity(this, MainActivity.class).show();
    }

    @Override
    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        // A FileNotFoundException here propagates out of getJson, and handleIntent shows it as a
        // message.
        return getContentResolver().openInputStream(uri);
    }
}
