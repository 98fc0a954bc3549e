package ch.evvarix.display.ui.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.config.ConfigurationImpl
import ch.evvarix.display.R
import ch.evvarix.display.application.DisplayApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisplayStartTest {

    @Test
    fun theAppStartsToItsScanScreen() {
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scan_view_container).visibility)
            assertEquals(activity.getString(R.string.display_scan_hint),
                activity.findViewById<TextView>(R.id.txt_scan_hint).text.toString())
            assertEquals(false, activity.reportGenerator.isRunning)
        }
    }

    @Test
    fun aConfigurationGetsItsDependenciesThroughTheApplication() {
        val app = RuntimeEnvironment.getApplication() as DisplayApplication
        val profile = app.component.provideDeviceProfileFactory().findDeviceProfileByVersion(4, 0xFFFF72)

        val configuration = app.component.provideConfigFactory().createConfiguration(profile) as ConfigurationImpl

        assertSame(app, configuration.context)
        assertSame(app.component.provideDeviceProfileFactory(), configuration.deviceProfileFactory)
    }
}
