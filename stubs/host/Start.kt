/*
 * Stand-in for the Android device that hosts the app (see README): Robolectric plays the phone.
 * It launches MainActivity, the class Android calls, with the local stand-ins running, and prints
 * what the screen shows. Run it with the README's start command.
 */
package com.mitenor.talkthrough

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val ui = Ui.launch(welcome = false) // starts the coach and model-file stand-in too
        println("Talkthrough shows (buttons in brackets):")
        ui.screen().forEach { println("  $it") }
    }
}
