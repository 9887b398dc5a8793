/*
 * Holds the login form's views, found by id once when inflate builds the binding through the
 * private constructor.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.vallemex.app.R

/** View binding for layout/activity_login.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityLoginBinding private constructor(val root: View) {
    /**
     * LoginTest leaves this blank and expects the stored account to be named "Server 1".
     */
    val etName: EditText = root.findViewById(R.id.etName)
    val etServer: EditText = root.findViewById(R.id.etServer)
    val etUser: EditText = root.findViewById(R.id.etUser)
    val etPass: EditText = root.findViewById(R.id.etPass)
    val btnConnect: Button = root.findViewById(R.id.btnConnect)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    /**
     * LoginTest expects this to become visible after a refused login and to stay gone for blank
     * input.
     */
    val tvError: TextView = root.findViewById(R.id.tvError)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
