/*
 * Hosts the Compose UI and routes two kinds of input to AppState: recording requests, which need
 * the RECORD_AUDIO permission first, and audio that other apps share or open with the app. The
 * view model outlives configuration changes. The launch intent is handled only on a fresh start,
 * and later intents arrive through onNewIntent.
 */
package com.mitenor.talkthrough

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

class MainActivity : ComponentActivity() {
    /**
     * viewModels returns the same AppState after rotation, so a running take or import survives
     * activity recreation.
     */
    private val model: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // The launcher is registered inside the composition; a denial does nothing, and only a
            // grant starts the take.
            val permission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                if (granted) model.startTake()
            }
            Talkthrough(
                model = model,
                onRequestRecording = {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        model.startTake()
                    } else {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
            )
        }
        // savedInstanceState is non-null on recreation, so the same incoming audio is not imported
        // twice after rotation.
        if (savedInstanceState == null) receive(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the launch intent.
        setIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent) {
        // SEND carries the audio in EXTRA_STREAM and VIEW carries it in data; any other action
        // yields null.
        val source = when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java,
            )
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        // Only content scheme URIs are imported; null, file and other schemes are ignored.
        if (source?.scheme == ContentResolver.SCHEME_CONTENT) model.importAudio(source)
    }
}
