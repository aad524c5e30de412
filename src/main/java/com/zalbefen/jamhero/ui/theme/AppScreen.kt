package com.zalbefen.jamhero.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val AppScreenPadding = 25.dp

/** The strip painted under the status bar on every screen and in the online bar. */
val StatusBarStripColor = Color(0xFF1B1F3B)

/** Horizontal padding for screen content. */
val AppHorizontalPadding = 12.dp

/**
 * Wrapper for screen content.
 *
 * Content is padded and laid out from the top.
 * Set [scrollable] = true for long screens that should scroll vertically with the same horizontal padding.
 *
 * @param includeStatusBarInset When true (default) reserves status bar space and paints a filled strip there.
 */
@Composable
fun AppScreen(
	modifier: Modifier = Modifier,
	scrollable: Boolean = false,
	includeStatusBarInset: Boolean = true,
	content: @Composable ColumnScope.() -> Unit,
) {
	// The scroll state is remembered even when scrolling is off, so toggling scrollable keeps its
	// position.
	val scrollState = rememberScrollState()
	// The outer column paints the background under the status bar strip as well as the content.
	Column(
		modifier = modifier
			.fillMaxSize()
			.background(MaterialTheme.colorScheme.background),
	) {
		if (includeStatusBarInset) {
			// The strip's height follows the status bar inset, so it is zero where there is no
			// status bar.
			Box(
				modifier = Modifier
					.fillMaxWidth()
					.windowInsetsTopHeight(WindowInsets.statusBars)
					.background(StatusBarStripColor),
			)
		}
		// Weight 1f gives this column all height left after the strip. The scroll modifier is
		// applied after the padding, so the padding stays fixed while only the content scrolls.
		Column(
			modifier = Modifier
				.weight(1f)
				.fillMaxWidth()
				.navigationBarsPadding()
				.padding(horizontal = AppHorizontalPadding)
				.padding(top = AppScreenPadding, bottom = AppScreenPadding)
				.then(if (scrollable) Modifier.verticalScroll(scrollState) else Modifier),
			content = content,
		)
	}
}
