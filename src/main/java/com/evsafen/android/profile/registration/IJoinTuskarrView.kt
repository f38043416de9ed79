/*
 * Sign-in view contract that adds no members of its own.
 */
package com.evsafen.android.profile.registration

interface IJoinTuskarrView: ISignInView
