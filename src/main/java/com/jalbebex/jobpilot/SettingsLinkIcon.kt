/*
 * Wraps a drawable resource id as a composable function value, usable in any `@Composable () ->
 * Unit` slot.
 */
package com.jalbebex.jobpilot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class SettingsLinkIcon(private val iconId: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Color.Unspecified leaves the drawable's own colours untinted; padding comes before size,
        // so the 27dp icon sits inside a 47dp area.
        Icon(
            painter = painterResource(id = iconId),
            contentDescription = null,
            modifier = Modifier
                .padding(10.dp)
                .size(27.dp),
            tint = Color.Unspecified
        )
    }
}
