/*
 * Loads the JSON text named by an intent's data URI and stops with a message when the debug
 * setting disables import. Otherwise it asks the user to confirm before parsing the text into an
 * AppEntity and copying it into Realm. handleIntent turns IO and null-reference errors from
 * reading into messages, and any exception inside the confirm callback is shown the same way. On
 * success the view's showToday is called. The view passed to the constructor receives every
 * outcome, so it must be ready before handleIntent is called.
 */
package com.evsafen.android.wunderlist;

import android.content.Intent;
import android.net.Uri;

import com.evsafen.android.db.RealmManager;
import com.evsafen.android.models.entities.AppEntity;
import com.evsafen.android.utils.IDebugSettings;
import com.evsafen.android.wunderlist.json.WunderlistJsonParser;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class OpenJsonFilePresenter {

    /**
     * Resolved through Koin and read only when handleJson checks whether import is enabled.
     */
    public Lazy<IDebugSettings> mDebugSettings;
    public IOpenJsonFileView mView;
    public static final String TAG = "OpenJsonFilePresenter";

    public OpenJsonFilePresenter(IOpenJsonFileView view) {
        mDebugSettings = KoinJavaComponent.inject(IDebugSettings.class);
        mView = view;
    }

    public void handleIntent(Intent intent) {
        try {
            handleJson(intent);
        } catch (IOException | NullPointerException e) {
            mView.showMessage(e.getLocalizedMessage());
        }
    }

    public final void handleJson(Intent intent) throws IOException {
        // The file is read before the feature switch is checked, so a read error is shown even
        // when import is disabled.
        String json = getJson(intent);

        if (!mDebugSettings.getValue().isWunderlistImport()) {
            mView.showMessage("Wunderlist import feature is disabled!");
            return;
        }

        // Nothing is written until the user taps continue; cancel leaves the database untouched.
        // A file that does not parse is reported as a message, as a read error is.
        mView.showConfirmedMessage("Export of Wunderlist data will remove all your current data!", (dialog, which) -> {
            try {
                parseJsonToDatabase(json);
                mView.showToday();
            } catch (Exception e) {
                mView.showMessage(e.getLocalizedMessage());
            }
        });
    }

    public final String getJson(Intent intent) throws IOException {
        Uri uri = intent.getData();

        InputStream inputStream = mView.openInputStream(uri);

        // Decoding uses the platform default charset. Lines are rejoined with '\n', so '\r\n'
        // endings become '\n' and the text always ends with a newline unless the file is empty.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();

        String line;
        while ((line = r.readLine()) != null) {
            total.append(line).append('\n');
        }
        inputStream.close();
        return total.toString();
    }

    /**
     * The parser replaces all data in one transaction, so a parse failure leaves the database as
     * it was.
     */
    public final void parseJsonToDatabase(String json) {
        Realm realm = RealmManager.getInstance(TAG);

        AppEntity currentAppEntity = new WunderlistJsonParser().parse(json);

        realm.executeTransaction(transactionRealm -> {
            // copyToRealm copies the parsed, unmanaged entity graph into the database;
            // executeTransaction commits when the lambda returns and cancels if it throws.
            transactionRealm.copyToRealm(currentAppEntity);
        });
        RealmManager.close(TAG);
    }
}
