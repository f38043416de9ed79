/*
 * Sign-in outcomes, stored by id, so existing ids must stay stable.
 */
package com.evsafen.android.utils

enum class SignInType(val id: Int) {
    NULL(0), EMAIL_CREATED(
        1
    ),
    SOCIAL_CREATED(2),
    SIGN_IN(3);

}
