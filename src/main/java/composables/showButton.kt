/*
 * Draws a tappable switch between the temperature and ventilation setpoints: a fan icon with a
 * chevron beside it, over a label naming the setpoint the tap leads to.
 */
package composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.evvarix.display.R

// the temperature/ventilation switch: the chevron points to the setpoint the click switches to
@Composable
fun showButton(isVentilationShown: Boolean, onClick: () -> Unit) {
    // The whole column is the click target. The composable keeps no state, so the caller must flip
    // and pass back isVentilationShown for it to redraw.
    Column(Modifier.clickable { onClick() }, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Exactly one chevron is drawn, left or right of the fan, so the row stays 64 dp wide
            // in both states.
            if (isVentilationShown) {
                Image(painterResource(R.drawable.ic_tempventswitch_chevron_left), null, Modifier.size(24.dp))
            }
            Image(painterResource(R.drawable.ic_tempventswitch_fan), null, Modifier.size(40.dp))
            if (!isVentilationShown) {
                Image(painterResource(R.drawable.ic_tempventswitch_chevron_right), null, Modifier.size(24.dp))
            }
        }
        // The label names the setpoint not currently shown: true gives the temperature label.
        Text(stringResource(if (isVentilationShown) R.string.settings_screen_value_label_temperature
            else R.string.setpoint_control_ventilation_zoneease_label))
    }
}
