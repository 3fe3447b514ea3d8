package com.cylerex.lib.language.util

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

internal class WindowInfoCollector(private val helper: ScreenHelper) :
    FlowCollector<WindowLayoutInfo> {

    override suspend fun emit(windowLayoutInfo: WindowLayoutInfo) {
        // Only the first FoldingFeature is used, and any others are ignored.
        val foldFeatureTmp = windowLayoutInfo.displayFeatures.filterIsInstance<FoldingFeature>()
            .firstOrNull()
        Logger.d(helper.TAG, "FoldingFeature-->${foldFeatureTmp ?: "非 折叠屏"}")
        // Updated before the null check, so a layout without a fold still replaces the earlier
        // state. Here folded means that a fold feature exists.
        helper.screenViewModel.updateScreenState(
            ScreenState(
                folded = foldFeatureTmp != null,
                feature = foldFeatureTmp
            )
        )
        if (foldFeatureTmp == null) {
            return
        }
        // These branches only choose log text. The half-opened postures differ by orientation, and
        // separating requires FLAT, so the order does not matter.
        val message = if (helper.isTableTopPosture(foldFeatureTmp)) {
            "WindowInfoTracker-->(横向半开)桌面模式 | orientation: ${foldFeatureTmp.orientation}"
        } else if (helper.isBookPosture(foldFeatureTmp)) {
            "WindowInfoTracker-->(竖向半开)图书模式 | orientation: ${foldFeatureTmp.orientation}"
        } else if (helper.isSeparating(foldFeatureTmp)) {
            if (foldFeatureTmp.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                "WindowInfoTracker-->(横向全展开)Separating模式 | orientation: ${foldFeatureTmp.orientation}"
            } else {
                "WindowInfoTracker-->(竖向全展开)Separating模式 | orientation: ${foldFeatureTmp.orientation}"
            }
        } else {
            "WindowInfoTracker-->normal"
        }

        Logger.d(helper.TAG, message)

    }
}
