/*
 * A base activity whose isViewCreated is true only between its own onCreate and onDestroy,
 * readable by any caller but set only here.
 */
package com.evsafen.android

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

open class CreateFlagActivity : AppCompatActivity() {

    var isViewCreated = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isViewCreated = true
    }

    override fun onDestroy() {
        isViewCreated = false
        super.onDestroy()
    }
}
