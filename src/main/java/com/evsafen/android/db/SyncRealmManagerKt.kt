/*
 * Declares an empty class with no members or behaviour.
 */
package com.evsafen.android.db

class SyncRealmManagerKt
