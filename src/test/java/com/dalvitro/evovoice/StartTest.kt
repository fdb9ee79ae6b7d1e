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
    /** Runs [commands] through the phone host; returns the screen printed after each, in order. */
    private fun play(vararg commands: String): List<String> {
        val screens = ByteArrayOutputStream()
        Phone((commands.joinToString("\n", postfix = "\nquit\n")).reader().buffered(), PrintStream(screens, true)).run()
        return screens.toString().split("\n> ").drop(1)
    }

    @Test fun signInReachesHome() {
        val after = play("tap Sign in")[0]
        assertTrue(after, "-> the app)" in after && "\nHome\n" in after)
    }

    /** Each screen family opens through MainActivity from the control that names it. */
    @Test fun screenFamiliesOpenFromTheirControls() {
        val shown = play(
            "tap Sign in", "deny", "tap Notices", "back", "tap Record", "tap Cancel", "tap Recordings",
            "tap Settings", "deny", "tap Open-source licences", "back", "tap Send feedback", "back",
            "tap Sign out", "tap Sign out",
        )
        val expected = mapOf(
            2 to "No notices", 4 to "Recording consent", 6 to "No recordings", 8 to "tester@auth.example",
            9 to "Apache License 2.0", 11 to "[Send]", 13 to "Sign out?", 14 to "[Sign in]",
        )
        expected.forEach { (i, text) -> assertTrue(shown[i], text in shown[i]) }
    }
}
