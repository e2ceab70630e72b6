package com.ixvono.device

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixvono.device.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: boots IxvonoApp and MainActivity under Robolectric against the stand-ins and
 * plays a person's steps file (see README), printing the texts on screen after each step.
 *   mvn -B -q test -Dtest=RunApp -Dsteps=examples/tour.steps [-Duri=ixvono://ai/CODE]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Not wider than 320dp: wider, a dialog holding a text field never gets idle under Robolectric.
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val stepsFile = System.getProperty("steps")?.let { p -> File(p).takeIf { it.exists() } ?: File("..", p) }
        val lines = stepsFile?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // "with <stand-in>" lines choose the device stand-ins before the app starts.
        val standIns = StandIns.start(lines.filter { it.startsWith("with ") }.map { it.removePrefix("with ").trim() })
        try {
            val app = AppDriver(rule).launch(System.getProperty("uri"))
            fun show(step: String) = println("== after \"$step\": " + (app.screen() + app.notifications() + standIns.links()).joinToString(" | "))
            show("start")
            for (line in lines.filterNot { it.startsWith("with ") }) {
                app.step(line)
                show(line)
            }
            if (lines.none { it.startsWith("shot") }) app.shot("app-start")
        } finally {
            standIns.stop()
        }
    }
}
