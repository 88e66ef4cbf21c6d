/*
 * Takes text shared from another app, finds the first http or https link in it, and sends that
 * link with up to 5,000 characters of the text to JobPilotApi().share. A toast reports success,
 * failure or a missing link, and the activity finishes in each case.
 */
package com.jalbebex.jobpilot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Anything other than a text SEND intent gives an empty string, which the link check below
        // then rejects.
        val shared = if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true)
            intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        else ""
        // First link in the shared text, without trailing punctuation
        val url = Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE)
            .find(shared)?.value
            ?.trimEnd('.', ',', ')', ']', '!', ';')
        if (url.isNullOrBlank()) {
            Toast.makeText(this, "No se encontró un enlace para JobPilot", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                JobPilotApi().share(url, shared.take(5_000))
                Toast.makeText(this@ShareActivity, "Enlace guardado para JobPilot", Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                Toast.makeText(this@ShareActivity, "No se pudo guardar el enlace. Volvé a compartirlo.", Toast.LENGTH_LONG).show()
            } finally {
                // Running finish in finally closes the activity whether share returned or threw.
                finish()
            }
        }
    }
}
