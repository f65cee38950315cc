/*
 * Gives a copy of the context whose resources use the given language. The source configuration is
 * copied first, so the original context stays unchanged.
 */
package com.midazo.fafa555.adapter

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    fun wrap(context: Context, language: String): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
