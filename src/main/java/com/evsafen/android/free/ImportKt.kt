/*
 * Replaces the app's local Realm database file with the bytes behind a content URI and checks that
 * the result opens as a valid database. changeLocalDocument runs on the IO dispatcher. It first
 * closes all Realm instances on the main thread through closeRealms, then backs up the current
 * file to reserve.realm, writes the new bytes and calls validateRealm. If any of those steps
 * throws, the backup is copied back over the database file, and the backup is deleted afterwards.
 * Outcomes are reported as ImportResult values.
 */
@file:JvmName("ImportKt")

package com.evsafen.android.free

import android.app.Activity
import android.net.Uri
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.models.entities.AppEntity
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 suspend fun Activity.changeLocalDocument(fileUri: Uri)
    = withContext(Dispatchers.IO) {
    // Falls back to the locally built configuration when no default is set; the chosen
    // configuration is installed as default after the write.
    val configuration = Realm.getDefaultConfiguration() ?: DataStorage.buildLocalConfig()
    try {
        // The file cannot be swapped while instances still hold it, so closing must succeed before
        // any file is touched.
        val closeRealmResult = closeRealms()
        when(closeRealmResult) {
            is ImportResult.Success -> {
            }
            is ImportResult.Error -> {
                return@withContext closeRealmResult
            }
        }
        val realmFile = File(configuration.realmDirectory, configuration.realmFileName)
        // A leftover backup is removed first, because copyTo refuses to overwrite an existing
        // target by default.
        val reserveFile = File(configuration.realmDirectory, "reserve.realm")
        if(reserveFile.exists())
            reserveFile.delete()
        try {
            if(realmFile.exists()) {
                realmFile.copyTo(reserveFile)
            }

            val contentBytes = readBinaryFileContent(this@changeLocalDocument, fileUri)
            rewriteBinaryContentIntoFile(contentBytes, realmFile)

            Realm.setDefaultConfiguration(configuration)
            validateRealm()
        } catch (throwable: Exception) {
            // overwrite = true is needed because the failed import still occupies realmFile.
            reserveFile.copyTo(realmFile, overwrite = true)
            return@withContext ImportResult.Error(throwable)
        } finally {
            reserveFile.delete()
        }
        return@withContext ImportResult.Success
    } catch (exception: IOException) {
        exception.printStackTrace()
        return@withContext ImportResult.Error(exception)
    }
}

suspend fun closeRealms() = withContext(Dispatchers.Main) {
    // Bridges RealmManager's callbacks to a suspend result: the success callback resumes with
    // Success, and the error callback resumes with Error.
    suspendCoroutine<ImportResult> {
        RealmManager.closeAllRealmInstances(object : RealmManager.OnCloseAllCallback {
            override fun onCloseAll() {
                it.resume(ImportResult.Success)
            }
        }, object: RealmManager.OnCloseErrorCallback{
            override fun onError() {
                it.resume(ImportResult.Error(IllegalStateException("Realm instances were not closed.")))
            }
        })
    }
}

fun readBinaryFileContent(activity: Activity, fileUri: Uri): ByteArray {
    val inputStream = activity.contentResolver.openInputStream(fileUri)
    val contentBytes: ByteArray
    if(inputStream!=null) {
        contentBytes = inputStream.readBytes()
        inputStream.close()
    } else {
        // A null stream becomes an exception, which changeLocalDocument's inner catch turns into a
        // restore and an Error result.
        throw NullPointerException()
    }
    return contentBytes
}

@Throws(IOException::class)
fun rewriteBinaryContentIntoFile(contentBytes: ByteArray, destinationFile: File) {
    if(destinationFile.exists())
        destinationFile.delete()
    val fileOutputStream = FileOutputStream(destinationFile)
    fileOutputStream.write(contentBytes, 0, contentBytes.size)
    fileOutputStream.close()
}

fun validateRealm() {
    // Open Realm with imported data and check it
    // If the data is invalid then exception will be thrown and caught
    try {
        // A null at any step, meaning no instance or no query result, becomes a
        // NullPointerException. Exactly one AppEntity must be present, so 0 or 2 rows also fail.
        val data = RealmManager.getInstance("Validation")?.where(AppEntity::class.java)?.findAll()?: throw NullPointerException()
        if (data.size != 1) {
            throw IllegalArgumentException("Failed requirement.")
        }
    } finally {
        // The "Validation" instance is closed whether or not the check passed.
        RealmManager.close("Validation")
    }
}
