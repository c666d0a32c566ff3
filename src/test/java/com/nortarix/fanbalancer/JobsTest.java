/*
 * Walks the app end to end under Robolectric, one test per job. Each test starts from AppStart's
 * prepared phone and clicks through MainActivity as a user would. It idles the main looper where a
 * click posts work, then reads the results back from views, dialogs, shadows and private fields
 * through ReflectionHelpers. The static helpers read texts and drawable resource ids, fetch the
 * latest AlertDialog, and build blade slot arrays. Camera tests borrow MeasuringTest's openCamera,
 * because the preview only opens its camera once the surface callbacks have been played.
 */
package com.nortarix.fanbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** One test a job (J1-J9, J11, J13), through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        AppStart.printTexts(view, out);
        return out.toString();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives the resource id that the ImageView's current drawable was created from, so an icon can
     * be compared with R.drawable values.
     */
    static int imageRes(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Idling runs what the click posted, such as a dialog dismissal, before the caller asserts
     * anything.
     */
    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A five-value slot with only the radius (index 0) and the angle in radians (index 1) set; the
     * other three entries stay zero.
     */
    static double[] slot(double radius, double angle) {
        return new double[] {radius, angle, 0, 0, 0};
    }

    @Test
    public void launchScreenOpensMainActivityAfter250msAndFinishes() {
        AppStart.preparePhone();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Nothing has started yet, so the 250 ms wait in LaunchActivity is a real delay.
        assertNull(shadowOf(launch).getNextStartedActivity());
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void mainScreenShowsToolbarAdAndEulaWithBoldCaution() {
        MainActivity main = AppStart.launch();
        assertEquals("Fan Balancer", text(main, R.id.titlebar_appname));
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        Spanned caution = (Spanned) ((TextView) eula.findViewById(R.id.cautionTV)).getText();
        StyleSpan[] spans = caution.getSpans(0, caution.length(), StyleSpan.class);
        // The caution text carries exactly two style spans. The first is bold over "CAUTION:", and
        // the second runs to the end of the text.
        assertEquals(2, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("CAUTION:", caution.subSequence(caution.getSpanStart(spans[0]), caution.getSpanEnd(spans[0])).toString());
        assertEquals(caution.length(), caution.getSpanEnd(spans[1]));
        click(eula.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(eula.isShowing());
        assertFalse(main.isFinishing());

        // Reopening the EULA builds a new dialog. Its negative button finishes MainActivity, while
        // the positive one above only dismissed it.
        main.findViewById(R.id.btnEula).performClick();
        AlertDialog again = latestDialog();
        assertNotSame(eula, again);
        click(again.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
    }

    /**
     * Expected pixels per milliradian for a focal value. The horizontal angle is 2·atan2(18,
     * focal) in degrees, and 1920 pixels over that angle are turned into pixels per radian and
     * then divided by 1000. For focal 28: 2·atan2(18, 28) = 1.1427 rad = 65.47°, 1920 / 65.47 =
     * 29.33 px per degree, ×57.296 = 1680.3 px per radian, which gives 1.680. The angle is
     * narrowed to float first, and with a 1e-9 tolerance that rounding is part of the expected
     * value.
     */
    private static double scaleFor(int focal) {
        float hFov = (float) (2.0 * Math.atan2(18.0, focal) * 180.0 / Math.PI);
        return 1920.0 / hFov * 180.0 / Math.PI / 1000.0;
    }

    private static FanCameraPreview cameraForModel(String model, int focal) throws InterruptedException {
        // Build.MODEL is replaced before the activity is built, so the device-name look-up sees
        // the model under test.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device-name look-up answers on the main looper once its thread is done.
        for (int i = 0; i < 200 && (int) ReflectionHelpers.getField(main, "phoneFocalA") != focal; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The whole-fan button opens the camera screen, and openCamera then plays the surface
        // callbacks so that the processor and its window exist.
        main.findViewById(R.id.btnMajorBalance).performClick();
        return MeasuringTest.openCamera(main);
    }

    @Test
    public void phoneModelPicksTheFocalValuesOfTheCameraPreview() throws InterruptedException {
        AppStart.preparePhone();
        // "Pixel" must give focal 28, and a model the look-up does not know must give 27.
        assertEquals(scaleFor(28), cameraForModel("Pixel", 28).processor.window.pixelsPerMilliradianX, 1e-9);
        assertEquals(scaleFor(27), cameraForModel("Unknown Phone", 27).processor.window.pixelsPerMilliradianX, 1e-9);
    }

    @Test
    public void aboutDialogShowsAndCloses() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.btnAbout).performClick();
        AlertDialog about = latestDialog();
        assertTrue(texts(about.getWindow().getDecorView()).contains(main.getString(R.string.about_text)));
        click(about.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(about.isShowing());
    }

    @Test
    public void instructionsShowTheirAdAndBackReturnsToMainButtons() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.btnInstructions).performClick();
        // The instructions screen swaps in a native ad and turns the toolbar image into a back
        // arrow. Clicking that image restores the main buttons and the logo.
        assertTrue(texts(main.findViewById(R.id.mainLayout)).contains(main.getString(R.string.instruct_text)));
        assertTrue(main.findViewById(R.id.adView) instanceof NativeExpressAdView);
        assertEquals(R.drawable.ic_arrow_back_white_mini_48dp,
                shadowOf(main.findViewById(R.id.imgToolbar).getBackground()).getCreatedFromResId());
        main.findViewById(R.id.imgToolbar).performClick();
        assertNotNull(main.findViewById(R.id.btnMinorBalance));
        assertEquals(R.drawable.icon_logo, shadowOf(main.findViewById(R.id.imgToolbar).getBackground()).getCreatedFromResId());
    }

    @Test
    public void preparationShowsItsAdAndBackReturns() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.btnPreparation).performClick();
        assertTrue(texts(main.findViewById(R.id.mainLayout)).contains(main.getString(R.string.prep_text)));
        assertTrue(main.findViewById(R.id.adView) instanceof NativeExpressAdView);
        // The back handler is called directly with a null view, the same call the toolbar image
        // makes.
        main.imgBackClicked(null);
        assertNotNull(main.findViewById(R.id.btnPreparation));
    }

    /**
     * Picks a list item by index (0 gives English, 1 gives Spanish in the test below), confirms
     * it, and returns the chooser so the caller can check that it is still the latest dialog.
     */
    private static AlertDialog chooseLanguage(MainActivity main, int item) {
        main.findViewById(R.id.btnLanguage).performClick();
        AlertDialog dialog = latestDialog();
        shadowOf(dialog).clickOnItem(item);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return dialog;
    }

    @Test
    public void languageSwitchRedrawsButtonsAndShowsEulaAgain() {
        MainActivity main = AppStart.launch();
        AlertDialog firstEula = latestDialog();
        // Switching language rebuilds the buttons and the title in Spanish and shows a new EULA
        // with Spanish buttons.
        chooseLanguage(main, 1);
        assertEquals("Equilibrar las aspas", ((TextView) main.findViewById(R.id.btnMinorBalance)).getText().toString());
        assertEquals("Equilibrador de ventiladores", text(main, R.id.titlebar_appname));
        AlertDialog spanishEula = latestDialog();
        assertNotSame(firstEula, spanishEula);
        assertEquals("Aceptar", spanishEula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The same language changes nothing: no new buttons, no EULA after the chooser.
        View buttons = main.findViewById(R.id.btnMinorBalance);
        AlertDialog chooser = chooseLanguage(main, 1);
        // Choosing the current language again keeps the same button view and opens no EULA, so the
        // chooser stays the latest dialog.
        assertTrue(buttons == main.findViewById(R.id.btnMinorBalance));
        assertTrue(chooser == latestDialog());

        chooseLanguage(main, 0);
        assertEquals("Balance the blades", ((TextView) main.findViewById(R.id.btnMinorBalance)).getText().toString());
    }

    @Test
    public void bladeListFollowsBladeCountSlotsAndReset() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.btnMinorBalance).performClick();
        AlertDialog count = latestDialog();
        assertEquals("5", ((TextView) count.findViewById(R.id.textDialogBladeNum)).getText().toString());
        View subtract = count.findViewById(R.id.btnBladeDialogSubtract);
        // The dialog's handler is called directly with the dialog's own minus button as the view.
        main.btnBladeDialogSubtractClicked(subtract);
        main.btnBladeDialogSubtractClicked(subtract);
        main.btnBladeDialogSubtractClicked(subtract);
        assertEquals(3, main.fanModel.mode);
        assertEquals("3", ((TextView) count.findViewById(R.id.textDialogBladeNum)).getText().toString());
        assertEquals(R.drawable.dialog_fan3,
                shadowOf(((ImageView) count.findViewById(R.id.imgDialogNumBlades)).getDrawable()).getCreatedFromResId());
        // Three blades: six rows, the in-between slots named.
        assertNotNull(main.findViewById(R.id.blade6item));
        assertNull(main.findViewById(R.id.blade7item));
        assertEquals("Between green and 2", text(main, R.id.textBlade2));
        assertEquals("Start here", text(main, R.id.textTabBlade1));
        assertFalse(main.findViewById(R.id.blade2item).isClickable());
        assertEquals(R.drawable.ic_chevron_right_grey_48dp, imageRes(main, R.id.imgTabBlade2));

        // Five clicks on the list's own add button take the count from 3 to 7 and add the matching
        // rows.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.btnBladeAdd).performClick();
        assertEquals(7, main.fanModel.mode);
        assertEquals("7", text(main, R.id.textBladeNum));
        assertNotNull(main.findViewById(R.id.blade7item));

        // With only slot 1 filled, row 1 offers a redo, row 2 becomes the next step, and later
        // rows and the balance row stay locked. The list is rebuilt through btnMinorBalanceClicked
        // to pick up the new slot.
        main.fanModel.setSlot(1, slot(1, 0));
        main.btnMinorBalanceClicked(null);
        assertEquals("Redo", text(main, R.id.textTabBlade1));
        assertEquals("Continue", text(main, R.id.textTabBlade2));
        assertTrue(main.findViewById(R.id.blade2item).isClickable());
        assertFalse(main.findViewById(R.id.blade3item).isClickable());
        assertFalse(main.findViewById(R.id.bladeBalItem).isClickable());
        // Filling slots 2 to 7 completes every slot for seven blades, which unlocks the balance
        // row.
        for (int i = 2; i <= 7; i++) main.fanModel.setSlot(i, slot(1, i));
        main.btnMinorBalanceClicked(null);
        assertTrue(main.findViewById(R.id.bladeBalItem).isClickable());

        // With data, subtracting asks to reset first; the reset clears the slots, then subtracts.
        main.findViewById(R.id.btnBladeSubtract).performClick();
        AlertDialog reset = latestDialog();
        assertEquals(7, main.fanModel.mode);
        click(reset.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(6, main.fanModel.mode);
        assertFalse(main.fanModel.hasAnySlot());
        // With the slots now empty, the reset button opens no dialog, so the confirmation is still
        // the latest one.
        main.findViewById(R.id.btnBladeReset).performClick();
        assertTrue(latestDialog() == reset);
    }

    @Test
    public void bladeCameraScreenAsksPermissionAndDrivesTheCamera() {
        MainActivity main = AppStart.launch();
        CameraManager cameras = main.getSystemService(CameraManager.class);
        // A front camera "1" is added next to AppStart's back camera "0", so the switch button has
        // somewhere to go.
        shadowOf(cameras).addCamera("1", AppStart.camera(CameraCharacteristics.LENS_FACING_FRONT));
        main.findViewById(R.id.btnMinorBalance).performClick();
        // Two subtract clicks bring the count to three blades, which the fan3 drawables below
        // confirm; slot 1 is then filled so that row 2 can be opened.
        main.btnBladeDialogSubtractClicked(latestDialog().findViewById(R.id.btnBladeDialogSubtract));
        main.btnBladeDialogSubtractClicked(latestDialog().findViewById(R.id.btnBladeDialogSubtract));
        main.fanModel.setSlot(1, slot(1, 0));
        main.btnMinorBalanceClicked(null);

        // With the camera denied, opening row 2 shows the clip dialog and requests the permission
        // under code 12345. Denial leaves no camera view, the help button shows the same clip
        // dialog, and opening the row again shows the camera access explanation instead.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.blade2item).performClick();
        assertEquals("Place the clip between blades 1 and 2", ((TextView) shadowOf(latestDialog()).getCustomTitleView()).getText());
        assertEquals(R.drawable.fan3clip12,
                shadowOf(((ImageView) latestDialog().findViewById(R.id.imgDialogClipBlade)).getDrawable()).getCreatedFromResId());
        assertEquals(12345, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(12345, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(main.cameraView);
        main.btnCamHelpClicked(null);
        assertEquals("Place the clip between blades 1 and 2", ((TextView) shadowOf(latestDialog()).getCustomTitleView()).getText());
        main.btnBlade2Clicked(null);
        assertEquals("Camera access", shadowOf(latestDialog()).getTitle().toString());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The granted result builds the camera preview. openCamera plays its surface callbacks so
        // that the session and controls become live.
        main.onRequestPermissionsResult(12345, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        FanCameraPreview back = MeasuringTest.openCamera(main);
        assertEquals(R.drawable.cam_fan3_blue12, imageRes(main, R.id.imgCamFanIcon));
        View light = main.findViewById(R.id.imgLight);
        View switchCam = main.findViewById(R.id.imgSwitch);
        assertTrue(light.isClickable() && switchCam.isClickable());
        SeekBar exposure = main.findViewById(R.id.sBarExposure);
        // The SeekBar spans AppStart's range of -12 to 12 as 0 to 24, with 12 meaning zero
        // compensation. Progress 20 therefore sets compensation 20 − 12 = 8.
        assertEquals(24, exposure.getMax());
        assertEquals(12, exposure.getProgress());
        exposure.setProgress(20);
        assertEquals(8, (int) ReflectionHelpers.getField(back, "exposureCompensation"));

        // The light toggles the preview's private torchOn flag and swaps its icon; a second click
        // turns it off.
        light.performClick();
        assertTrue(ReflectionHelpers.getField(back, "torchOn"));
        assertEquals(R.drawable.ic_flashlight_on_white_36dp, shadowOf(light.getBackground()).getCreatedFromResId());
        light.performClick();
        assertFalse(ReflectionHelpers.getField(back, "torchOn"));

        // Switching builds a new preview on camera "1". Its light is not clickable, because that
        // camera reports no flash.
        switchCam.performClick();
        assertNotSame(back, main.cameraView);
        assertEquals("1", ReflectionHelpers.getField(main.cameraView, "cameraId"));
        assertFalse(main.findViewById(R.id.imgLight).isClickable());
        // Exposure moved while the session is still being configured, then after the surface is gone.
        FanCameraPreview front = main.cameraView;
        ShadowLooper frontLooper = shadowOf(((HandlerThread) ReflectionHelpers.getField(front, "backgroundThread")).getLooper());
        frontLooper.pause();
        MeasuringTest.surfaceReady(front);
        frontLooper.runOneTask();
        exposure.setProgress(5);
        frontLooper.idle();
        front.surfaceDestroyed(front.getHolder());
        exposure.setProgress(6);
        main.findViewById(R.id.imgSwitch).performClick();
        assertEquals("0", ReflectionHelpers.getField(main.cameraView, "cameraId"));

        // The camera's back button returns to the blade list.
        main.findViewById(R.id.btnCamBack).performClick();
        assertNotNull(main.findViewById(R.id.blade2item));

        // A phone with a front camera only films with it.
        shadowOf(cameras).removeCamera("0");
        MainActivity frontOnly = Robolectric.buildActivity(MainActivity.class).setup().get();
        frontOnly.btnBlade1Clicked(null);
        assertEquals("1", ReflectionHelpers.getField(frontOnly.cameraView, "cameraId"));
        assertFalse(frontOnly.findViewById(R.id.imgSwitch).isClickable());
    }

    /**
     * Sets the blade count and slots 1..n directly on fanModel before opening the list, so the
     * balance row is already unlocked when it is clicked.
     */
    private static MainActivity balanceScreen(int mode, double[][] slots) {
        MainActivity main = AppStart.launch();
        main.fanModel.mode = mode;
        for (int i = 0; i < slots.length; i++) main.fanModel.setSlot(i + 1, slots[i]);
        main.findViewById(R.id.btnMinorBalance).performClick();
        main.findViewById(R.id.bladeBalItem).performClick();
        return main;
    }

    /**
     * Native graphics mode is needed so that the fan bitmap holds real drawn pixels that getPixel
     * can check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void balanceScreenPlacesClipsDrawsThemAndConvertsBladeLength() {
        // Five blades 72° apart; two of them get a changed radius and a shifted angle so that the
        // fan is out of balance.
        double step = 2 * Math.PI / 5;
        MainActivity main = balanceScreen(5, new double[][] {slot(1.0, 0), slot(1.2, step + 0.2), slot(1.1, 2 * step),
                slot(0.9, 3 * step - 0.1), slot(1.0, 4 * step)});
        // The test reads balanceResult as follows: index 1 rounded (+0.5) gives the blade number,
        // index 2 scaled by the blade length gives the distance in cm, and index 3 above 1.5 means
        // two clips. The length starts at 60, so a factor of 0.25 shows 15 cm.
        double[] result = ReflectionHelpers.getField(main, "balanceResult");
        int blade = (int) (result[1] + 0.5);
        String format = main.getString(result[3] > 1.5 ? R.string.balance1_place2clips : R.string.balance1_place1clip);
        String cm = main.getString(R.string.balance2_cm_from_center);
        assertEquals(String.format(format, blade) + "\n" + String.format(cm, (int) (result[2] * 60 + 0.5)),
                text(main, R.id.textBlade1));
        // The blade icon's resource name is built from the five-blade prefix and the blade number,
        // for example ic_fan5_blue2.
        assertEquals(main.getResources().getIdentifier("ic_fan5_blue" + blade, "drawable", main.getPackageName()),
                imageRes(main, R.id.imgBlade1));
        Bitmap fan = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageFan)).getDrawable()).getBitmap();
        int centre = fan.getWidth() / 2;
        // Samples a point halfway along the clip line drawn for that blade. The line reaches
        // result[2]·0.95 of the bitmap's half width, and blade b sits at π/2 − (b − 1)·72°, so
        // blade 1 points straight up and blade 2 is at 18°. The y value is subtracted because
        // bitmap rows grow downwards. Red and blue must match the accent colour within 3.
        double halfLine = result[2] * 0.95 * centre / 2;
        double angle = Math.PI / 2 - (blade - 1) * step;
        int pixel = fan.getPixel(centre + (int) Math.round(Math.cos(angle) * halfLine),
                centre - (int) Math.round(Math.sin(angle) * halfLine));
        assertEquals(Color.blue(main.fanModel.accentColor), Color.blue(pixel), 3);
        assertEquals(Color.red(main.fanModel.accentColor), Color.red(pixel), 3);
        assertTrue(text(main, R.id.dataStatsTV).length() > 0);

        // The blade length dialog opened with the screen; its field drives the main field and the cm.
        EditText dialogField = latestDialog().findViewById(R.id.dialogEditText);
        dialogField.setText("120");
        assertEquals("120", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertTrue(text(main, R.id.textBlade1).endsWith(String.format(cm, (int) (result[2] * 120 + 0.5))));
        ((EditText) main.findViewById(R.id.editText)).setText("");
        assertTrue(text(main, R.id.textBlade1).endsWith(String.format(cm, (int) (result[2] + 0.5))));
    }

    @Test
    public void lifecycleReleasesAndRebuildsCameraAndBackNavigates() {
        MainActivity main = MeasuringTest.bladeOneCamera();
        FanCameraPreview first = main.cameraView;
        // Pausing releases the preview, and resuming builds a new one rather than reusing the old
        // object.
        main.onPause();
        assertNull(main.cameraView);
        main.onResume();
        assertNotNull(main.cameraView);
        assertNotSame(first, main.cameraView);
        // From the camera, back returns to the blade list with the toolbar shown, and a second
        // back returns to the main buttons.
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.blade1item));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.btnMinorBalance));

        // Four slots 90° apart complete a four-blade set, so the balance row opens the balance
        // screen; back then steps through the list to the main buttons.
        main.fanModel.mode = 4;
        for (int i = 1; i <= 4; i++) main.fanModel.setSlot(i, slot(1, (i - 1) * Math.PI / 2));
        main.btnMinorBalanceClicked(null);
        main.findViewById(R.id.bladeBalItem).performClick();
        assertNotNull(main.findViewById(R.id.imageFan));
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.bladeBalItem));
        main.onBackPressed();

        // Leaving the whole-fan camera screen with back also releases its preview.
        main.findViewById(R.id.btnMajorBalance).performClick();
        assertNotNull(main.cameraView);
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.btnMajorBalance));
        assertNull(main.cameraView);
    }
}
