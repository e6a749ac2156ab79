/*
 * Launches the app the way the launcher does, through SplashActivity, and follows the activities
 * it starts. launch builds the splash from the package's launch intent and advances the main
 * looper two seconds. answerPermission replies to the splash's storage request, also recording a
 * grant in the shadow application. The tests cover a first launch through the tutorial to
 * MainActivity followed by a launch that asks nothing, a track copy that fails on write and is
 * redone next time, and a refusal.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.SplashActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Launch from the launcher intent: the splash, the storage permission, the copy of the free track,
 * the tutorial on the first launch and MainActivity with its five tabs; the README's start command
 * runs this class and reads what each screen prints.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Screens.show("Splash", splash);
        // Two seconds of looper time, after which a first launch is expected to have asked for
        // permission and a later one to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private void answerPermission(SplashActivity splash, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Fails unless write access is the first permission asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Later permission checks read the shadow application's granted set, so a grant must
            // be recorded there as well as in the result array.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    @Test
    public void firstLaunchCopiesTheFreeTrackShowsTheTutorialThenMain() throws Exception {
        final SplashActivity splash = launch();
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);
        Screens.waitFor(splash::isFinishing);
        Screens.show("Splash after copy", splash);

        File track = new File(Constatnts.DIR + "Happy Mornings.sls");
        // A length equal to the bundled mp3 shows the whole asset was copied under the .sls name.
        assertEquals(RuntimeEnvironment.getApplication().getAssets()
                .openFd("HAPPY MORNINGS RM SL Happy App.mp3").getLength(), track.length());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        Screens.show("Tutorial", tutorial);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Right after setup only the current page and its neighbour exist as children, so only two
        // are checked; demo_1 + page assumes consecutive drawable ids.
        for (int page = 0; page < 2; page++) {
            ImageView image = pager.getChildAt(page).findViewById(R.id.imageview);
            assertEquals(R.drawable.demo_1 + page, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        // Jumping without animation creates the last page at once; the test then takes it as the
        // pager's last child.
        pager.setCurrentItem(4, false);
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());

        next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String shown = Screens.show("Main", main);
        // The printed screen text doubles as the failure message when the tab labels are missing.
        assertTrue(shown, shown.contains("Listen | Store | Connect | Support | How to"));
        assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());

        // The next launch asks nothing and goes straight to MainActivity.
        SplashActivity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCopyThatBreaksOffIsMadeAgainOnTheNextLaunch() throws Exception {
        File track = new File(Constatnts.DIR + "Happy Mornings.sls");
        track.getParentFile().mkdirs();
        track.delete();
        // Every write to /dev/full fails as on a full storage.
        Files.createSymbolicLink(track.toPath(), Paths.get("/dev/full"));
        // Every write to the linked file fails, so the first copy breaks off partway.
        SplashActivity splash = launch();
        answerPermission(splash, PackageManager.PERMISSION_GRANTED);
        Screens.waitFor(splash::isFinishing);
        // Removes the link so the next launch can write a real file, which it must copy in full
        // rather than accept the earlier incomplete one.
        track.delete();

        SplashActivity again = launch();
        Screens.waitFor(again::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getAssets()
                .openFd("HAPPY MORNINGS RM SL Happy App.mp3").getLength(), track.length());
    }

    @Test
    public void deniedPermissionToastsAndClosesTheSplash() {
        SplashActivity splash = launch();
        answerPermission(splash, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage"));
        assertTrue(splash.isFinishing());
        // Only the system's permission screen was ever started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // After the system permission request the queue is empty, so neither the tutorial nor
        // MainActivity was opened.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
