/*
 * Wraps a Compose test rule in a RuleChain whose outer rule first adds ComponentActivity to
 * Robolectric's package manager, so the inner compose rule can launch it.
 */
package com.dalvitro.evovoice.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** [compose] after registering the bare ComponentActivity it launches, which the app's manifest does not declare. */
fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // Runs before base.evaluate, which holds the inner compose rule and the test, so the
        // activity is registered before anything launches it.
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)
