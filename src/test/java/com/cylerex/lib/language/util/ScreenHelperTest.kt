/*
 * Tests ScreenHelper and ScreenStateViewModel without a foldable device. WindowInfoTracker is
 * overridden so that every activity's layout flow is the test's own shared flow, into which each
 * test pushes WindowLayoutInfo values. ExampleActivity attaches a ScreenHelper in onCreate, so the
 * first test only emits layouts and reads the view model's state. The second test builds its own
 * helper to check the posture checks, the window bounds and the fold-screen check by device model.
 */
package com.cylerex.lib.language.util

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.window.core.Bounds
import androidx.window.layout.FoldingFeature
import androidx.window.layout.HardwareFoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import app.language.ScreenStateViewModel
import com.cylerex.lib.language.example.ExampleActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ScreenHelperTest {

    /** The window layouts the platform would report; Robolectric's window has no fold. */
    private val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)

    /**
     * The decorator is installed before each test so the activity started afterwards collects from
     * the test's flow. Reset restores the default tracker for other tests.
     */
    @Before
    fun reportLayoutsFromTheTest() {
        // The decorator ignores the wrapped tracker and the activity, and hands every caller the
        // same flow.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = layouts
            }
        })
    }

    @After
    fun reset() = WindowInfoTracker.reset()

    private fun fold(bounds: Bounds, type: HardwareFoldingFeature.Type, state: FoldingFeature.State) =
        HardwareFoldingFeature(bounds, type, state)

    /**
     * Bounds are left, top, right, bottom. horizontal is a zero-height line across a 320-wide
     * window at y = 200, and vertical is a zero-width line at x = 160 down a 470-tall window,
     * matching the bounds checked below.
     */
    private val horizontal = Bounds(0, 200, 320, 200)
    private val vertical = Bounds(160, 0, 160, 470)

    @Suppress("UNCHECKED_CAST")
    private fun state(vm: ScreenStateViewModel): ScreenState {
        // screenState is private, so it is read by reflection, and renaming the field breaks this
        // test.
        val field = ScreenStateViewModel::class.java.getDeclaredField("screenState").apply { isAccessible = true }
        return (field.get(vm) as StateFlow<ScreenState>).value
    }

    @Test
    fun layoutsReachTheViewModelWhileStarted() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val vm = ViewModelProvider(controller.get()).get(ScreenStateViewModel::class.java)
        val tableTop = fold(horizontal, HardwareFoldingFeature.Type.HINGE, FoldingFeature.State.HALF_OPENED)

        // With replay = 1, a collector that starts later still receives the last layout.
        layouts.tryEmit(WindowLayoutInfo(listOf(tableTop)))
        shadowOf(Looper.getMainLooper()).idle()
        // A layout with a feature gives folded true, carrying that feature.
        assertEquals(ScreenState(true, tableTop), state(vm))

        layouts.tryEmit(WindowLayoutInfo(emptyList()))
        shadowOf(Looper.getMainLooper()).idle()
        // An empty layout gives folded false with no feature.
        assertEquals(ScreenState(false, null), state(vm))

        // After stop, the emitted fold no longer reaches the view model, so layouts are collected
        // only while the activity is started.
        controller.pause().stop()
        layouts.tryEmit(WindowLayoutInfo(listOf(tableTop)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ScreenState(false, null), state(vm))
    }

    @Test
    fun postureChecksTellThePosturesApart() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val helper = ScreenHelper(activity, activity, ViewModelProvider(activity).get(ScreenStateViewModel::class.java))
        val tableTop = fold(horizontal, HardwareFoldingFeature.Type.HINGE, FoldingFeature.State.HALF_OPENED)
        val book = fold(vertical, HardwareFoldingFeature.Type.HINGE, FoldingFeature.State.HALF_OPENED)
        val flatHinge = fold(vertical, HardwareFoldingFeature.Type.HINGE, FoldingFeature.State.FLAT)
        val flatFold = fold(vertical, HardwareFoldingFeature.Type.FOLD, FoldingFeature.State.FLAT)
        val features = listOf(tableTop, book, flatHinge, flatFold, null)
        // Table-top is a half-opened horizontal hinge and book a half-opened vertical one.
        // isSeparating holds for the flat hinge but not for the flat fold, and null answers false
        // to every check.
        assertEquals(listOf(true, false, false, false, false), features.map { helper.isTableTopPosture(it) })
        assertEquals(listOf(false, true, false, false, false), features.map { helper.isBookPosture(it) })
        assertEquals(listOf(false, false, true, false, false), features.map { helper.isSeparating(it) })

        // The bounds are the full 320×470 window of Robolectric's default screen.
        assertEquals(Rect(0, 0, 320, 470), ScreenHelper.getBounds(activity))
        assertFalse(ScreenHelper.isFoldScreen())
        // isFoldScreen goes by the device model: it is false by default and true once the model is
        // TS-AD10.
        ShadowBuild.setModel("TS-AD10")
        assertTrue(ScreenHelper.isFoldScreen())
    }
}
