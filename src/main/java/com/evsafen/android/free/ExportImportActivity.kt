/*
 * Screen that exports the local database to a document the user chooses. The export button builds
 * a timestamped name and opens the system create-document picker. onActivityResult takes the
 * chosen Uri, snapshots the database, writes it there and shows a success or failure dialog. The
 * toolbar's home arrow acts as back.
 */
package com.evsafen.android.free

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.makedonsky.widget.SwipeToClose
import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.extensions.uiCoroutine

import java.text.SimpleDateFormat
import java.util.Date

class ExportImportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_import_screen)

        SwipeToClose.with(this).bind()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.info_title_export_import_screen_title)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        val exportBtn = findViewById<AppCompatButton>(R.id.btnExport)

        // Created once in onCreate and reused by every click; the pattern gives
        // month-day-year_hour-minute.
        val dateFormat = SimpleDateFormat("MM-dd-yyyy_HH-mm")

        exportBtn?.setOnClickCoroutine {
            // A fresh timestamp on each click, so exports made in different minutes get different
            // suggested names, while two exports within one minute share a name.
            val filename = "evsafen_${dateFormat.format(Date())}"
            createRemoteFile(filename)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // A cancelled picker or a reply without data returns here, before any request code is
        // checked.
        val uri = resultData?.data ?: return

        // Matching on the pair checks request and result codes together; every other combination
        // falls through and is ignored.
        when (requestCode to resultCode) {
            REQUEST_WRITE_FILE to Activity.RESULT_OK -> uiCoroutine {
                // If the snapshot fails this is an empty array: nothing is written and a failure
                // is reported.
                val bytes = convertLocalRealmFileToByteArray()
                // && short-circuits, so an empty snapshot never opens the document and goes
                // straight to the failure message.
                val exported = bytes.isNotEmpty() && changeRemoteDocument(uri, bytes)
                run {
                    AlertDialog.Builder(this@ExportImportActivity).apply {
                        // Tapping outside the dialog or pressing back does not dismiss it, so the
                        // user has to press OK.
                        setCancelable(false)
                        setMessage(if (exported) R.string.info_text_export_success_dialog else R.string.info_text_export_failure_dialog)
                        setPositiveButton(R.string.info_action_ok) { _, _ ->

                        }
                        // getButton only returns the button after show() has built the dialog, so
                        // the color is applied to what show() returns.
                        show().getButton(DialogInterface.BUTTON_POSITIVE).apply {
                            setTextColor(R.color.profile_link.getResColor())
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The toolbar's up arrow behaves like back, and the call still falls through to super.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
