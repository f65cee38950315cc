/*
 * Reads the saved language from the 'my_preference' file, giving "en" when none has been stored.
 */
package com.midazo.fafa555.adapter

import android.content.Context

class MyPreference(context: Context) {
    private val preferences = context.getSharedPreferences("my_preference", Context.MODE_PRIVATE)

    val language: String?
        get() = preferences.getString("language", "en")
}
