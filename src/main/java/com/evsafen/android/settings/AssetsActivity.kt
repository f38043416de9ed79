package com.evsafen.android.settings

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.db.Assets
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import io.realm.Realm

/**
 * Debug "manage database" screen: adds generated contexts, lists, recurring tasks or tasks to the
 * database (Assets.generateN*), or loads one of the asset databases in place of the current data.
 */
class AssetsActivity : PermissionsHandleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.buttonContexts).setOnClickListener { generate { n -> Assets.generateNContexts(this, n) } }
        findViewById<TextView>(R.id.buttonBoxes).setOnClickListener { generate { n -> Assets.generateNBoxes(this, n) } }
        findViewById<TextView>(R.id.buttonSchedules).setOnClickListener { generate { n -> Assets.generateNSchedules(this, n) } }
        findViewById<TextView>(R.id.buttonTasks).setOnClickListener { generate { n -> Assets.generateNTasks(this, n) } }
        findViewById<TextView>(R.id.buttonOnBoard).setOnClickListener {
            withRealm {
                Assets.clearDataBase(this, false)
                Assets.fillDataBase(this)
            }
            showCounts()
        }
        findViewById<TextView>(R.id.buttonEmpty).setOnClickListener {
            withRealm { Assets.clearDataBase(this, true) }
            showCounts()
        }
        showCounts()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Runs the generator in one transaction with the count typed in the field; an empty or
     * non-positive count does nothing.
     */
    private fun generate(generator: Realm.(Int) -> Unit) {
        val n = findViewById<EditText>(R.id.editCount).text.toString().toIntOrNull() ?: 0
        if (n <= 0) return
        realmTransaction { generator(n) }
        showCounts()
    }

    private fun showCounts() {
        findViewById<TextView>(R.id.textCounts).text = withRealm {
            "Contexts: ${DataStorage.getContextsCount(this)}\n" +
                    "Lists: ${DataStorage.getBoxesCount(this)}\n" +
                    "Recurring tasks: ${DataStorage.getSchedulesCount(this)}\n" +
                    "Tasks: ${DataStorage.getAllTasks(this).size}"
        }
    }
}
