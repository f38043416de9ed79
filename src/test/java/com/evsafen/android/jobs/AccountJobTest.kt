/*
 * Drives the account screens end to end under Robolectric, against an AccountServer that is
 * started before and stopped after each test. Each test turns local-database migration off through
 * Koin, then builds activities, types into fields, clicks, and follows the intents each screen
 * starts. Where a screen's outcome depends on a network call, waitFor polls until it appears. The
 * first test covers on-screen validation, registration, Today's rows surviving the switch to a
 * synced realm, renaming, sign-out back to an empty local realm, and sign-in with a wrong and then
 * the right password. The second test checks that an account without a password can change its
 * email without a password error.
 */
package com.evsafen.android.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.AppTestRunner
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.DataStorage
import com.evsafen.android.profile.ChangeEmailActivity
import com.evsafen.android.profile.ProfileActivity
import com.evsafen.android.profile.registration.EmailSignInActivity
import com.evsafen.android.profile.registration.JoinActivity
import com.evsafen.android.profile.registration.RegistrationActivity
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.LoginApi
import com.evsafen.network.core.ApiResult
import com.google.android.material.textfield.TextInputLayout
import example.app.accountserver.AccountServer
import io.realm.Realm
import io.realm.SyncConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The legacy account screens with local mode off, against the account-server stand-in: register, sign
 * out, sign in with a wrong then the right password.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountJobTest {

    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own server.
     */
    private val server = AccountServer()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.stop()
        // Stops the Koin context the test used, so the next test starts from none.
        stopKoin()
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, so posted UI work finishes
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds (the network calls run on the IO dispatcher). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls for up to 10 seconds. Each round drains the main looper, checks done, and then
        // sleeps 20 ms so background work can progress and post its results. On timeout it throws
        // an AssertionError naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
        // Fails if the screen started a different activity than expected; setup() then runs the
        // activity to resumed, and idle() lets its posted work finish.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Returns the error text only while error display is enabled, so a cleared error reads as null
     * even if the text was left set.
     */
    private fun Activity.error(id: Int): String? =
        findViewById<TextInputLayout>(id).let { if (it.isErrorEnabled) it.error?.toString() else null }

    @Test
    fun registerSignOutAndSignInAgain() {
        val koin = GlobalContext.get().koin
        // Set before any activity is built, so the screens read the new value when they are
        // created.
        koin.get<IAppLocalStorage>().isMigratedToLocalDatabase = false
        val signIn = koin.get<ISignInStorage>()

        // the drawer's account header opens the join screen while signed out; Today lists the local tasks
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        JobTestSupport.frames(main, 100)
        val before = JobTestSupport.rowTitles(main)
        // The rows shown must equal the stored tasks' titles. Both sides are sorted, so only the
        // set of titles is compared here and not their order.
        assertEquals(Realm.getDefaultInstance().use { DataStorage.getAllTasks(it).map { t -> t.title }.sorted() }, before.sorted())
        // While signed out, a tap on the header opens the join screen; opened() picks up the
        // activity that main started.
        main.findViewById<View>(R.id.ll_header).performClick(); idle()
        val join = JobTestSupport.opened(main, JoinActivity::class.java)

        // Create account: empty fields, then mismatched passwords are refused on the screen
        join.click(R.id.btnCreateAccount)
        // The intent each screen starts is turned into the activity it names, following navigation
        // by hand.
        val register = launch(RegistrationActivity::class.java, shadowOf(join).nextStartedActivity)
        register.click(R.id.btnCreateAccount)
        // The first click, with every field empty, sets both the name error and the email error.
        assertEquals(register.getString(R.string.error_text_empty_name), register.findViewById<TextInputLayout>(R.id.et_layout_name).error)
        assertEquals(register.getString(R.string.error_text_empty_email), register.findViewById<TextInputLayout>(R.id.input_layout_email).error)
        register.type(R.id.et_name, "Ann")
        register.type(R.id.edit_email, "ann@mail.example")
        register.type(R.id.edit_password, "secret1")
        register.type(R.id.et_retype_password, "secret2")
        register.click(R.id.btnCreateAccount)
        // The retyped password differs, so the screen reports the mismatch and stays open, and the
        // user stays signed out.
        assertEquals(register.getString(R.string.error_text_incorrect_password), register.error(R.id.et_layout_retype_password))
        assertTrue(signIn.isSignedOut())
        assertFalse(register.isFinishing)

        register.type(R.id.et_retype_password, "secret1")
        register.click(R.id.btnCreateAccount)
        // Registration calls the server off the main thread, and the screen finishes only after
        // the response arrives.
        waitFor("registration") { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        assertTrue(signIn.isSignedIn())
        // Today, still open behind, now lists the same tasks from the synced realm
        assertTrue(Realm.getDefaultConfiguration() is SyncConfiguration)
        JobTestSupport.frames(main, 100)
        assertEquals(before, JobTestSupport.rowTitles(main))
        join.finish()
        // Hands the join screen's result back to main, as happens when the user returns to it.
        JobTestSupport.returnResult(main, join)

        // the profile shows the account, free; rename it
        main.findViewById<View>(R.id.ll_header).performClick(); idle()
        val profile = JobTestSupport.opened(main, ProfileActivity::class.java)
        // The profile loads the account asynchronously, so the test waits until the email appears
        // among the screen's texts.
        waitFor("the account") { StartAppTest.texts(profile.window.decorView).contains("ann@mail.example") }
        val texts = StartAppTest.texts(profile.window.decorView)
        assertTrue(texts.toString(), texts.contains("Ann"))
        // A visible freeHeader means the account is shown as not pro.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.freeHeader).visibility)
        profile.click(R.id.nameField)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<EditText>(android.R.id.edit) ?: findEdit(dialog.window!!.decorView))!!.setText("Ann B")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the new name") { StartAppTest.texts(profile.window.decorView).contains("Ann B") }

        // sign out
        profile.click(R.id.signOut)
        // Sign-out also completes asynchronously, and the profile screen finishes when it is done.
        waitFor("sign-out") { profile.isFinishing }
        assertTrue(signIn.isSignedOut())
        // back on Today: the local database's tasks (the fresh one, after sign-out, has none)
        JobTestSupport.returnResult(main, profile)
        JobTestSupport.frames(main, 100)
        // The default configuration is local again, and the rows match the local realm, which is
        // empty.
        assertFalse(Realm.getDefaultConfiguration() is SyncConfiguration)
        assertEquals(Realm.getDefaultInstance().use { DataStorage.getAllTasks(it).map { t -> t.title } }, JobTestSupport.rowTitles(main))
        assertTrue(JobTestSupport.rowTitles(main).isEmpty())
        val today = StartAppTest.texts(main.window.decorView)
        assertTrue(today.toString(), today.contains(main.getString(R.string.info_title_today)))

        // sign in: the wrong password shows the server's error, the right one signs in
        val join2 = Robolectric.buildActivity(JoinActivity::class.java).setup().get().also { idle() }
        join2.click(R.id.btnSignIn)
        val email = launch(EmailSignInActivity::class.java, shadowOf(join2).nextStartedActivity)
        email.type(R.id.editEmail, "ann@mail.example")
        email.type(R.id.editPassword, "secret2")
        email.click(R.id.buttonSignIn)
        // The error appears on the password field only once the server answers; the println only
        // records the text in the test log.
        waitFor("the server's error") { email.error(R.id.inputPassword) != null }
        println("wrong password: " + email.error(R.id.inputPassword))
        assertTrue(signIn.isSignedOut())
        assertFalse(email.isFinishing)

        email.type(R.id.editPassword, "secret1")
        email.click(R.id.buttonSignIn)
        waitFor("sign-in") { email.isFinishing }
        // A successful sign-in finishes with result code 105, unlike registration, which returned
        // RESULT_OK.
        assertEquals(105, shadowOf(email).resultCode)
        assertTrue(signIn.isSignedIn())
        // The earlier error was cleared by the successful attempt.
        assertNull(email.error(R.id.inputPassword))
    }

    @Test
    fun anAccountWithoutAPasswordChangesItsEmailWithoutOne() {
        val koin = GlobalContext.get().koin
        koin.get<IAppLocalStorage>().isMigratedToLocalDatabase = false
        val signIn = koin.get<ISignInStorage>()
        // a Google sign-in makes an account with no password; it has an email, as Google's may
        val session = runBlocking { koin.get<LoginApi>().signInByGoogle("google-token") }
        signIn.signIn((session as ApiResult.Received.Content).content)
        // Writes an email into the stored account so the change screen has one to replace.
        signIn.writeAccount(signIn.readAccount()!!.copy(email = "g@mail.example"))
        // Precondition: the account really has no password.
        assertFalse(signIn.readAccount()!!.isPasswordPresent)

        val change = Robolectric.buildActivity(ChangeEmailActivity::class.java).setup().get().also { idle() }
        change.type(R.id.etEmail, "new@mail.example")
        // Saves through the menu item. The screen finishing with no password error shows that no
        // password was demanded.
        shadowOf(change).clickMenuItem(R.id.action_save)
        waitFor("the change") { change.isFinishing }
        assertNull(change.error(R.id.tilPassword))
    }

    /**
     * Depth-first search for the first EditText in the view tree under view; returns null when
     * there is none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEdit(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
