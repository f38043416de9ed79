/*
 * Maps a login session to SOCIAL_CREATED when it created an account, otherwise SIGN_IN.
 */
package com.evsafen.android.extensions

import com.evsafen.android.utils.SignInType
import com.evsafen.network.domain.LoginSession

fun LoginSession.toSignInType(): SignInType {
    return if (isCreatedAccount) SignInType.SOCIAL_CREATED else SignInType.SIGN_IN
}
