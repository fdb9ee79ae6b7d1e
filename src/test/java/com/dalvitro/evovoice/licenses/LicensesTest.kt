/*
 * Loads the bundled licence list from raw resources through LicenseLoader and checks its entries
 * and order. It then feeds LicenseList.parse missing or malformed input, which gives null.
 * Otherwise licence ids are kept as written.
 */
package com.dalvitro.evovoice.licenses

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Open-source licences: MainActivity.openLicenses → LicenseLoader over raw/aboutlibraries. */
@RunWith(RobolectricTestRunner::class)
class LicensesTest {
    @Test fun bundledListNamesTheShippedLibrariesAndTheirLicences() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val list = LicenseLoader.load(context.resources, context.packageName)!!
        assertEquals(LicenseEntry("androidx.compose.material3:material3-android", "1.3.1", listOf("Apache License 2.0")),
            list.first { it.name.endsWith("material3-android") })
        assertTrue(list.first { it.name.endsWith("play-services-basement") }.licenses == listOf("Android Software Development Kit License"))
        // The list comes back sorted by name, ignoring case.
        assertEquals(list.sortedBy { it.name.lowercase() }, list)
    }

    @Test fun unreadableListGivesNullAndUnknownIdsStayAsGiven() {
        assertNull(LicenseList.parse(null))
        assertNull(LicenseList.parse("not json"))
        // A document with no libraries array is unreadable and gives null, not an empty list.
        assertNull(LicenseList.parse("""{"licenses":{}}"""))
        // An entry without uniqueId is dropped, a missing version stays null, and the id MIT is
        // kept as given.
        assertEquals(listOf(LicenseEntry("a:b", null, listOf("MIT"))),
            LicenseList.parse("""{"libraries":[{"uniqueId":"a:b","licenses":["MIT"]},{"licenses":[]}]}"""))
    }
}
