/*
 * Declares what a presenter needs from its screen: plain and confirmable messages, a switch to the
 * main screen, and opening a URI as a stream.
 */
package com.evsafen.android.wunderlist;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface IOpenJsonFileView {

    void showMessage(String message);

    void showConfirmedMessage(String message, DialogInterface.OnClickListener continueClickListener);

    void showToday();

    InputStream openInputStream(Uri uri) throws FileNotFoundException;

}
