/*
 * Turns each window layout emission into a ScreenState for the helper's view model, then logs
 * which fold posture applies. Only the first folding feature is considered, and the logging
 * depends on the helper's posture checks.
 */
package com.cylerex.lib.language.util

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

internal class WindowInfoCollector(private val helper: ScreenHelper) :
    FlowCollector<WindowLayoutInfo> {

    override suspend fun emit(windowLayoutInfo: WindowLayoutInfo) {
        // Other display feature types are ignored, and if several folding features exist only the
        // first is used.
        val foldFeature = windowLayoutInfo.displayFeatures.filterIsInstance<FoldingFeature>()
            .firstOrNull()
        Logger.d(helper.TAG, "FoldingFeature-->${foldFeature ?: "非 折叠屏"}")
        // The state is pushed before the null check, so a layout with no fold still reports folded
        // as false with a null feature.
        helper.screenViewModel.updateScreenState(
            ScreenState(
                folded = foldFeature != null,
                feature = foldFeature
            )
        )
        if (foldFeature == null) {
            return
        }
        // Tabletop and book both need HALF_OPENED while separating needs FLAT, so at most one
        // branch matches; a flat, non-separating fold falls through to normal.
        val message = if (helper.isTableTopPosture(foldFeature)) {
            "WindowInfoTracker-->(横向半开)桌面模式 | orientation: ${foldFeature.orientation}"
        } else if (helper.isBookPosture(foldFeature)) {
            "WindowInfoTracker-->(竖向半开)图书模式 | orientation: ${foldFeature.orientation}"
        } else if (helper.isSeparating(foldFeature)) {
            if (foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                "WindowInfoTracker-->(横向全展开)Separating模式 | orientation: ${foldFeature.orientation}"
            } else {
                "WindowInfoTracker-->(竖向全展开)Separating模式 | orientation: ${foldFeature.orientation}"
            }
        } else {
            "WindowInfoTracker-->normal"
        }

        Logger.d(helper.TAG, message)

    }
}
