/*
 * Keeps the signed-in session in the private preferences file named by ACCOUNT_STORAGE_NAME. The
 * auth token is stored encrypted through bunchOfKeys whenever that succeeds. Reads go
 * readLoginSession to readSession, and writes go writeLoginSession to writeSession. Both paths
 * share tokenCache, which remembers the last ciphertext and plaintext pair so repeated calls skip
 * encryption and decryption. The same file also holds sync and sign-in timestamps and the
 * pro-override flags, and account changes are broadcast through Post.accountUpdate.
 */
package com.evsafen.android.network

import androidx.core.content.edit

import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.models.Token
import com.evsafen.android.reminders.IRemindersLocalStorage
import com.evsafen.android.utils.BunchOfKeys
import com.evsafen.android.utils.DateUtils
import com.evsafen.android.utils.Post
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account
import com.evsafen.network.domain.LoginSession

class SignInStorage(
        private val remindersLocalStorage: IRemindersLocalStorage,
        private val bunchOfKeys: BunchOfKeys,
        private val appStorage: IAppLocalStorage
) : ISignInStorage {

    /**
     * Holds the last stored ciphertext and its plaintext. It is replaced with a new instance after
     * every successful read or write and serves as the lock around token handling.
     */
    private var tokenCache: TokenCache = TokenCache()

    override fun signIn(session: LoginSession) {
        // While isMigratedToLocalDatabase is set, sign-in writes nothing and readLoginSession
        // always returns null.
        if (!appStorage.isMigratedToLocalDatabase) {
            writeLoginSession(session = session)
        }
    }

    /**
     * Wipes the stored session first, then the key material, and finally broadcasts a null
     * account.
     */
    override fun signOut() {
        clearSession()
        bunchOfKeys.clear()
        Post.accountUpdate(null)
    }

    /**
     * This goes through full token decryption. It is false when the storage is migrated, when no
     * session keys are stored, when the token is null, or when decryption reports encryption as
     * not enabled.
     */
    override fun isSignedIn(): Boolean = readLoginSession() != null

    override fun isSignedOut(): Boolean = !isSignedIn()

    override val authToken: String? get() = readLoginSession()?.authToken

    override fun readAccount(): Account? = readLoginSession()?.account

    /**
     * Keeps the current token and created-account flag and replaces only the account. It throws if
     * there is no readable session.
     */
    override fun writeAccount(account: Account) {
        writeLoginSession(
                readLoginSession()
                        ?.copy(account = account)
                        ?: throw NullPointerException("LoginSession is null. Check `isSignedIn` before `writeAccount()` usage.")
        )
    }

    /**
     * The SIGN_IN time reads as 0 while signed out. Other types are always read, and a time never
     * written also gives 0.
     */
    override fun readTime(type: ISignInStorage.SavedTime): Long {
        return if (type != ISignInStorage.SavedTime.SIGN_IN || !isSignedOut()) {
            getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME)
                    .getLong(type.toString(), 0L)
        } else 0L
    }

    /**
     * Stores the time value of DateUtils.now() under the enum name, overwriting any earlier value
     * for that type.
     */
    override fun writeTime(type: ISignInStorage.SavedTime) {
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit {
            putLong(type.toString(), DateUtils.now().time)
        }
    }

    private fun clearTime(time: ISignInStorage.SavedTime) {
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit { remove(time.toString()) }
    }

    /**
     * Reports only whether the override is active. The override value itself replaces isPro inside
     * readSession.
     */
    override fun isProOverridden(): Boolean {
        return getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).getBoolean("shouldOverridePro", false)
    }

    /**
     * Turns the override on and records the value that readSession will report as isPro.
     */
    override fun overridePro(value: Boolean) {
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit {
            putBoolean("shouldOverridePro", true)
            putBoolean("overridePro", value)
        }
    }

    /**
     * Resets both flags, so readSession goes back to the stored "pro" value.
     */
    override fun stopProOverriding() {
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit {
            putBoolean("shouldOverridePro", false)
            putBoolean("overridePro", false)
        }
    }

    private fun readLoginSession(): LoginSession? {
        if (appStorage.isMigratedToLocalDatabase) return null
        // Returns null when none of the session keys exist.
        val (token, account, createdAccount) = readSession() ?: return null

        // Simple caching of separate keys to reduce the number of bunchOfKeys usage
        synchronized(tokenCache) {
            val encryptOutput = token.value
            val encrypted = token.isEncryptionEnabled
            val plainToken = when {
                // The cache is reused only for an encrypted token whose stored ciphertext equals
                // the cached ciphertext, which avoids a bunchOfKeys.decrypt call.
                tokenCache.encrypted != null
                        && tokenCache.encrypted == encryptOutput
                        && encrypted -> tokenCache.decrypted
                encrypted -> {
                    val result = bunchOfKeys.decrypt(encryptOutput)
                    // If decryption reports encryption as not enabled, the whole session is wiped
                    // and the user is treated as signed out.
                    if (!result.isEncryptionEnabled) {
                        clearSession()
                        return null
                    }
                    result.value
                }
                else -> encryptOutput
            } ?: return null
            tokenCache = TokenCache(encrypted = encryptOutput, decrypted = plainToken)
            return LoginSession(
                    account = account,
                    authToken = plainToken,
                    isCreatedAccount = createdAccount
            )
        }
    }

    private fun writeLoginSession(session: LoginSession?) {
        if (session == null) {
            clearSession()
            return
        }
        val oldSession = readSession()
        // Later writes keep the encryption flag of the stored session. A first sign-in records the
        // SIGN_IN time and starts with encryption on.
        var encryptionEnabled = if (oldSession != null) {
            oldSession.authToken.isEncryptionEnabled
        } else {
            writeTime(ISignInStorage.SavedTime.SIGN_IN)
            true
        }
        synchronized(tokenCache) {
            val authToken = session.authToken
            val encryptOutput = when {
                // The same plaintext written again reuses the cached ciphertext instead of
                // encrypting it again.
                tokenCache.encrypted != null
                        && tokenCache.decrypted == authToken
                        && encryptionEnabled -> tokenCache.encrypted
                encryptionEnabled -> {
                    val result = bunchOfKeys.encrypt(authToken)
                    // If bunchOfKeys reports encryption as not enabled, the flag is stored as
                    // false, and later reads treat the stored value as plaintext.
                    encryptionEnabled = result.isEncryptionEnabled
                    result.value
                }
                else -> authToken
            }
            tokenCache = TokenCache(encrypted = encryptOutput, decrypted = authToken)
            writeSession(
                    Session(
                            authToken = Token(value = encryptOutput, isEncryptionEnabled = encryptionEnabled),
                            account = session.account,
                            createdAccount = session.isCreatedAccount
                    )
            )
            // The broadcast is sent only after the preferences edit has been issued, so listeners
            // that read back see the new account.
            Post.accountUpdate(session.account)
        }
    }

    private fun readSession(): Session? {
        val privateStorage = getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME)
        // A session counts as present if any one of these four keys exists, so a partly written
        // file still produces a Session with defaults.
        if (!privateStorage.contains("encrypted_token") && !privateStorage.contains("id") &&
                !privateStorage.contains("name") && !privateStorage.contains("email")) {
            return null
        }
        val token = Token(
                value = privateStorage.getString("encrypted_token", null),
                isEncryptionEnabled = privateStorage.getBoolean("encryption_enabled", true)
        )
        // When overriding is active, isPro comes from "overridePro" instead of "pro". For example,
        // with pro false, overridePro true and shouldOverridePro true, isPro reads true.
        val shouldOverridePro = privateStorage.getBoolean("shouldOverridePro", false)
        val account = Account(
                id = privateStorage.getInt("id", 0),
                name = privateStorage.getString("name", ""),
                avatar = privateStorage.getString("avatar", ""),
                email = privateStorage.getString("email", ""),
                isPro = privateStorage.getBoolean(if(shouldOverridePro) "overridePro" else "pro", false),
                isProIos = privateStorage.getBoolean("proIos", false),
                isProAndroid = privateStorage.getBoolean("proAndroid", false),
                isProVip = privateStorage.getBoolean("proVip", false),
                isConfirmed = privateStorage.getBoolean("confirmed", false),
                hasDatabase = privateStorage.getBoolean("hasDatabase", false),
                isByEmail = privateStorage.getBoolean("isByEmail", true),
                isPasswordPresent = privateStorage.getBoolean("isPasswordPresent", true),
                isGoogle = privateStorage.getBoolean("google", false),
                facebookId = privateStorage.getString("facebookId", ""),
                appleId = privateStorage.getString("appleId", ""),
                appleEmail = privateStorage.getString("appleEmail", ""),
                isAppleAnonymized = privateStorage.getBoolean("appleIsAnonymized", false)
        )
        return Session(
                authToken = token,
                account = account,
                createdAccount = privateStorage.getBoolean("createdAccount", false)
        )
    }

    /**
     * Writes the token in its stored form: ciphertext, or plaintext when encryption_enabled is
     * false. All account fields are written, and "pro" always receives account.isPro, while the
     * override keys are left untouched.
     */
    private fun writeSession(session: Session) {
        val (tokenValue, isEncryptionEnabled) = session.authToken
        val account = session.account
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit {
            putBoolean("encryption_enabled", isEncryptionEnabled)
            putString("encrypted_token", tokenValue)
            putInt("id", account.id)
            putString("name", account.name)
            putBoolean("pro", account.isPro)
            putBoolean("proIos", account.isProIos)
            putBoolean("proAndroid", account.isProAndroid)
            putBoolean("proVip", account.isProVip)
            putBoolean("confirmed", account.isConfirmed)
            putBoolean("isByEmail", account.isByEmail)
            putBoolean("isPasswordPresent", account.isPasswordPresent)
            putString("email", account.email)
            putString("avatar", account.avatar)
            putBoolean("google", account.isGoogle)
            putString("facebookId", account.facebookId)
            putBoolean("hasDatabase", account.hasDatabase)
            putString("appleEmail", account.appleEmail)
            putString("appleId", account.appleId)
            putBoolean("appleIsAnonymized", account.isAppleAnonymized)
            // Stored reminders are cleared on every session write, not only on sign-out.
            remindersLocalStorage.clear()
        }
    }

    /**
     * The outer clear() removes every key in the account file when the edit is applied, including
     * session fields, timestamps and pro-override flags. Reminders are cleared as well.
     */
    private fun clearSession() {
        getPrivateSharedPreferences(ACCOUNT_STORAGE_NAME).edit {
            clear()
            clearTime(ISignInStorage.SavedTime.TRY_SYNC)
            clearTime(ISignInStorage.SavedTime.SUCCESS_SYNC)
            remindersLocalStorage.clear()
        }
    }

    /**
     * The pair is stored together so that a cache hit always returns the plaintext matching the
     * ciphertext it was checked against.
     */
    private data class TokenCache constructor(
            val encrypted: String? = null,
            val decrypted: String? = null
    )

    /**
     * Mirrors what is stored on disk: the token stays in its stored form, unlike LoginSession,
     * which carries the plaintext.
     */
    private data class Session(
            val authToken: Token,
            val account: Account,
            val createdAccount: Boolean
    )

    companion object {
        /**
         * This one preferences file holds the session, the saved times and the pro-override flags,
         * so clearSession wipes all of them together.
         */
        const val ACCOUNT_STORAGE_NAME = "user"
    }
}
