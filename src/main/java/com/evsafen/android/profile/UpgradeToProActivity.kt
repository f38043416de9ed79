/*
 * Displays the upgrade screen as the view of an UpgradeToProPresenter, which Koin supplies lazily
 * through getViewModel and which is exposed as presenter. onCreate sets up the link text, clears
 * the price and disables the upgrade button before any data arrives. Clicks on the upgrade button
 * call presenter.onUpgradeClick inside a coroutine until removeClickListeners swaps in an empty
 * handler. Errors appear as a dialog that can only be raised on the main thread.
 */
package com.evsafen.android.profile

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.Utils
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Upgrade to Pro screen.
 */
class UpgradeToProActivity:MvpActivity<IUpgradeToProView,UpgradeToProPresenter>
    (R.layout.activity_upgrade_to_pro,R.string.info_title_upgrade_to_pro),IUpgradeToProView {

    private val presenterLazy by lazy { getViewModel(UpgradeToProPresenter::class) }

    override fun showToday(){
        // Any caller of showToday on this view gets an exception instead of navigation.
        throw UnsupportedOperationException("UpgradeToPro screen can't route to Today screen directly.")
    }

    override val androidToolbar: Toolbar get() {
        return findViewById<Toolbar>(R.id.toolbar)
    }

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setSpannableLink()
        setPriceText("")
        setUpgradeButtonEnabled(false)
    }

    override fun onRefresh(refreshing: Boolean){
         // Both controls take the inverse of the flag, so onRefresh(false) enables the button even
         // after onCreate disabled it.
         findViewById<Button>(R.id.btn_upgrade_to_pro)?.isEnabled = !refreshing
        findViewById<TextView>(R.id.text_link)?.isEnabled = !refreshing
    }

    override fun setClickListeners(){
        findViewById<AppCompatButton>(R.id.btn_upgrade_to_pro)?.setOnClickCoroutine{
            presenter.onUpgradeClick()

        }
    }

    override fun removeClickListeners(){
        findViewById<AppCompatButton>(R.id.btn_upgrade_to_pro)?.setOnClickCoroutine{

        }
    }

    fun setUpgradeButtonEnabled(enabled:Boolean){
        findViewById<Button>(R.id.btn_upgrade_to_pro)?.isEnabled = enabled
    }
    fun setPriceText(price:String?){
        findViewById<TextView>(R.id.tv_price)?.text=price
    }

    override fun showError(message:String?){
        alert(message)
    }
    fun alert(message:String?){
        // error() throws IllegalStateException rather than showing the dialog.
        if(!Utils.inMainThread()){
            error("Dialog could be shown only from the main thread")
        }

        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(this).setNeutralButton("OK",null)
            .setMessage(message).create().show()
    }

    fun setSpannableLink(){
        val string = getString(R.string.info_text_upgrade_to_pro)
        val link = Utils.getLink(string, 16, 46, View.OnClickListener {
            ActivityNavigator.forActivity(this, AccountLimitationsActivity::class.java).show()
        })
        findViewById<TextView>(R.id.text_link)?.text = link
        // Without LinkMovementMethod the clickable span is drawn but never receives taps.
        findViewById<TextView>(R.id.text_link)?.movementMethod = LinkMovementMethod.getInstance()
    }

    override val presenter: UpgradeToProPresenter get() {
        return presenterLazy
    }
}
