package ch.evvarix.display.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.settings.PreferenceStore
import dagger.android.AndroidInjection
import safactive.ActiveSafFile
import javax.inject.Inject

/**
 * Asks for the folder that developer mode writes its log files to (the SAF tree of the log appender) and keeps
 * the permission; without it, developer mode is switched off again.
 */
class RequestDebugPermissionsActivity : AppCompatActivity() {

    @Inject
    lateinit var preferences: PreferenceStore

    private val openLogFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) {
            contentResolver.takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            preferences.setDeveloperModeEnabled(false)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        if (savedInstanceState == null) {
            openLogFolder.launch(ActiveSafFile.defaultRootUri())
        }
    }
}
