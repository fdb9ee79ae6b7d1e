package com.dalvitro.evovoice

import com.dalvitro.evovoice.stubs.Phone
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command's path (stubs' PhoneHost): the app starts, signs in through the browser and shows Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun signInReachesHome() {
        val screens = ByteArrayOutputStream()
        Phone("tap Sign in\nquit\n".reader().buffered(), PrintStream(screens, true)).run()
        val after = screens.toString().substringAfter("> tap Sign in")
        assertTrue(after, "-> the app)" in after && "\nHome\n" in after)
    }
}
