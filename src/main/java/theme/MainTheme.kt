/*
 * Wraps content in a Material 3 theme whose light scheme takes primary from evvarixOrange and
 * background and surface from evvarixWhite; every other colour role keeps lightColorScheme's
 * default.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ch.evvarix.display.R

@Composable
fun MainTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.evvarixOrange),
            background = colorResource(R.color.evvarixWhite),
            surface = colorResource(R.color.evvarixWhite)
        ),
        content = content
    )
}
