/*
 * Runs the app under Robolectric the way a first launch would go. It resolves the launcher
 * activity from the manifest, follows each activity the app starts, accepts the privacy policy,
 * reaches the home screen and opens the drawer, saving a PNG of each screen along the way. It runs
 * either as a JUnit test or from main, which runs this class through JUnitCore. The launch,
 * follow, start and shot helpers have package access and BoostTest reuses them. follow consumes
 * the next started intent queued on a shadow, so calls must match the order in which the app
 * starts activities.
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the manifest's launcher activity through the real KoalaApplication under
 * Robolectric, on to the home screen as a new user would, writing a PNG of each screen under target/screens.
 * Run with: mvn -q test-compile exec:java -Dexec.mainClass=com.xxx.czean.mazzer.AppStart -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "screens written to target/screens" : "start failed");
        // A non-zero exit status on failure lets a build script detect a failed start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startAsNewUser() throws Exception {
        // The host device: 4 GB of memory with 1.6 GB available.
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4L << 30 is 4,294,967,296 bytes; two fifths of that, 1,717,986,918, is left available.
        memory.totalMem = 4L << 30;
        memory.availMem = memory.totalMem * 2 / 5;
        // Set before launch so that every memory read made during startup sees these values.
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Activity splash = launch();
        Activity policy = follow(splash);
        shot(policy, "1-privacy-policy");
        policy.findViewById(R.id.agree).performClick();
        // Robolectric does not hand the policy screen's result back to the splash by itself. The
        // result code set by the agree click is delivered here by hand, and the splash then starts
        // the home screen, which the next follow picks up.
        shadowOf(splash).receiveResult(policy.getIntent(),
                shadowOf(policy).getResultCode(), null);
        Activity main = follow(splash);
        shot(main, "2-home");
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(android.view.Gravity.START, false);
        // Runs the drawer's posted work so that the screenshot shows it open.
        ShadowLooper.idleMainLooper();
        shot(main, "3-home-drawer");
    }

    /** Starts the activity that the manifest names as launcher, as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first match; a manifest with no launcher activity makes get(0) throw.
        String name = infos.get(0).activityInfo.name;
        // Makes the intent explicit so it names exactly the resolved activity.
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        return start(Class.forName(name).asSubclass(Activity.class), intent);
    }

    /** Starts the next activity that {@code from} started (and takes it off the list), with its intent. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // If from started nothing, next is null and this line throws NullPointerException.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and making it visible; the idle
        // then runs whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static void shot(Activity activity, String name) throws IOException {
        // Lets posted and delayed UI work of up to one second run before capture.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        View view = activity.getWindow().getDecorView();
        // Relies on setup having laid out the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the output folder.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
