/*
 * Shows a pre-permission dialog that explains why a set of permissions is needed before the system
 * prompt appears, and reports the user's choice through onResult. onCreate fills the layout from
 * buildIntro and buildGrantButtonText and wires up the two buttons. The grant button dismisses the
 * dialog, hands the set to PermissionManager and reports true, either at once or when a
 * PermissionsHandleActivity fires its result callback. The not-now button opens a confirmation
 * alert whose continue choice reports false.
 */
package com.evsafen.android.widgets.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.extensions.fixDialogWidth
import com.evsafen.android.extensions.getResString
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.AppInitializer

import org.koin.core.KoinComponent
import org.koin.core.inject

class PrePermissionDialog(
    private val activity: Activity,
    private val permissionsSet: Set<CrossPlatformPermission>,
    private val introText: String,
    private val notNowText: String,
    private val onResult: (allGranted: Boolean) -> Unit) : Dialog(activity), KoinComponent {

    // Lazily injected, never read
    private val appInitializer: AppInitializer by inject()

    private val permissionManager = PermissionManager(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_pre_permissions)
        window?.let{ window ->
            window.fixDialogWidth(activity)
        }

        val infoText: TextView = findViewById(R.id.infoText)
        infoText.text = buildIntro()

        val grantText: Button = findViewById(R.id.grant)
        grantText.text = buildGrantButtonText()
        findViewById<Button>(R.id.grant).setOnClickListener {
            selectGrantPermissions()
        }
        findViewById<TextView>(R.id.notNow).setOnClickListener {
            selectNotNow()
        }
        this.setCancelable(false)
        this.setOnCancelListener {
            onDialogClose()
        }
    }

    fun buildIntro(): Spannable {
        val permissionText = permissionManager.generatePermissionText(permissionsSet)
        // Example: introText "Allow" and permission text "camera" give "Allow camera."; the bold
        // span starts at index 5, so the space, the permission list and the final period are bold
        // while the intro stays plain.
        val sb = SpannableStringBuilder("$introText $permissionText.")
        sb.setSpan(StyleSpan(Typeface.BOLD), introText.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    fun buildGrantButtonText() : String {
        // One permission picks the singular string and several pick the plural one; an empty set
        // leaves the button with no text.
        return  when {
            permissionsSet.size == 1 -> getResString(R.string.info_text_grant_permission)
            permissionsSet.size > 1 -> getResString(R.string.info_text_grant_permissions)
            else -> ""
        }
    }

    fun selectGrantPermissions() {
        dismiss()
        permissionManager.requestPermissions(permissionsSet)
        // The callback is assigned after requestPermissions and replaces any earlier one; it
        // reports true whenever the activity invokes it. Activities of any other type get true
        // right away.
        if (activity is PermissionsHandleActivity) {
            activity.onPermissionResult = {
                onResult(true)
            }
        } else {
            onResult(true)
        }
    }

    fun selectNotNow() {
        // Back closes only this alert and leaves the pre-permission dialog open; Continue reports
        // false and then closes both.
        AlertDialog.Builder(activity).setMessage(notNowText)
            .setPositiveButton(R.string.info_action_continue) { dialog, _ ->
                onResult(false)
                dialog.dismiss()
                dismiss()
            }.setNegativeButton(R.string.info_action_back) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    fun onDialogClose() {
        // The alert is shown and onResult(false) fires immediately, without waiting for the close
        // button to be pressed.
        AlertDialog.Builder(activity).setMessage(notNowText)
            .setPositiveButton(R.string.info_action_close) { dialog, _ ->
                dialog.dismiss()
            }.show()
        onResult(false)
    }
}
