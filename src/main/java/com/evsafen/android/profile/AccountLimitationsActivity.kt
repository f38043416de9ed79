package com.evsafen.android.profile

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage

/**
 * Lists what a free account is limited to: the monthly completion quota and the numbers of
 * contexts and recurring tasks (the same limits the warning messages of the lists show).
 */
class AccountLimitationsActivity : PermissionsHandleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_limitations)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.textLimitations).text =
                "A free account is limited to:\n\n" +
                        "\u2022 ${DataStorage.MONTHLY_COMPLETION_QUOTA} completed tasks a month\n" +
                        "\u2022 $CONTEXTS_LIMIT contexts\n" +
                        "\u2022 $RECURRING_TASKS_LIMIT recurring tasks\n\n" +
                        "A Pro account has no limits."
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        // The limits the free-account warnings name (MessageElement.Type CONTEXT_* and RECURRING_*).
        const val CONTEXTS_LIMIT = 5
        const val RECURRING_TASKS_LIMIT = 10
    }
}
