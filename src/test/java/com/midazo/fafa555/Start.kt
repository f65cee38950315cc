/*
 * A single test that starts ApiServer, builds RegisterActivity2 at the phone step with setup(),
 * and prints its view hierarchy to standard output for a reader. It asserts nothing, so it fails
 * only if building the screen throws.
 */
package com.midazo.fafa555

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ApiServer

// The start (README: mvn -q test -Dtest=Start): does the host's part under Robolectric. It starts the
// stand-in API server, opens RegisterActivity2 at step 1 as the login screen would, and prints the screen.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ApiServer.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity2::class.java)
            .putExtra("step", "1").putExtra("pubIP", "192.0.2.7")
            .putExtra("httpUri", "https://api.example/").putExtra("newtab", "1")
        val activity = Robolectric.buildActivity(RegisterActivity2::class.java, intent).setup().get()
        show(activity.findViewById(android.R.id.content), "")
    }

    private fun show(view: View, indent: String) {
        // Views without an id have View.NO_ID, which is -1, so only positive ids are looked up.
        // getResourceEntryName throws for an id it does not know.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.hint != null) " (${it.hint})" else "" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        // Depth-first walk in which each level of children is indented two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
