package com.midazo.fafa555.adapter

import android.content.Context

class MyPreference(context: Context) {
    private val preferences = context.getSharedPreferences("my_preference", Context.MODE_PRIVATE)

    // The stored language code
    val loginCount: String?
        get() = preferences.getString("language", "en")
}
