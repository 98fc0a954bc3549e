/*
 * Drives a BLE NFC converter: it scans for peripherals, connects to the one matching target, and
 * turns the peripheral's tag-type reports into ConnectedNfcTag objects handed to the
 * NfcConnectionManager. The two callback objects registered in init receive the library events.
 * Listener calls and tag connection go to the UI thread through runOnUiThread. Peripheral calls
 * such as UUID requests and NFC enable or disable run on a single-thread executor, so they execute
 * one at a time in submission order. AtomicBoolean flags turn repeated scan and NFC requests into
 * no-ops, and enabling NFC schedules a switch to power saving that a connected tag or a disconnect
 * cancels.
 */
package app.gateway

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController
import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException
import at.cisc.gatewaycommunicationlibrary.acl.exception.ConverterException
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.Stopwatch
import com.google.common.collect.FluentIterable
import com.google.common.io.BaseEncoding
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import mp.tunnel.ChipType
import mp.tunnel.NfcConnectionManager

/**
 * Construction registers both callbacks with bleCentralController. uiHandler receives every
 * UI-thread post and the delayed power-saving runnable.
 */
internal open class ZipConverterController constructor(
        private val nfcCommunicator: NfcConnectionManager,
        private val bleCentralController: BLECentralController,
        private val bluetoothAdapter: BluetoothAdapter?,
        private val converterSoftwareManager: ConverterSoftwareManager,
        private val uiHandler: Handler) {

    companion object {
        private val LOGGER = AppLog.TagLogger(ZipConverterController::class.java)

        /**
         * Milliseconds between enableNfc and switchToPowerSaving, unless the switch is cancelled
         * first.
         */
        private const val POWER_SAVING_SWITCH_DELAY = 30000
        /**
         * Seconds; the minimum gap between converter list refreshes, checked by
         * hasScanCooldownPassed.
         */
        private const val SCAN_COOLDOWN = 3L
    }

    /**
     * When set, discovery connects to the matching peripheral and a disconnect restarts scanning.
     * When null, converters are only listed.
     */
    var target: ConverterId? = null

    /**
     * The peripheral that is connected or being connected. It is cleared by resetConnection and
     * read by executor tasks as well as by callbacks.
     */
    private var targetPeripheral: BLEPeripheral? = null
    private var connectedNfcTag: ConnectedNfcTag? = null
    /**
     * A single thread, so NFC enable, NFC disable and UUID requests run serially in the order they
     * were submitted.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Any instance other than profileFactory, compared by identity, counts as an active converter
     * list (see hasConverterCallback).
     */
    var converterListState = ConverterListState.profileFactory
    var converterListener: ConverterListListener = ConverterListListener.EMPTY_CONNECTION_LISTENER

    private val scanning = AtomicBoolean(false)
    /**
     * Set when a peripheral connects. While it is set, discovery results never start another
     * connection.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * Records the last accepted enable or disable request. compareAndSet in enableNfc and
     * disableNfc makes repeated calls do nothing.
     */
    private val nfcEnabled = AtomicBoolean(false)
    /**
     * Set on the first low-battery warning and never reset in this class, so onLowBattery fires at
     * most once per controller.
     */
    private val reconnectGuard = AtomicBoolean(false)

    /**
     * The last filtered discovery result. It is replaced only when the cooldown has passed and the
     * contents differ.
     */
    private var knownConverters: Map<ConverterId, BLEPeripheral> = emptyMap()
    private val scanStopwatch = Stopwatch.create()

    val listener: ConverterListListener
        get() = converterListener

    private val connectionCallback = object : BLECentralController.BluetoothLEConnectionCallback {
        // Marks the connection as active and NFC as off. With a converter list shown, it also
        // refreshes the list and resumes selection scanning so other converters keep appearing.
        override fun onDidConnectPeripheral(blePeripheral: BLEPeripheral) {
            targetPeripheral = blePeripheral

            LOGGER.debug("onDidConnectPeripheral: %s", blePeripheral)

            connecting.set(true)
            nfcEnabled.set(false)

            runOnUiThread {
                converterListener.onConnected()
            }

            if (hasConverterCallback()) {
                runOnUiThread {
                    refreshConverters()
                }
                bleCentralController.beginScanning(ScanMode.SELECTION)
            }
        }

        // Clears all connection state, then rescans only if a target is still set, so the target
        // is reconnected once it is rediscovered.
        override fun onDidDisconnectPeripheral() {
            LOGGER.debug("onDidDisconnectPeripheral")
            resetConnection()

            target?.let {
                startScanning()
            }
        }

        override fun onDiscoverPeripherals(allPeripherals: ArrayList<BLEPeripheral>?, nearestPeripheral: BLEPeripheral?) {
            // Keeps only peripherals with metadata and a positive battery level, indexed by
            // ConverterId. Guava's uniqueIndex keeps iteration order and throws
            // IllegalArgumentException if two peripherals give equal ids.
            val allConverters = FluentIterable.from(allPeripherals ?: emptyList<BLEPeripheral>()).filter {
                it.metadata != null && it.metadata.batteryLevel > 0
            }.uniqueIndex {
                ConverterId(it)
            }

            if (hasScanCooldownPassed()) {
                if (hasConvertersChanged(knownConverters, allConverters)) {
                    LOGGER.debug("Discovered converters: %s", allConverters)
                    knownConverters = allConverters

                    runOnUiThread {
                        refreshConverters()
                    }
                }
            }

            // Connects only when a target is set and no connection is active. If the target is
            // missing from this batch, targetPeripheral becomes null. Without a converter list,
            // scanning stops first because only the target matters.
            target?.let {
                if (!connecting.get()) {
                    targetPeripheral = allConverters[it]
                    targetPeripheral?.let { peripheral ->
                        LOGGER.debug("Trying to connect to discovered %s: %s", target, peripheral)
                        if (!hasConverterCallback()) {
                            stopScanning()
                        }
                        bleCentralController.tryToConnectPeripheral(peripheral)
                    }
                }
            }
        }

        // Clears state the same way as a disconnect but does not restart scanning.
        override fun onTryToReconnectPeripheral() {
            LOGGER.debug("onTryToReconnectPeripheral")
            resetConnection()
        }

        override fun onWillConnectPeripheral(blePeripheral: BLEPeripheral) {
            LOGGER.debug("onWillConnectPeripheral: %s", blePeripheral)
        }
    }

    private val communicationCallback = object : BLECentralController.BluetoothLECommunicationCallback {
        override fun onBatteryLevelChanged(level: Int) {
            LOGGER.debug("onBatteryLevelChanged: %d%%", level)

            if (targetPeripheral == null || targetPeripheral!!.metadata == null) {
                LOGGER.debug("Ignoring battery change callback because target peripheral or metadata are not known", level)
                return
            }

            val isCharging = targetPeripheral!!.metadata.isBattCharging
            // Warns only when the level is from 1 to 20 and the battery is not charging. For
            // example, 15 while discharging triggers the warning, while 0 or 21 does not.
            if (level in 1..20 && !isCharging) {
                if (reconnectGuard.compareAndSet(false, true)) {
                    runOnUiThread {
                        converterListener.onLowBattery()
                    }
                }
            }
        }

        override fun onNFCTagTypeChanged(tagType: Char) {
            LOGGER.debug("onNfcTagTypeChanged: %c", tagType)

            // 'N', 'A' and 'B' choose the chip type and fetch the tag, and '-' means no tag. Any
            // other character drops the tag and restarts NFC.
            when (tagType) {
                'N' -> connectNfcTag(ChipType.NXP)
                'A' -> connectNfcTag(ChipType.AMS)
                'B' -> connectNfcTag(ChipType.PANASONIC)
                '-'-> setConnectedNfcTag(null)
                else -> {
                    setConnectedNfcTag(null)
                    restartNfc()
                }
            }
        }

        private fun connectNfcTag(nfcType: ChipType) {
            // Reads the tag UUID on the executor and hex-encodes it as uppercase base16; bytes
            // 0x04 0xA1 give "04A1". It then stores the new tag, replacing and disconnecting the
            // old one, and hands it to nfcCommunicator on the UI thread. Any of the three caught
            // library exceptions leads to restartNfc on the UI thread.
            executor.submit({
                try {
                    LOGGER.debug("Requesting UUID of NFC tag")
                    val peripheral = checkNotNull(targetPeripheral)
                    val uuid = BaseEncoding.base16().encode(peripheral.requestNFCTagUUID())
                    LOGGER.debug("Tag UUID request suceeded: %s", uuid)

                    val nfcTag = ConnectedNfcTag(peripheral, uuid, nfcType)
                    setConnectedNfcTag(nfcTag)

                    // NfcConnectionManager.connect() is handled in main thread
                    runOnUiThread {
                        nfcCommunicator.connect(nfcTag)
                    }
                } catch (e: ConverterException) {
                    LOGGER.debug("Tag UUID request has failed: %s. Restarting NFC connection", e)
                    runOnUiThread { restartNfc() }
                } catch (e: BLECommunicationException) {
                    LOGGER.debug("Tag UUID request has failed: %s. Restarting NFC connection", e)
                    runOnUiThread { restartNfc() }
                } catch (e: NFCChipException) {
                    LOGGER.debug("Tag UUID request has failed: %s. Restarting NFC connection", e)
                    runOnUiThread { restartNfc() }
                }
            })
        }
    }

    /**
     * A single instance, so removeCallbacks cancels exactly what schedulePowerSaving posted.
     */
    private val powerSavingRunnable = Runnable {
        switchToPowerSaving()
    }

    init {
        bleCentralController.registerConnectionCallback(connectionCallback)
        bleCentralController.registerCommunicationCallback(communicationCallback)
    }

    private fun cancelPowerSavingSwitch() {
        LOGGER.debug("Cancelling scheduled switch to converter power saving mode")
        uiHandler.removeCallbacks(powerSavingRunnable)
    }

    /**
     * Executor body. An IOException is only logged, and the tag is dropped either way.
     */
    private fun disableNfcTask() {
        LOGGER.debug("Disabling NFC on %s", targetPeripheral!!.name)

        try {
            targetPeripheral!!.disableNFC()
        } catch (e: IOException) {
            LOGGER.error("Failed to disable NFC on ZIP-BT-NFC: %s", e.message)
        }

        setConnectedNfcTag(null)
    }

    /**
     * Executor body. A failure is only logged, and nfcEnabled stays true.
     */
    private fun enableNfcTask() {
        LOGGER.debug("Enabling NFC on %s", targetPeripheral!!.name)

        try {
            targetPeripheral!!.enableNFC()
        } catch (e: IOException) {
            LOGGER.error("Failed to enable NFC on ZIP-BT-NFC: %s", e.message)
        }
    }

    /**
     * Runs from uiHandler after the delay. It notifies the listener, then calls disableNfc, which
     * does nothing if NFC is already off or no peripheral is set.
     */
    private fun switchToPowerSaving() {
        LOGGER.debug("Switching to converter power saving mode by turning off NFC")

        runOnUiThread {
            converterListener.onPowerSavingMode()
        }

        disableNfc()
    }

    /**
     * Stops the pending power-saving switch and disconnects the current tag object before telling
     * the listener.
     */
    private fun resetConnection() {
        targetPeripheral = null
        connecting.set(false)
        nfcEnabled.set(false)

        cancelPowerSavingSwitch()
        setConnectedNfcTag(null)

        runOnUiThread {
            converterListener.onDisconnected()
        }
    }

    /**
     * Compares keys pairwise in iteration order, so equal sets listed in a different order count
     * as changed. Name and batteryLevel are compared as well as equality, e.g. an equal id whose
     * battery went from 80 to 75 counts as a change.
     */
    private fun hasConvertersChanged(knownConverters: Map<ConverterId, BLEPeripheral>,
                                     discoveredConverters: Map<ConverterId, BLEPeripheral>): Boolean {
        if (knownConverters.size != discoveredConverters.size) {
            return true
        }

        val known = knownConverters.keys.iterator()
        val discovered = discoveredConverters.keys.iterator()
        while (known.hasNext()) {
            val knownId = known.next()
            // Cannot run past the end, because the sizes were checked equal above.
            val discoveredId = discovered.next()

            if (knownId != discoveredId || knownId.name != discoveredId.name || knownId.batteryLevel != discoveredId.batteryLevel) {
                return true
            }
        }

        return false
    }

    private fun hasConverterCallback(): Boolean {
        return converterListState !== ConverterListState.profileFactory
    }

    private fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    private fun refreshConverters() {
        // Adds the connected peripheral's id even when the latest discovery left it out. Set union
        // prevents a duplicate when it is already known.
        val ids = if (targetPeripheral != null) knownConverters.keys + ConverterId(targetPeripheral) else knownConverters.keys
        converterListState.onConvertersChanged(ids.toList())
    }

    /**
     * When on main UI thread, the [Runnable] is immediately executed. Otherwise it is posted
     * to the main UI thread by using [Handler.post].
     */
    private fun runOnUiThread(runnable: Runnable) {
        if (isOnMainThread()) {
            runnable.run()
        } else {
            uiHandler.post(runnable)
        }
    }

    private fun schedulePowerSaving() {
        LOGGER.debug("Scheduling switch to converter power saving mode in %s ms", POWER_SAVING_SWITCH_DELAY)
        // Removing first leaves at most one pending switch, so each call restarts the 30-second
        // countdown.
        uiHandler.removeCallbacks(powerSavingRunnable)
        uiHandler.postDelayed(powerSavingRunnable, POWER_SAVING_SWITCH_DELAY.toLong())
    }

    /**
     * Stores new [connectedNfcTag]. Also marks the old [connectedNfcTag] as no longer connected.
     */
    private fun setConnectedNfcTag(connectedNfcTag: ConnectedNfcTag?) {
        this.connectedNfcTag?.connected = false
        this.connectedNfcTag = connectedNfcTag

        // Whenever a tag is connected, device is not idle anymore
        if (connectedNfcTag != null) {
            cancelPowerSavingSwitch()
        }
    }

    /**
     * Returns true when the stopwatch is not running or at least [SCAN_COOLDOWN] seconds have
     * elapsed on it, to avoid too frequent converter list updates.
     */
    private fun hasScanCooldownPassed(): Boolean {
        return !scanStopwatch.isRunning()
                || scanStopwatch.elapsed(TimeUnit.SECONDS) >= SCAN_COOLDOWN
    }

    private fun startScanning() {
        // With Bluetooth off, the flag stays false and nothing is started.
        if (isBluetoothEnabled() && scanning.compareAndSet(false, true)) {
            LOGGER.debug("Started scanning")
            bleCentralController.beginScanning(ScanMode.SELECTION)
        } else {
            LOGGER.debug("Ignoring request to start scanning (bluetoothEnabled=%s, isScanning=%s)",
                    isBluetoothEnabled(), scanning.get())
        }
    }

    private fun stopScanning() {
        if (isBluetoothEnabled() && scanning.compareAndSet(true, false)) {
            bleCentralController.stopScanningForDevice()
            LOGGER.debug("Stopped scanning")
        } else {
            LOGGER.debug("Ignoring request to stop scanning (bluetoothEnabled=%s, isScanning=%s)",
                    isBluetoothEnabled(), scanning.get())
        }
    }

    fun disableNfc() {
        // Acts only with a peripheral set, Bluetooth on and NFC marked enabled. The flag flips at
        // once, while the peripheral call runs later on the executor.
        if (targetPeripheral != null && isBluetoothEnabled() && nfcEnabled.compareAndSet(true, false)) {
            cancelPowerSavingSwitch()
            executor.submit {
                disableNfcTask()
            }
        } else {
            LOGGER.debug("Ignoring request to disable NFC (targetBlePeripheral=%s, bluetoothEnabled=%s, nfcEnabled=%s)",
                    targetPeripheral, isBluetoothEnabled(), nfcEnabled.get())
        }
    }

    fun enableNfc() {
        if (targetPeripheral != null && isBluetoothEnabled() && nfcEnabled.compareAndSet(false, true)) {
            // The power-saving countdown starts before the enable task has run.
            schedulePowerSaving()
            executor.submit {
                enableNfcTask()
            }
        } else {
            LOGGER.debug("Ignoring request to enable NFC (targetBlePeripheral=%s, bluetoothEnabled=%s, nfcEnabled=%s)",
                    targetPeripheral, isBluetoothEnabled(), nfcEnabled.get())
        }
    }

    /**
     * Used by runOnUiThread to choose between running directly and posting to uiHandler.
     */
    internal open fun isOnMainThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    /**
     * Both calls are guarded, so when NFC is off only the enable runs. When both run, the disable
     * task is queued ahead of the enable task.
     */
    fun restartNfc() {
        disableNfc()
        enableNfc()
    }

}
