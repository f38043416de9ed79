/*
 * Shows one toast at a time: each call cancels the previous toast held in the shared static field,
 * then builds and shows the new one on the UI thread with the application context.
 */
package com.evsafen.android.utils;

import android.widget.Toast;

import com.evsafen.android.extensions.ResourcesExtensionsKt;

public class ToastUtils {

    public static Toast mToast;

    public static void showToast(final String message) {
        if (mToast != null)
            mToast.cancel();

        if (message == null)
            return;

        // Messages over 30 characters get the long duration.
        final int duration = message.length() > 30 ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT;
        Utils.runOnUiThread(() ->
                (mToast = Toast.makeText(ResourcesExtensionsKt.getAppContext(), message, duration)).show()
        );
    }

    public static void showToast(final int stringResourceId) {
        showToast(ResourcesExtensionsKt.getResString(stringResourceId));
    }

    public static void cancel() {
        if (mToast != null)
            mToast.cancel();
        mToast = null;
    }
}
