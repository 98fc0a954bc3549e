/*
 * Host part (test classpath only), not app code: the README's start command. Robolectric (the host here)
 * starts DisplayApplication and the manifest's launcher activity on a phone with NFC on, hands it the NFC
 * intent of a field-device stand-in when -Ddevice= names one, prints the texts on screen and writes a PNG
 * screenshot (-Dscreenshot=, default target/display.png). Its name keeps it out of `mvn test`:
 * mvn -o -q test -Dtest=StartDisplay -Ddevice=desfire
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ch.evvarix.display.ui.activities.DisplayFixture;
import fielddevice.DesfireFieldDevice;
import fielddevice.PanasonicFieldDevice;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDisplay {

    /**
     * desfire: a device of the built-in demo profile (04/FFFF72), unpowered; panasonic: one with an uninitialised EEPROM;
     * powered: a powered Panasonic device (04/00FF72) whose profile, the built-in one, the user added as an external profile.
     */
    private static Intent deviceIntent(String device) throws IOException {
        switch (device) {
            case "powered":
                DisplayFixture.addRoomDisplayProfile(Files.createTempDirectory("documents").toFile());
                return DisplayFixture.roomUnit().nfcIntent();
            case "desfire":
                return new DesfireFieldDevice(new byte[]{0x04, 0x51, 0x62, 0x73, 0x04, 0x15, 0x26}, 4, 0xFFFF72, true)
                    .eeprom(64, new byte[]{0x08, (byte) 0xCA, 0x11, (byte) 0x94, 0x02, 0x58}).nfcIntent();
            case "panasonic":
                return new PanasonicFieldDevice(new byte[]{0x11, 0x22, 0x33, 0x44}, 1, 0, 0, new byte[7], new byte[5])
                    .nfcIntent();
            default:
                throw new IllegalArgumentException("-Ddevice= desfire, panasonic or powered, not " + device);
        }
    }

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> launcher =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        final String device = System.getProperty("device", "");
        if (!device.isEmpty()) {
            controller.newIntent(deviceIntent(device));
        }
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final View root = controller.get().getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getName() + (device.isEmpty() ? "" : " (device: " + device + ")") + ":");
        printTexts(root);
        final File png = new File(System.getProperty("screenshot", "target/display.png"));
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        controller.pause().stop().destroy();
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId()) + ": ";
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name(view) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
