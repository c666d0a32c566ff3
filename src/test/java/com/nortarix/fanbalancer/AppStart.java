/*
 * Boots the app under Robolectric the way a phone would, then prints every visible text of the
 * main screen and the EULA dialog. preparePhone must run before any activity is built, because it
 * registers the camera, the sensors and the media info that the app looks up. launch calls it,
 * starts LaunchActivity with the launcher intent, moves the main looper 250 ms on, and builds
 * MainActivity from the intent it started. JobsTest and MeasuringTest build on these helpers.
 */
package com.nortarix.fanbalancer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The start: gives Robolectric what a phone has, launches LaunchActivity as the launcher would,
 * lets its 250 ms pass, builds the MainActivity it started and prints what that screen and the
 * EULA dialog show. Run alone with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** A back camera ("0"), the gyro (type 16) and linear acceleration (type 10), and the sounds. */
    static void preparePhone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(16));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(10));
        // Every media source gets a 200 ms duration and no preparation delay, so the players for
        // the sounds can be given a data source and prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Returns characteristics that carry only the keys set below; facing decides the flash entry.
     */
    static CameraCharacteristics camera(int facing) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Only a back camera reports a flash, which is why JobsTest finds the light button
        // unclickable after switching to the front camera.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        // JobsTest expects this range to become an exposure SeekBar from 0 to 24 that starts at
        // 12.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        // The only output size is 1920 × 1080, the size of the frames MeasuringTest builds.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x23, new Size(1920, 1080)).build());
        return chars;
    }

    static MainActivity launch() {
        preparePhone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity launchActivity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Before these 250 ms pass, LaunchActivity has started nothing, and getNextStartedActivity
        // would return null.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent started = shadowOf(launchActivity).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /**
     * Walks the tree depth first, in child order, and appends each visible, non-empty TextView's
     * text on its own line. Buttons are TextViews, so their labels are included. Only the view's
     * own visibility is checked, so a visible TextView inside a hidden parent is still printed.
     */
    static void printTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void start() {
        MainActivity main = launch();
        StringBuilder out = new StringBuilder("== Main screen ==\n");
        printTexts(main.getWindow().getDecorView(), out);
        // Assumes that the EULA is the latest dialog that MainActivity showed.
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        out.append("== EULA dialog ==\n");
        printTexts(eula.getWindow().getDecorView(), out);
        System.out.print(out);
    }
}
