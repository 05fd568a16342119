package studio.solrevik.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The same signer is given to the installed app and to the downloaded archive, so their
     * signatures compare equal.
     */
    private static final Signature SIGNER = new Signature("30820122300d06092a864886f70d01010105000382010f00");
    private MainActivity main;

    @Before
    public void up() throws Exception {
        StandIn.up();
        // FileProvider caches each authority's folders statically, and every test gets new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The phone's parts: the install permission, the signer details that its package parser reads
     * from an archive (the rest parsed from the real APK), and the system package installer.
     */
    private void phone(File apk, int installerFlags) {
        PackageManager pm = main.getPackageManager();
        // Makes the app's check for permission to install packages succeed.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {SIGNER};
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        archive.signatures = new Signature[] {SIGNER};
        // The archive info is keyed to the .download file under the cache's updates folder, so
        // that is what the app gets when it reads the downloaded file there.
        shadowOf(pm).setPackageArchiveInfo(
            new File(main.getCacheDir(), "updates/" + apk.getName() + ".download").getPath(), archive);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "com.android.packageinstaller.InstallStart";
        installer.activityInfo.applicationInfo = new ApplicationInfo();
        // installerFlags decides whether the resolved installer looks like a system app:
        // FLAG_SYSTEM in most tests, and 0 in the test where the app must refuse it.
        installer.activityInfo.applicationInfo.flags = installerFlags;
        // Only an install intent with exactly this content URI and APK type resolves, so the app
        // must build its intent for the staged file name.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(
            Uri.parse("content://studio.solrevik.aster.fileprovider/updates/" + apk.getName()),
            "application/vnd.android.package-archive"), installer);
    }

    /** Launches the dashboard and waits for its silent start-up check to settle. */
    private Dialog launch() throws Exception {
        main = StandIn.dashboard();
        // A real-time pause for the start-up check's background thread. await(() -> true) then
        // idles the looper once, so its result is delivered.
        Thread.sleep(1500);
        StandIn.await(() -> true);
        // Any dialog present now came from start-up; later steps compare against it to detect a
        // new one.
        return ShadowAlertDialog.getLatestDialog();
    }

    private AlertDialog updateDialog(Dialog before) throws Exception {
        main.findViewById(R.id.action_update).performClick();
        // Waits for a dialog other than the one from start-up.
        StandIn.await(() -> ShadowAlertDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void updateDownloadsVerifiesAndHandsTheApkToTheSystemInstaller() throws Exception {
        File apk = StandIn.UPDATES.resolve("aster-3482417.apk").toFile();
        AlertDialog dialog = updateDialog(launch());
        assertEquals("Aster 0.7.3", shadowOf(dialog).getTitle().toString());
        // phone() reads main, which launch() assigns, so it can only run after the dashboard is
        // up.
        phone(apk, ApplicationInfo.FLAG_SYSTEM);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tap only starts the download; the install intent arrives later from background work.
        StandIn.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
        assertEquals("content://studio.solrevik.aster.fileprovider/updates/aster-3482417.apk",
            install.getData().toString());
        File staged = new File(main.getCacheDir(), "updates/aster-3482417.apk");
        // The staged copy must match the served file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(staged.toPath())));
    }

    @Test
    public void anEqualVersionIsUpToDate() throws Exception {
        Files.delete(StandIn.UPDATES.resolve("aster-3482417.apk"));
        Dialog before = launch();
        main.findViewById(R.id.action_update).performClick();
        StandIn.await(() -> "Aster is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        // The same object as before, so no update dialog was opened.
        assertTrue(ShadowAlertDialog.getLatestDialog() == before);
    }

    @Test
    public void aTamperedApkFailsTheHashCheck() throws Exception {
        File apk = StandIn.UPDATES.resolve("aster-3482417.apk").toFile();
        AlertDialog dialog = updateDialog(launch());
        phone(apk, ApplicationInfo.FLAG_SYSTEM);
        // Appending three bytes after the offer is shown changes the served file, so its hash no
        // longer matches the manifest.
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            out.write(new byte[] {1, 2, 3});
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "Downloaded update hash did not match the server manifest."
            .equals(ShadowToast.getTextOfLatestToast()));
        // No install intent is started after a failed hash check.
        assertTrue(shadowOf(main).peekNextStartedActivity() == null);
    }

    @Test
    public void anInstallerThatIsNotTheSystemsGetsNoApkAndTheUserIsTold() throws Exception {
        AlertDialog dialog = updateDialog(launch());
        // With flags 0, the only installer that resolves is not a system app.
        phone(StandIn.UPDATES.resolve("aster-3482417.apk").toFile(), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
            .startsWith("Android's system Package Installer is unavailable."));
        assertTrue(shadowOf(main).peekNextStartedActivity() == null);
    }

    @Test
    public void aCheckThatEndsAfterTheScreenIsLeftOpensNoDialog() throws Exception {
        Dialog before = launch();
        main.findViewById(R.id.action_update).performClick();
        // Finishing right after the tap makes the check end on an activity that is already gone.
        main.finish();
        // Nothing on screen changes, so the test waits by thread name until the check's worker
        // thread has ended.
        StandIn.await(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> "example-update-check".equals(thread.getName())));
        // One more idle runs anything that thread posted, so a late dialog would exist before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() == before);
    }
}
