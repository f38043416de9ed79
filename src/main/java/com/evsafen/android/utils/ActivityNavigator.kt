/*
 * Builds and launches an activity intent from either an activity or a fragment, with chained
 * setParameter calls adding extras before show. A map shared by every instance records the last
 * launch time per target class's simple name, so show drops a second launch of the same class
 * within 500 ms. Each navigator launches at most once, because show clears its host reference
 * after starting.
 */
package com.evsafen.android.utils

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import java.io.Serializable
import timber.log.Timber

class ActivityNavigator {

    private var mActivity: Activity? = null
    private var mFragment: Fragment? = null
    private var mIntent: Intent
    private var mClass: Class<*>

    private constructor(intent: Intent, fragment: Fragment, clazz: Class<*>) {
        mIntent = intent
        mFragment = fragment
        mClass = clazz
    }

    private constructor(intent: Intent, activity: Activity, clazz: Class<*>) {
        mIntent = intent
        mActivity = activity
        mClass = clazz
    }

    /**
     * Null values add no extra, so any extra already set under that name stays; each overload
     * returns this for chaining.
     */
    fun setParameter(name: String, value: String?): ActivityNavigator {
        value?.let {
            mIntent.putExtra(name, it)
        }
        return this
    }

    fun setParameter(name: String, value: Int?): ActivityNavigator {
        value?.let {
            mIntent.putExtra(name, it)
        }
        return this
    }

    fun setParameter(name: String, value: Boolean?): ActivityNavigator {
        value?.let {
            mIntent.putExtra(name, it)
        }
        return this
    }

    fun setParameter(name: String, value: Serializable?): ActivityNavigator {
        value?.let {
            mIntent.putExtra(name, it)
        }
        return this
    }

    @JvmOverloads
    fun show(requestCode: Int? = null) {

        if (duplicate) {
            return
        }

        // Stamped before the host check, so even a navigator that launches nothing blocks the same
        // class for the next 500 ms.
        sLastClassOpenTime[mClass.simpleName] = DateUtils.now().time

        val activity = mActivity
        val fragment = mFragment
        val fragActivity = fragment?.activity
        // A fragment host wins; with a request code the launch goes through its hosting activity,
        // so the result reaches that activity rather than the fragment.
        fragment?.let {
            if (requestCode != null) {
                fragActivity?.startActivityForResult(mIntent, requestCode)
            } else {
                fragment.startActivity(mIntent)
            }
            mFragment = null
        } ?: run {
            activity?.let {
                requestCode?.let {
                    activity.startActivityForResult(mIntent, requestCode)
                } ?: run {
                    activity.startActivity(mIntent)
                }
                mActivity = null
            }
        }
    }

    // True when the same activity class was opened less than 500 ms ago
    private val duplicate: Boolean
        get() {
            // Example: last open at 1000 and now 1400 gives a delta of 400, so the launch is
            // cancelled; at 1600 the delta is 600 and it goes through. No entry means false.
            sLastClassOpenTime[mClass.simpleName]?.let {
                val currentTime = DateUtils.now()
                val delta = currentTime.time - it

                if (delta < 500) {
                    Timber.i("Duplication of click. Activity open was cancelled.")
                    return true
                }
            }
            return false
        }

    companion object {

        fun <E : Activity> forActivity(activity: E, activityClass: Class<out Activity>): ActivityNavigator {
            val intent = Intent(activity, activityClass)
            return ActivityNavigator(intent, activity, activityClass)
        }

        fun <E : Fragment> forFragment(fragment: E, activityClass: Class<out Activity>): ActivityNavigator {
            val intent = Intent(fragment.activity, activityClass)
            return ActivityNavigator(intent, fragment, activityClass)
        }

        private val sLastClassOpenTime = hashMapOf<String, Long>()
    }
}
