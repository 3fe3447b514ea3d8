package com.cylerex.lib.language.util

import androidx.window.layout.FoldingFeature

/** The window's fold state: folded when the layout holds a folding feature. */
data class ScreenState(val folded: Boolean, val feature: FoldingFeature?)
