/*
 * Exports the default Realm database to a document the user picks, in three steps.
 * createRemoteFile asks the system picker for a new document. The activity then receives its Uri
 * in onActivityResult under REQUEST_WRITE_FILE. Finally, convertLocalRealmFileToByteArray
 * snapshots the database into bytes and changeRemoteDocument writes them to that Uri.
 */
package com.evsafen.android.free

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.realm.Realm

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Request code that onActivityResult matches to recognise the picker's reply.
 */
const val REQUEST_WRITE_FILE = 1

fun Activity.createRemoteFile(fileName: String) {
    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/octet-stream"
        // Only a suggested name; the user can change it in the picker.
        putExtra(Intent.EXTRA_TITLE, "$fileName.matter")
    }.also { startActivityForResult(it, REQUEST_WRITE_FILE) }
}

suspend fun Activity.changeRemoteDocument(uri: Uri, bytes: ByteArray): Boolean {
    // The write runs synchronously inside the block, and every path resumes exactly once: true
    // after writing, false on FileNotFoundException or any other IOException.
    return suspendCoroutine { continuation ->
        try {
            contentResolver.openFileDescriptor(uri, "w")?.use {
                FileOutputStream(it.fileDescriptor)
                    .use { stream -> stream.write(bytes) }
            }
            continuation.resume(true)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            continuation.resume(false)
        } catch (e: IOException) {
            e.printStackTrace()
            continuation.resume(false)
        }
    }
}

fun Activity.convertLocalRealmFileToByteArray(): ByteArray {
    val realm = Realm.getDefaultInstance()
    return try {
        // Any leftover copy is deleted first, because writeCopyTo needs a destination file that
        // does not exist yet.
        val tempFile = File(this.filesDir, "temp.realm").apply { if (exists()) delete() }
        realm.writeCopyTo(tempFile)
        tempFile.readBytes()
    } catch (e: Exception) {
        e.printStackTrace()
        // An empty array signals failure, and the caller checks isNotEmpty before writing.
        byteArrayOf()
    } finally {
        // Closes the instance opened above on success and failure alike.
        realm.close()
    }
}
