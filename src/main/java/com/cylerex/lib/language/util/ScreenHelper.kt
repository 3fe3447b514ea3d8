/*
 * Watches the activity's window layout and reports fold posture to the screen state view model.
 * Collection starts at construction and runs only while the lifecycle owner is at least STARTED.
 * Each emitted layout goes to a WindowInfoCollector, which calls the three posture checks below
 * and reads TAG and screenViewModel from this helper. The companion gives static access to the
 * current window bounds and a device-model test.
 */
package com.cylerex.lib.language.util

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowMetricsCalculator
import app.language.ScreenStateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScreenHelper(
    val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    val screenViewModel: ScreenStateViewModel,
) :
    DefaultLifecycleObserver {

    /**
     * Public so that WindowInfoCollector logs under the same tag.
     */
    val TAG = "TS/fold"

    init {
        Logger.d(TAG,"---------ScreenHelper.init---------")
        // repeatOnLifecycle cancels the collection when the owner drops below STARTED and restarts
        // it, with a new collector, each time STARTED is reached again.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Forward window layout changes to the collector while started
                WindowInfoTracker.getOrCreate(activity)
                    .windowLayoutInfo(activity)
                    .collect(WindowInfoCollector(this@ScreenHelper))
            }
        }
    }

    companion object {

        @JvmStatic
        fun getBounds(activity: Activity): Rect {
            // Measures the current window rather than the whole display, so in split-screen or
            // multi-window the bounds are smaller.
            val wmc = WindowMetricsCalculator.getOrCreate()
            val wm = wmc.computeCurrentWindowMetrics(activity)

            return wm.bounds
        }

        /**
         * 是否是折叠屏
         */
        @JvmStatic
        fun isFoldScreen(): Boolean {
            // True only when Build.MODEL contains one of the listed strings; adding a string
            // extends the match.
            return listOf("AD10").any { Build.MODEL.contains(it) }
        }
    }

    /**
     * Null gives false; tabletop means half open with a horizontal hinge.
     */
    fun isTableTopPosture(foldFeature: FoldingFeature?): Boolean {
        return foldFeature != null
                && foldFeature.state == FoldingFeature.State.HALF_OPENED
                && foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL
    }

    fun isBookPosture(foldFeature: FoldingFeature?): Boolean {
        return foldFeature != null
                && foldFeature.state == FoldingFeature.State.HALF_OPENED
                && foldFeature.orientation == FoldingFeature.Orientation.VERTICAL
    }

    /**
     * Only fully flat separating folds count here, so a half-open separating fold is not reported
     * by this check.
     */
    fun isSeparating(foldFeature: FoldingFeature?): Boolean {
        return foldFeature != null
                && foldFeature.state == FoldingFeature.State.FLAT
                && foldFeature.isSeparating
    }
}
