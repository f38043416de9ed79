package com.evsafen.android.extensions

import com.evsafen.android.db.RealmManager

import io.realm.Realm

import java.util.UUID

inline fun <T : Any?> withRealm(tag: String = UUID.randomUUID().toString(), action: Realm.(Realm) -> T): T
{
	val realm = RealmManager.getInstance(tag)
	// the same listener instance is removed again once the action is done
	val listener = RealmManager.OnCloseAllListener {
		RealmManager.close(tag)
	}.also {
		RealmManager.addOnCloseAllListener(it)
	}
	val result = realm.action(realm)
	RealmManager.removeOnCloseAllListener(listener)
	RealmManager.close(tag)
	return result
}

inline fun realmTransaction(crossinline action: Realm.(Realm) -> Unit)
{
	withRealm {
		// Nests in an open transaction instead of starting a second one, which Realm rejects.
		if (this.isInTransaction)
		{
			action(this)
		}
		else
		{
			executeTransaction { action(it) }
		}
	}
}

fun <T : Any?> Realm.withTransaction(action: Realm.() -> T) =
	let {
		beginTransaction()
		// If the action throws, the transaction is cancelled so the Realm is not left locked.
		val result = try { it.action() } catch (e: Throwable) { cancelTransaction(); throw e }
		commitTransaction()
		return@let result
	}
