/*
 * Ties the NFC connection manager, the BLE converter scan and the report generator to the screen's
 * lifecycle. NFC intents go to the manager, connection events go to the display controller, and
 * cyclic reading runs through the report generator until the screen pauses.
 */
package ch.evvarix.display.ui.activities

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelStore
import app.config.DeviceConfiguration
import app.connection.Connection
import app.connection.ConnectionListener
import app.connection.NfcAvailabilityChecker
import app.feedback.ReportGenerator
import app.gateway.ConverterListListener
import app.gateway.ConverterListState
import app.gateway.ZipConverterController
import app.settings.PreferenceStore
import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode
import ch.evvarix.display.R
import dagger.android.AndroidInjection
import mp.tunnel.NfcConnectionManager
import javax.inject.Inject
import javax.inject.Provider

/**
 * The display's screen: scans for a device, shows its room values and set-points and reads them again and again
 * while the device stays at the phone.
 */
class DisplayActivity : AppCompatActivity(), ConnectionListener, ReportGenerator.Listener {

    @Inject
    lateinit var nfcConnectionManager: NfcConnectionManager

    @Inject
    lateinit var bleCentralController: BLECentralController

    @Inject
    internal lateinit var zipConverterController: Provider<ZipConverterController>

    @Inject
    lateinit var reportGenerator: ReportGenerator

    @Inject
    lateinit var displayUiModelImpl: DisplayUiModel

    @Inject
    lateinit var displayController: DisplayUiController

    @Inject
    lateinit var preferences: PreferenceStore

    @Inject
    lateinit var sharedViewModelStore: ViewModelStore

    lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NfcAvailabilityChecker(this).checkNfcAvailability()
        // Injection has to come before any use of the @Inject fields, which are lateinit and throw
        // if read first.
        AndroidInjection.inject(this)
        // Registered in onCreate because androidx accepts result registrations only before the
        // activity is started. On return, the UI is redrawn only if the temperature unit changed,
        // and the pending profile is restored in every case.
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (displayController.hasTemperatureUnitChanged()) {
                displayController.updateUi()
            }
            displayController.restorePendingProfile()
        }
        setContentView(R.layout.activity_display)
        displayController.init()
        // Paired with the unregister in onDestroy.
        nfcConnectionManager.registerConnectionListener(this)
        // Handles an NFC intent that launched the screen; later ones arrive through onNewIntent.
        handleNfcIntent(intent)
        // Converter support is set up only when the device has BLE and an adapter that is switched
        // on. A missing adapter makes the check false rather than failing.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && BluetoothAdapter.getDefaultAdapter()?.isEnabled == true) {
            bleCentralController.attachTo(this)
            val converters = zipConverterController.get()
            // The first converter found becomes the target only while none is set, so later list
            // updates keep the chosen one. An empty list leaves the target null.
            converters.converterListState = ConverterListState { if (converters.target == null) converters.target = it.firstOrNull() }
            // Every callback except onConnected falls through to the empty listener; a converter
            // that connects gets NFC enabled on it.
            converters.converterListener = object : ConverterListListener by ConverterListListener.EMPTY_CONNECTION_LISTENER {
                override fun onConnected() = converters.enableNfc()
            }
            bleCentralController.beginScanning(ScanMode.SELECTION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch runs while the screen is resumed. The SINGLE_TOP intent brings tags
        // back to this instance through onNewIntent, and FLAG_MUTABLE lets the system add the tag
        // extras. Null filters and tech lists take every tag.
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(this,
            PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE), null, null)
    }

    override fun onPause() {
        // Dispatch has to be switched off before the activity leaves onPause, and cyclic reading
        // stops with it.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
        stopCyclicUpdates()
        super.onPause()
    }

    override fun onDestroy() {
        nfcConnectionManager.unregisterConnectionListener(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNfcIntent(intent)
    }

    private fun handleNfcIntent(intent: Intent?) {
        // A null intent gives a null action, which is not in the set, so only the three NFC
        // actions reach the manager.
        if (intent?.action in NFC_ACTIONS) {
            nfcConnectionManager.connectFromIntent(intent!!)
        }
    }

    fun startCyclicUpdates() {
        displayController.startProgressAnimation()
        reportGenerator.start(displayUiModelImpl.parameterFilter(), this)
    }

    fun stopCyclicUpdates() {
        reportGenerator.stop()
    }

    override fun onConfigurationUpdated(configuration: DeviceConfiguration) {
        displayController.onConfigurationUpdated(configuration)
    }

    override fun onError(e: Exception) {
        displayController.onError(e)
    }

    override fun onNewConnection(connection: Connection) {
        // A new connection first gets the configuration built so far, if there is one, written
        // with the model's output and parameter filters; then the device display is reset.
        displayUiModelImpl.buildConfiguration?.let {
            reportGenerator.write(it, displayUiModelImpl.outputFilter(), displayUiModelImpl.parameterFilter(), this)
        }
        displayController.resetDevice()
    }

    override fun onReconnecting(connection: Connection) = Unit

    override fun onReconnected(connection: Connection) = Unit

    companion object {
        private val NFC_ACTIONS = setOf(NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED)
    }
}
