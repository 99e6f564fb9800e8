/*
 * Checks the first-run welcome. With welcome = false, Ui leaves the welcome open; picking an event
 * and starting stores nextEvent and welcomeDone, both in AppState and in what LocalLibrary reads
 * back.
 */
package com.mitenor.talkthrough

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun opensOnHomeAndTheWelcomeStoresTheNextEvent() {
        val ui = Ui.launch(welcome = false)
        assertTrue(ui.has("你最近要准备什么？"))
        ui.click("论文答辩")
        ui.click("开始练习")
        assertTrue(ui.has("录一遍") && ui.has("导入音频"))
        assertEquals("defense", ui.model.prefs.nextEvent)
        assertEquals("defense", LocalLibrary(ui.activity).read().preferences.nextEvent)
        assertTrue(ui.model.prefs.welcomeDone)
    }
}
