// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_change_password (the plugin is gone from Kotlin 2):
// the views of layout activity_change_password that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_change_password

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.google.android.material.textfield.TextInputLayout

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tilCurrentPassword: TextInputLayout get() = findViewById(R.id.tilCurrentPassword)
val Activity.tilNewPassword: TextInputLayout get() = findViewById(R.id.tilNewPassword)
val Activity.tilConfirmPassword: TextInputLayout get() = findViewById(R.id.tilConfirmPassword)
val Activity.etCurrentPassword: EditText get() = findViewById(R.id.etCurrentPassword)
val Activity.etNewPassword: EditText get() = findViewById(R.id.etNewPassword)
val Activity.etConfirmPassword: EditText get() = findViewById(R.id.etConfirmPassword)
