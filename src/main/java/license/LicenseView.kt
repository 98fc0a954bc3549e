/*
 * Shows the license text as one vertically scrollable Text, in the app's black colour and standard
 * text size.
 */
package license

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.display.Dimens
import ch.evvarix.display.R

@Composable
fun LicenseView() {
    // The test tag lets UI tests find the view. Because scrolling comes before padding in the
    // chain, the padding scrolls together with the text.
    Text(
        stringResource(R.string.license_screen_text),
        Modifier
            .testTag("LicenseView")
            .verticalScroll(rememberScrollState())
            .padding(start = 32.dp, top = 16.dp, end = 32.dp, bottom = 32.dp),
        colorResource(R.color.evvarixBlack),
        fontSize = Dimens.textSize
    )
}
