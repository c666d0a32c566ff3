/*
 * Runs a fan-balancing workflow inside one activity by swapping inflated layouts into mainLayout:
 * a main menu, a per-blade list, a camera view and a results view. In the blade flow the user
 * measures each blade position in turn with the camera, and the readings collect in
 * fanModel.slots. advanceSetupStep opens the first position still missing, and once
 * fanModel.isComplete() holds, btnBladeBalanceClicked fits an imbalance direction and size, turns
 * them into blade numbers, clip counts and distances in balanceResult, and paints them onto a fan
 * picture. bladeSelection 99 instead opens a continuous wobble view, whose tracking state is
 * parked in savedAngles whenever the camera views are dropped. Camera setup runs showCameraView,
 * then checkCameraPermission, then setupCamera, and code off the UI thread reaches the screen
 * through runOnUiThread.
 */
package com.nortarix.fanbalancer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Range;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.jaredrummler.android.device.DeviceName;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code is handed to the superclass.
     */
    private static final int PERMISSION_REQUEST = 12345;
    /**
     * Identifier of the camera in use; it stays null until setupCamera first chooses one, and
     * later calls reuse it unless a switch is requested.
     */
    private String cameraId;
    /**
     * Position of cameraId in the array returned by getCameraIdList; switching cameras advances it
     * modulo the number of cameras.
     */
    private int cameraIndex;
    /**
     * Lower-case language code of the locale last applied by setLocale; btnLanguageClicked
     * compares it against the choice so that picking the current language changes nothing.
     */
    private static String language;
    /**
     * Annotated fan picture built at the end of btnBladeBalanceClicked and shown by
     * updateFanImages; it is set to null when the blade count has no matching picture.
     */
    private Bitmap fanBitmap;
    /**
     * Eight values written by btnBladeBalanceClicked and read by updateFanImages: blades to
     * balance (1 or 2), first blade number, first distance as a fraction of blade length, first
     * clip count, second blade number, second distance, second clip count, and a repeat flag
     * stored as 1.0 or 0.0.
     */
    private double[] balanceResult;
    /**
     * Tracking state copied from cameraView.getInstanceState when the wobble view is released;
     * setupCamera hands it back to the new preview when bladeSelection is 99.
     */
    private double[] savedAngles;
    private ImageButton flashButton, meterButton, switchButton;
    private SeekBar exposureBar;
    /**
     * Bounds of the camera's exposure-compensation range; the seek bar runs from 0 to
     * maxExposure-minExposure, and adding minExposure to its progress gives the value sent to the
     * preview.
     */
    private int minExposure, maxExposure;

    /**
     * Current camera preview, or null after releaseCamera; the torch, switch and exposure handlers
     * check for null before using it.
     */
    FanCameraPreview cameraView = null;
    /**
     * Transparent overlay stacked above the camera preview; invalidatePreview asks it to redraw
     * from any thread.
     */
    private FanView previewSurface = null;
    /**
     * Set while the camera layout is shown; onPause, onResume and releaseCamera use it to decide
     * whether the camera needs handling.
     */
    private boolean inCameraMode = false;
    /**
     * Set while the results layout is shown; together with inCameraMode it makes back navigation
     * return to the blade list instead of the main menu.
     */
    private boolean inClipShowMode = false;
    /**
     * Measurement state shared by most screens: the blade count in mode, the per-blade readings in
     * slots, the derived angle and radius arrays, and the accent colour used for drawing.
     */
    PatternGeometry fanModel = new PatternGeometry();
    /**
     * Torch state and last exposure value, kept so that setupCamera can reapply them when the
     * preview is rebuilt for the same camera; both are reset when the camera is switched.
     */
    private boolean torchOn = false;
    /**
     * Integer.MIN_VALUE means no saved exposure, because it lies below any lower bound that
     * setupCamera tests against.
     */
    private int savedExposure = Integer.MIN_VALUE;
    /**
     * Index picked in the language dialog; it is only applied when that dialog's OK button is
     * pressed.
     */
    private int languageChoice = 0;
    /**
     * Which capture step the camera view serves: 1 to 7 are positions in the blade list, 99 is the
     * wobble view, and 0 is handled by btnCamResetClicked.
     */
    int bladeSelection = 1;
    /**
     * Blade length typed by the user, clamped to at least 1; updateFanImages multiplies the
     * fractional clip distances by it to get the whole numbers shown.
     */
    private int bladeLength = 60;
    /**
     * Becomes true after the first request made without a system rationale, so a later refusal
     * shows the explanation dialog instead of asking again.
     */
    private boolean cameraRationaleShown = false;
    /**
     * Set when the permission request is refused and cleared by showCameraView, so onResume does
     * not prompt again until the user reopens the camera view.
     */
    private boolean cameraPermissionDenied = false;
    /**
     * Both defaults are overwritten in the device-name callback in onCreate for the models it
     * lists; only setupCamera calls made after that callback see the new values.
     */
    private int phoneFocalA = 27; // passed to the camera preview for back-facing lenses
    private int phoneFocalB = 22; // passed to the camera preview for other lenses


    // -----------------------------------------------------------------
    // Update blade number text and icon in the blade number dialog
    // -----------------------------------------------------------------
    private void updateBladeIcon(View bladeButton) {
        // The clicked add or subtract button must sit in a container that also holds the count
        // text, and that container's parent must hold the picture; changing the nesting in the
        // blade-number dialog layout breaks these lookups. A count outside 3 to 7 shows the
        // five-blade picture.
        View dialog = (View)bladeButton.getParent();
        TextView bladeNum = dialog.findViewById(R.id.textDialogBladeNum);
        View numBlades = (View)dialog.getParent();
        ImageView numBladesPics = numBlades.findViewById(R.id.imgDialogNumBlades);
        bladeNum.setText(String.valueOf(fanModel.mode));
        switch(fanModel.mode) {
            case 3: numBladesPics.setImageResource(R.drawable.dialog_fan3); break;
            case 4: numBladesPics.setImageResource(R.drawable.dialog_fan4); break;
            case 5: numBladesPics.setImageResource(R.drawable.dialog_fan5); break;
            case 6: numBladesPics.setImageResource(R.drawable.dialog_fan6); break;
            case 7: numBladesPics.setImageResource(R.drawable.dialog_fan7); break;
            default: numBladesPics.setImageResource(R.drawable.dialog_fan5); break;
        }
    }

    /**
     * Maps a language code to a locale: only "es" selects Spanish, and every other code, including
     * the listed ones, falls through to English.
     */
    private void setLocale(String languageCode) {
        Locale local = Locale.ENGLISH;
        switch(languageCode.toLowerCase())
        {
            case "en":
                local = Locale.ENGLISH;
                break;
            case "es":
                local = new Locale("es","ES");
                break;
            case "fr":
            case "de":
            case "ru":
            case "cn":
            case "ja":
            case "hi":
            case "ar":
            default:
                local = Locale.ENGLISH;
                break;
        }

        // Rewrites the application resources' configuration, so later getString calls and newly
        // inflated layouts use the new locale while views already on screen keep their text;
        // btnLanguageClicked re-inflates the menu for that reason.
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(local);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Passes the updated configuration directly to the superclass's configuration-change
        // handler after the resources are updated.
        super.onConfigurationChanged(configuration);

        // Stores the language of the resolved locale rather than the requested code, so an
        // unsupported device language is recorded as "en".
        language = local.getLanguage().toLowerCase();
    }

    @SuppressWarnings("MagicNumber")
    private void showStats(double[] balanceAngles) {
        // Writes the per-blade readings and the fit results into the stats text view, using the
        // array layout built in btnBladeBalanceClicked.
        double blobTheta[] = fanModel.primaryValues;
        double blobRad[] = fanModel.secondaryValues;
        int mode = fanModel.mode;
        String leftStats = "";

        // Three-blade fans carry six readings, one per blade and one per gap between blades, so
        // six rows are printed.
        int rows = (mode == 3) ? 6 : mode;
        for(int i=0; i<rows; ++i) {
            // Each row puts the radius with one decimal directly in front of the angle as a
            // truncated percentage of a full turn, with no separator: radius 1.23 and angle PI/2
            // print as "1.2" followed by "25", giving "1.225".
            leftStats += String.format(Locale.ENGLISH, "%.1f",blobRad[i]);
            leftStats += (int)(blobTheta[i]/(2.0*Math.PI)*100.0);
            leftStats += "\n";
        }
        leftStats += "\n";

        // Indices follow btnBladeBalanceClicked: 0 is the radius-fit residual, 1 the imbalance
        // direction, 2 the shape score or line residual, 3 the magnitude, and 4 the spiral value,
        // present only when the shape fit was chosen.
        double balAngle = balanceAngles[2];
        double avgRad = balanceAngles[1];
        double balRad = balanceAngles[0];
        double residual = balanceAngles[3];
        // A value of -1 marks a missing fifth entry and suppresses the last line through the
        // greater-than -0.5 test.
        double shape = -1;
        if (balanceAngles.length>4) {
            shape = balanceAngles[4];
        }

        // Index 2 is divided by the blade count and converted from radians to degrees.
        balAngle = balAngle / ((double)mode) / Math.PI * 180.0;
        // Expresses the direction in blade steps counting from 1: with five blades a direction of
        // PI gives PI/(2PI/5)+1 = 3.5, printed as "3.5b".
        avgRad = avgRad / (2*Math.PI/((double)mode)) + 1;
        balRad = balRad/((double)mode);
        // The magnitude uses two decimals and the first index three decimals; Locale.ENGLISH keeps
        // a decimal point whatever the UI language.
        leftStats += String.format(Locale.ENGLISH, "%.2f\n", residual);
        leftStats += String.format(Locale.ENGLISH, "\u00B1%.1f\u00B0\n", balAngle);
        leftStats += String.format(Locale.ENGLISH, "%.1fb\n", avgRad);
        leftStats += String.format(Locale.ENGLISH, "%.3f\n", balRad);
        if (shape>-0.5) {
            leftStats += String.format(Locale.ENGLISH, "%.3f", shape);
        }

        TextView statsTV = findViewById(R.id.dataStatsTV);
        statsTV.setText(leftStats);
    }

    /**
     * The increment argument picks what happens after a confirmed reset: -1 removes a blade, 1
     * adds a blade, and any other value redraws the blade list with the current count.
     */
    private void showResetDialog(final int increment) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.MyResetAlertDialogTheme);
        builder.setTitle(getString(R.string.reset_data)+"                ")
                .setCancelable(false)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getString(R.string.reset_uppercase),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears every reading before re-entering the add or subtract
                                // handler, which checks the slots again before changing the blade
                                // count.
                                Arrays.fill(fanModel.slots,null);
                                if(increment == -1) {
                                    // Passes a null view; the add and subtract handlers do not
                                    // read their view argument.
                                    btnBladeSubtractClicked(null);
                                } else if(increment == 1) {
                                    btnBladeAddClicked(null);
                                } else {
                                    showBladeList();
                                }
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * GONE removes the toolbar from the layout so the camera view can use its space, unlike
     * INVISIBLE.
     */
    private void setToolbarVisible(boolean visible) {
        LinearLayout toolbar = findViewById(R.id.toolbar);
        if(visible) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void showPlaceClipDialog(int blade) {
        // Builds a bold centred title naming where the clip goes and shows the matching picture
        // from dialog_clipblade.
        TextView myMsg = new TextView(this);
        // For three-blade fans, positions 1 to 6 alternate between a single blade and the gap
        // between two blades (1, 1-2, 2, 2-3, 3, 3-1), so positions 2 to 6 need their own text;
        // for larger counts the position equals the blade number. An unmatched value leaves the
        // title empty.
        switch (blade) {
            case 0:
            case 1:
                myMsg.setText(getString(R.string.place_clip_on_1));
                break;
            case 2:
                if(fanModel.mode == 3) {
                    myMsg.setText(getString(R.string.place_clip_on_12));
                } else {
                    myMsg.setText(getString(R.string.place_clip_on_2));
                }
                break;
            case 3:
                if(fanModel.mode == 3) {
                    myMsg.setText(getString(R.string.place_clip_on_2));
                } else {
                    myMsg.setText(getString(R.string.place_clip_on_3));
                }
                break;
            case 4:
                if(fanModel.mode == 3) {
                    myMsg.setText(getString(R.string.place_clip_on_23));
                } else {
                    myMsg.setText(getString(R.string.place_clip_on_4));
                }
                break;
            case 5:
                if(fanModel.mode == 3) {
                    myMsg.setText(getString(R.string.place_clip_on_3));
                } else {
                    myMsg.setText(getString(R.string.place_clip_on_5));
                }
                break;
            case 6:
                if(fanModel.mode == 3) {
                    myMsg.setText(getString(R.string.place_clip_on_31));
                } else {
                    myMsg.setText(getString(R.string.place_clip_on_6));
                }
                break;
            case 7:
                myMsg.setText(getString(R.string.place_clip_on_7));
                break;
        }
        myMsg.setPadding(0, 20, 0, 0);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextSize(24);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(null, Typeface.BOLD);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this,R.style.MyLightAlertDialogTheme);
        builder.setCustomTitle(myMsg)
                .setView(R.layout.dialog_clipblade)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

        // The image view is looked up only after show(), because the dialog's custom view is
        // inflated when it is shown; an unmatched mode and blade pair leaves the layout's own
        // image.
        ImageView placeClipImage = alert.findViewById(R.id.imgDialogClipBlade);
        switch (fanModel.mode) {
            case 3:
                switch(blade) {
                    case 0:
                    case 1:
                        placeClipImage.setImageResource(R.drawable.fan3clip1);
                        break;
                    case 2:
                        placeClipImage.setImageResource(R.drawable.fan3clip12);
                        break;
                    case 3:
                        placeClipImage.setImageResource(R.drawable.fan3clip2);
                        break;
                    case 4:
                        placeClipImage.setImageResource(R.drawable.fan3clip23);
                        break;
                    case 5:
                        placeClipImage.setImageResource(R.drawable.fan3clip3);
                        break;
                    case 6:
                        placeClipImage.setImageResource(R.drawable.fan3clip31);
                        break;
                }
                break;
            case 4:
                switch(blade) {
                    case 0:
                    case 1:
                        placeClipImage.setImageResource(R.drawable.fan4clip1);
                        break;
                    case 2:
                        placeClipImage.setImageResource(R.drawable.fan4clip2);
                        break;
                    case 3:
                        placeClipImage.setImageResource(R.drawable.fan4clip3);
                        break;
                    case 4:
                        placeClipImage.setImageResource(R.drawable.fan4clip4);
                        break;
                }
                break;
            case 5:
                switch(blade) {
                    case 1:
                        placeClipImage.setImageResource(R.drawable.fan5clip1);
                        break;
                    case 2:
                        placeClipImage.setImageResource(R.drawable.fan5clip2);
                        break;
                    case 3:
                        placeClipImage.setImageResource(R.drawable.fan5clip3);
                        break;
                    case 4:
                        placeClipImage.setImageResource(R.drawable.fan5clip4);
                        break;
                    case 5:
                        placeClipImage.setImageResource(R.drawable.fan5clip5);
                        break;
                }
                break;
            case 6:
                switch(blade) {
                    case 0:
                    case 1:
                        placeClipImage.setImageResource(R.drawable.fan6clip1);
                        break;
                    case 2:
                        placeClipImage.setImageResource(R.drawable.fan6clip2);
                        break;
                    case 3:
                        placeClipImage.setImageResource(R.drawable.fan6clip3);
                        break;
                    case 4:
                        placeClipImage.setImageResource(R.drawable.fan6clip4);
                        break;
                    case 5:
                        placeClipImage.setImageResource(R.drawable.fan6clip5);
                        break;
                    case 6:
                        placeClipImage.setImageResource(R.drawable.fan6clip6);
                        break;
                }
                break;
            case 7:
                switch(blade) {
                    case 0:
                    case 1:
                        placeClipImage.setImageResource(R.drawable.fan7clip1);
                        break;
                    case 2:
                        placeClipImage.setImageResource(R.drawable.fan7clip2);
                        break;
                    case 3:
                        placeClipImage.setImageResource(R.drawable.fan7clip3);
                        break;
                    case 4:
                        placeClipImage.setImageResource(R.drawable.fan7clip4);
                        break;
                    case 5:
                        placeClipImage.setImageResource(R.drawable.fan7clip5);
                        break;
                    case 6:
                        placeClipImage.setImageResource(R.drawable.fan7clip6);
                        break;
                    case 7:
                        placeClipImage.setImageResource(R.drawable.fan7clip7);
                        break;
                }
                break;
        }
    }

    /**
     * Chooses between opening the camera and asking for access. With access granted it calls
     * setupCamera directly. Otherwise, unless the user already refused during this camera visit,
     * it asks again when the system wants a rationale, asks once more on the very first attempt,
     * and after that only shows an explanation dialog.
     */
    private void checkCameraPermission(boolean switchCamera) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if(!cameraPermissionDenied) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
                } else {
                    if(!cameraRationaleShown) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
                    } else {
                        // Without camera access this app cannot work
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.camera_access))
                                .setMessage(getString(R.string.camera_permission))
                                .setCancelable(false)
                                .setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // Set after either branch, so the first request made without a rationale
                    // counts as shown and the next refusal leads to the dialog.
                    cameraRationaleShown = true;
                }
            }
        } else {
            // switchCamera is passed through, so a switch request reaches setupCamera only when
            // permission is already granted.
            setupCamera(switchCamera);
        }
    }

    /**
     * Replaces the current screen with the camera layout. The three camera buttons start dimmed
     * and unclickable until setupCamera enables the ones this device supports, so a failed setup
     * leaves them inert.
     */
    private void showCameraView(final int blade) {
        setToolbarVisible(false);
        ViewGroup parent = findViewById(R.id.mainLayout);
        parent.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.camera_layout, parent, false);
        parent.addView(child);
        inCameraMode = true;
        meterButton = findViewById(R.id.imgMeter);
        switchButton = findViewById(R.id.imgSwitch);
        flashButton = findViewById(R.id.imgLight);
        exposureBar = findViewById(R.id.sBarExposure);
        meterButton.setAlpha(0.25f);
        meterButton.setClickable(false);
        switchButton.setAlpha(0.25f);
        switchButton.setClickable(false);
        flashButton.setAlpha(0.25f);
        flashButton.setClickable(false);

        // Empties the wobble readouts left from an earlier visit before any new value arrives.
        clearWobbleText();
        // Hides the balance button in the camera layout for every blade step other than the wobble
        // view.
        if(blade != 99) {
            LinearLayout balanceButton = findViewById(R.id.btnCamReset);
            if (balanceButton != null) {
                balanceButton.setVisibility(View.INVISIBLE);
            }
        }

        // Cleared on each visit so that a refusal from an earlier visit does not block the request
        // this time.
        cameraPermissionDenied = false;
        checkCameraPermission(false);
    }

    @SuppressWarnings("MagicNumber")
    private void setupCamera(boolean switchCamera) {
        // Enumerates the cameras; if the list cannot be read the method returns, leaving no
        // preview and the buttons as showCameraView set them.
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        String[] camIDs;
        try {
            camIDs = manager.getCameraIdList();
        } catch (CameraAccessException e) {
            return;
        }

        int numCams = camIDs.length;
        // Switching is offered only when the device reports more than one camera.
        if(numCams>1) {
            switchButton.setAlpha(1f);
            switchButton.setClickable(true);
        } else {
            switchButton.setAlpha(0.25f);
            switchButton.setClickable(false);
        }

        // If camera is not yet known, default to rear camera.
        if(cameraId==null) {
            // No break is taken, so with several back-facing cameras the last one in list order is
            // kept.
            for (int i = 0; i < camIDs.length; i++) {
                try {
                    String id = camIDs[i];
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        cameraIndex = i;
                    }
                } catch (CameraAccessException e) {
                }
            }
            // With no back-facing camera, the first camera listed is used.
            if(cameraId==null) {
                cameraId = camIDs[0];
                cameraIndex = 0;
            }
        } else if(switchCamera) {
            // Cycles through the camera list: with three cameras, index 2 wraps to 0. The saved
            // exposure and torch are discarded because the new camera may have a different range
            // and no torch.
            cameraIndex++;
            cameraIndex = cameraIndex % numCams;
            cameraId = camIDs[cameraIndex];
            savedExposure = Integer.MIN_VALUE;
            torchOn = false;
        }

        // Defaults to the back-facing focal value if the characteristics below cannot be read.
        boolean lensFacing = true;
        try
        {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            if(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                flashButton.setAlpha(1f);
                flashButton.setClickable(true);
            } else {
                flashButton.setAlpha(0.25f);
                flashButton.setClickable(false);
            }
            // The torch icon is reset to off here and switched back on further down only when
            // saved settings are reapplied.
            flashButton.setBackgroundResource(R.drawable.ic_flashlight_off_white_36dp);
            lensFacing = (characteristics.get(CameraCharacteristics.LENS_FACING)== CameraCharacteristics.LENS_FACING_BACK);
            // minExposure and maxExposure come from this camera's compensation range; if reading
            // the characteristics fails they keep the previous camera's values.
            Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            minExposure = exposureRange.getLower();
            maxExposure = exposureRange.getUpper();
        }
        catch(CameraAccessException e) {
        }

        // The overlay is created first because the preview's constructor receives it.
        previewSurface = new FanView(this);

        CameraManager cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        // Picks the back-facing focal value for back lenses and the other value for every other
        // lens.
        int focalH = (lensFacing)? phoneFocalA : phoneFocalB;
        cameraView = new FanCameraPreview(this, cameraManager, cameraId, focalH, previewSurface);
        FrameLayout preview = findViewById(R.id.bottomCamLayout);
        // Removes the previous preview and overlay before adding the new ones, so a camera switch
        // does not stack views.
        preview.removeAllViews();
        preview.addView(cameraView);
        final int btn = bladeSelection;
        final int fanBlades = fanModel.mode;
        ImageView icon = findViewById(R.id.imgCamFanIcon);
        // The corner icon follows the same position numbering as the blade list; for three blades
        // the even positions are the gaps between blades. Other selections, such as 99, show the
        // empty icon.
        switch(fanBlades) {
            case 3:
                switch(btn) {
                    case 0:
                    case 1:
                        icon.setImageResource(R.drawable.cam_fan3_blue1); break;
                    case 2:
                        icon.setImageResource(R.drawable.cam_fan3_blue12); break;
                    case 3:
                        icon.setImageResource(R.drawable.cam_fan3_blue2); break;
                    case 4:
                        icon.setImageResource(R.drawable.cam_fan3_blue23); break;
                    case 5:
                        icon.setImageResource(R.drawable.cam_fan3_blue3); break;
                    case 6:
                        icon.setImageResource(R.drawable.cam_fan3_blue31); break;
                    default:
                        icon.setImageResource(R.drawable.cam_fan_none);
                }
                break;
            case 4:
                switch(btn) {
                    case 0:
                    case 1:
                        icon.setImageResource(R.drawable.cam_fan4_blue1); break;
                    case 2:
                        icon.setImageResource(R.drawable.cam_fan4_blue2); break;
                    case 3:
                        icon.setImageResource(R.drawable.cam_fan4_blue3); break;
                    case 4:
                        icon.setImageResource(R.drawable.cam_fan4_blue4); break;
                    default:
                        icon.setImageResource(R.drawable.cam_fan_none);
                }
                break;
            case 5:
                switch(btn) {
                    case 0:
                    case 1:
                        icon.setImageResource(R.drawable.cam_fan5_blue1); break;
                    case 2:
                        icon.setImageResource(R.drawable.cam_fan5_blue2); break;
                    case 3:
                        icon.setImageResource(R.drawable.cam_fan5_blue3); break;
                    case 4:
                        icon.setImageResource(R.drawable.cam_fan5_blue4); break;
                    case 5:
                        icon.setImageResource(R.drawable.cam_fan5_blue5); break;
                    default:
                        icon.setImageResource(R.drawable.cam_fan_none);
                }
                break;
            case 6:
                switch(btn) {
                    case 0:
                    case 1:
                        icon.setImageResource(R.drawable.cam_fan6_blue1); break;
                    case 2:
                        icon.setImageResource(R.drawable.cam_fan6_blue2); break;
                    case 3:
                        icon.setImageResource(R.drawable.cam_fan6_blue3); break;
                    case 4:
                        icon.setImageResource(R.drawable.cam_fan6_blue4); break;
                    case 5:
                        icon.setImageResource(R.drawable.cam_fan6_blue5); break;
                    case 6:
                        icon.setImageResource(R.drawable.cam_fan6_blue6); break;
                    default:
                        icon.setImageResource(R.drawable.cam_fan_none);
                }
                break;
            case 7:
                switch(btn) {
                    case 0:
                    case 1:
                        icon.setImageResource(R.drawable.cam_fan7_blue1); break;
                    case 2:
                        icon.setImageResource(R.drawable.cam_fan7_blue2); break;
                    case 3:
                        icon.setImageResource(R.drawable.cam_fan7_blue3); break;
                    case 4:
                        icon.setImageResource(R.drawable.cam_fan7_blue4); break;
                    case 5:
                        icon.setImageResource(R.drawable.cam_fan7_blue5); break;
                    case 6:
                        icon.setImageResource(R.drawable.cam_fan7_blue6); break;
                    case 7:
                        icon.setImageResource(R.drawable.cam_fan7_blue7); break;
                    default:
                        icon.setImageResource(R.drawable.cam_fan_none);
                }
                break;
        }
        SurfaceHolder holder = previewSurface.getHolder();
        // Drawing the overlay above the preview with a transparent pixel format lets the camera
        // image show through everywhere the overlay draws nothing.
        previewSurface.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        // Added after the preview so that it sits above it in the frame.
        preview.addView(previewSurface);
        DonutProgress progress = findViewById(R.id.donut_progress);
        progress.setMax(5000);

        // Maps the compensation range onto the bar: a range of -4 to 4 gives a maximum of 8, and
        // the default midpoint 4 plus minExposure -4 gives compensation 0.
        exposureBar.setMax(maxExposure-minExposure);
        // The listener is attached before setProgress so that a starting value which differs from
        // the bar's current one reaches the new preview.
        exposureBar.setOnSeekBarChangeListener(new ExposureSeekListener());

        // Saved settings are reapplied only when the saved exposure fits the current range; the
        // MIN_VALUE marker fails this test, so a fresh or switched camera starts at the midpoint
        // with the torch left as the preview sets it.
        if(savedExposure>=minExposure && savedExposure<=maxExposure) {
            exposureBar.setProgress(savedExposure-minExposure);
            cameraView.setTorch(torchOn);
            if(torchOn) flashButton.setBackgroundResource(R.drawable.ic_flashlight_on_white_36dp);
            else flashButton.setBackgroundResource(R.drawable.ic_flashlight_off_white_36dp);
        } else {
            exposureBar.setProgress((maxExposure-minExposure)/2);
        }

        // For the wobble view, savedAngles is passed to the preview's processor when one already
        // exists and is also stored on the preview's savedState field.
        if(bladeSelection == 99)
        {
            FanCameraPreview fp = cameraView;
            double savedState[] = savedAngles;
            if (fp.processor != null) fp.processor.restore(savedState);
            fp.savedState = savedState;
        }
    }

    /**
     * The toolbar image button doubles as a back arrow that can be clicked and a plain logo that
     * cannot.
     */
    private void showBackToolbar() {
        ImageButton logoToBack = findViewById(R.id.imgToolbar);
        logoToBack.setBackgroundResource(R.drawable.ic_arrow_back_white_mini_48dp);
        logoToBack.setClickable(true);
    }

    private void showLogoToolbar() {
        ImageButton backToLogo = findViewById(R.id.imgToolbar);
        backToLogo.setBackgroundResource(R.drawable.icon_logo);
        backToLogo.setClickable(false);
    }

    /**
     * Rebuilds the blade-list screen for fanModel.mode and marks each row as measured (redo), next
     * to measure (green), or not yet reachable (grey and unclickable). It also clears both mode
     * flags, since the camera and results views are gone once this runs.
     */
    private void showBladeList() {
        ViewGroup parent = findViewById(R.id.mainLayout);
        parent.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.clipbuttons_layout, parent, false);

        TextView tvNumBlades = child.findViewById(R.id.textBladeNum);
        View blade1 = child.findViewById(R.id.blade1item);
        View blade2 = child.findViewById(R.id.blade2item);
        View blade3 = child.findViewById(R.id.blade3item);
        View blade4 = child.findViewById(R.id.blade4item);
        View blade5 = child.findViewById(R.id.blade5item);
        View blade6 = child.findViewById(R.id.blade6item);
        View blade7 = child.findViewById(R.id.blade7item);
        View bladeBalance = child.findViewById(R.id.bladeBalItem);
        ImageView blade1Pic = child.findViewById(R.id.imgBlade1);
        ImageView blade2Pic = child.findViewById(R.id.imgBlade2);
        ImageView blade3Pic = child.findViewById(R.id.imgBlade3);
        ImageView blade4Pic = child.findViewById(R.id.imgBlade4);
        ImageView blade5Pic = child.findViewById(R.id.imgBlade5);
        ImageView blade6Pic = child.findViewById(R.id.imgBlade6);
        ImageView blade7Pic = child.findViewById(R.id.imgBlade7);
        TextView blade1Name = child.findViewById(R.id.textBlade1);
        TextView blade2Name = child.findViewById(R.id.textBlade2);
        TextView blade3Name = child.findViewById(R.id.textBlade3);
        TextView blade4Name = child.findViewById(R.id.textBlade4);
        TextView blade5Name = child.findViewById(R.id.textBlade5);
        TextView blade6Name = child.findViewById(R.id.textBlade6);
        TextView blade7Name = child.findViewById(R.id.textBlade7);
        TextView balanceName = child.findViewById(R.id.textBalance);
        TextView tab1 = child.findViewById(R.id.textTabBlade1);
        TextView tab2 = child.findViewById(R.id.textTabBlade2);
        TextView tab3 = child.findViewById(R.id.textTabBlade3);
        TextView tab4 = child.findViewById(R.id.textTabBlade4);
        TextView tab5 = child.findViewById(R.id.textTabBlade5);
        TextView tab6 = child.findViewById(R.id.textTabBlade6);
        TextView tab7 = child.findViewById(R.id.textTabBlade7);
        ImageView tabPic1 = child.findViewById(R.id.imgTabBlade1);
        ImageView tabPic2 = child.findViewById(R.id.imgTabBlade2);
        ImageView tabPic3 = child.findViewById(R.id.imgTabBlade3);
        ImageView tabPic4 = child.findViewById(R.id.imgTabBlade4);
        ImageView tabPic5 = child.findViewById(R.id.imgTabBlade5);
        ImageView tabPic6 = child.findViewById(R.id.imgTabBlade6);
        ImageView tabPic7 = child.findViewById(R.id.imgTabBlade7);
        ImageView tabPicBal = child.findViewById(R.id.imgTabBladeBal);

        // Rows beyond the blade count are removed from their parent; three-blade fans keep six
        // rows, with rows 2, 4 and 6 renamed as the gaps between blades.
        switch(fanModel.mode) {
            case 3:
                blade1Pic.setImageResource(R.drawable.ic_fan3_blue1);
                blade2Pic.setImageResource(R.drawable.ic_fan3_blue12);
                blade3Pic.setImageResource(R.drawable.ic_fan3_blue2);
                blade4Pic.setImageResource(R.drawable.ic_fan3_blue23);
                blade5Pic.setImageResource(R.drawable.ic_fan3_blue3);
                blade6Pic.setImageResource(R.drawable.ic_fan3_blue31);
                blade2Name.setText(getString(R.string.listitem_green_2));
                blade3Name.setText(getString(R.string.listitem_2blade));
                blade4Name.setText(getString(R.string.listitem_2_3));
                blade5Name.setText(getString(R.string.listitem_3blade));
                blade6Name.setText(getString(R.string.listitem_3_green));
                ViewGroup p = (ViewGroup)blade7.getParent();
                p.removeView(blade7);
                break;
            case 4:
                blade1Pic.setImageResource(R.drawable.ic_fan4_blue1);
                blade2Pic.setImageResource(R.drawable.ic_fan4_blue2);
                blade3Pic.setImageResource(R.drawable.ic_fan4_blue3);
                blade4Pic.setImageResource(R.drawable.ic_fan4_blue4);
                ViewGroup p1 = (ViewGroup)blade5.getParent();
                p1.removeView(blade5);
                ViewGroup p2 = (ViewGroup)blade6.getParent();
                p2.removeView(blade6);
                ViewGroup p3 = (ViewGroup)blade7.getParent();
                p3.removeView(blade7);
                break;
            // An unsupported blade count is corrected to 5 here and falls through into the
            // five-blade case, so later code sees a valid mode.
            default:
                // Unsupported blade counts fall back to five blades
                fanModel.mode = 5;
            case 5:
                blade1Pic.setImageResource(R.drawable.ic_fan5_blue1);
                blade2Pic.setImageResource(R.drawable.ic_fan5_blue2);
                blade3Pic.setImageResource(R.drawable.ic_fan5_blue3);
                blade4Pic.setImageResource(R.drawable.ic_fan5_blue4);
                blade5Pic.setImageResource(R.drawable.ic_fan5_blue5);
                ViewGroup p4 = (ViewGroup)blade6.getParent();
                p4.removeView(blade6);
                ViewGroup p5 = (ViewGroup)blade7.getParent();
                p5.removeView(blade7);
                break;
            case 6:
                blade1Pic.setImageResource(R.drawable.ic_fan6_blue1);
                blade2Pic.setImageResource(R.drawable.ic_fan6_blue2);
                blade3Pic.setImageResource(R.drawable.ic_fan6_blue3);
                blade4Pic.setImageResource(R.drawable.ic_fan6_blue4);
                blade5Pic.setImageResource(R.drawable.ic_fan6_blue5);
                blade6Pic.setImageResource(R.drawable.ic_fan6_blue6);
                ViewGroup p6 = (ViewGroup)blade7.getParent();
                p6.removeView(blade7);
                break;
            case 7:
                blade1Pic.setImageResource(R.drawable.ic_fan7_blue1);
                blade2Pic.setImageResource(R.drawable.ic_fan7_blue2);
                blade3Pic.setImageResource(R.drawable.ic_fan7_blue3);
                blade4Pic.setImageResource(R.drawable.ic_fan7_blue4);
                blade5Pic.setImageResource(R.drawable.ic_fan7_blue5);
                blade6Pic.setImageResource(R.drawable.ic_fan7_blue6);
                blade7Pic.setImageResource(R.drawable.ic_fan7_blue7);
                break;
        }
        // clipToDo records that the green prompt has been placed. Row 1 is always clickable, the
        // first unmeasured row after it gets the prompt, and later unmeasured rows are disabled.
        // With four blades and slots 1 and 3 filled: row 1 redo, row 2 continue, row 3 redo, row 4
        // grey.
        boolean clipToDo = false;
        if(fanModel.hasSlot(1)) {
            blade1Name.setTextColor(Color.WHITE);
            tab1.setText(getString(R.string.listitem_redo));
            tab1.setTextColor(Color.WHITE);
            tabPic1.setImageResource(R.drawable.ic_chevron_right_white_48dp);
            blade1.setClickable(true);
        } else {
            blade1Name.setTextColor(Color.WHITE);
            String start_here = getString(R.string.listitem_start_here);
            tab1.setText(start_here);
            tab1.setTextColor(Color.GREEN);
            tabPic1.setImageResource(R.drawable.ic_chevron_right_green_48dp);
            blade1.setClickable(true);
            clipToDo = true;
        }
        if(fanModel.hasSlot(2)) {
            blade2Name.setTextColor(Color.WHITE);
            tab2.setText(getString(R.string.listitem_redo));
            tab2.setTextColor(Color.WHITE);
            tabPic2.setImageResource(R.drawable.ic_chevron_right_white_48dp);
            blade2.setClickable(true);
        } else if(!clipToDo) {
            blade2Name.setTextColor(Color.WHITE);
            tab2.setText(getString(R.string.listitem_continue));
            tab2.setTextColor(Color.GREEN);
            tabPic2.setImageResource(R.drawable.ic_chevron_right_green_48dp);
            blade2.setClickable(true);
            clipToDo = true;
        } else {
            tab2.setText("");
            tabPic2.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
            blade2.setClickable(false);
        }
        if(fanModel.hasSlot(3)) {
            blade3Name.setTextColor(Color.WHITE);
            tab3.setText(getString(R.string.listitem_redo));
            tab3.setTextColor(Color.WHITE);
            tabPic3.setImageResource(R.drawable.ic_chevron_right_white_48dp);
            blade3.setClickable(true);
        } else if(!clipToDo) {
            blade3Name.setTextColor(Color.WHITE);
            tab3.setText(getString(R.string.listitem_continue));
            tab3.setTextColor(Color.GREEN);
            tabPic3.setImageResource(R.drawable.ic_chevron_right_green_48dp);
            blade3.setClickable(true);
            clipToDo = true;
        } else {
            tab3.setText("");
            tabPic3.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
            blade3.setClickable(false);
        }
        if(fanModel.hasSlot(4)) {
            blade4Name.setTextColor(Color.WHITE);
            tab4.setText(getString(R.string.listitem_redo));
            tab4.setTextColor(Color.WHITE);
            tabPic4.setImageResource(R.drawable.ic_chevron_right_white_48dp);
            blade4.setClickable(true);
        } else if(!clipToDo) {
            blade4Name.setTextColor(Color.WHITE);
            tab4.setText(getString(R.string.listitem_continue));
            tab4.setTextColor(Color.GREEN);
            tabPic4.setImageResource(R.drawable.ic_chevron_right_green_48dp);
            blade4.setClickable(true);
            clipToDo = true;
        } else {
            tab4.setText("");
            tabPic4.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
            blade4.setClickable(false);
        }

        // Row 5 exists for three blades (the 2-3 gap) and for five or more blades.
        if(fanModel.mode==3 || fanModel.mode>=5) {
            if(fanModel.hasSlot(5)) {
                blade5Name.setTextColor(Color.WHITE);
                tab5.setText(getString(R.string.listitem_redo));
                tab5.setTextColor(Color.WHITE);
                tabPic5.setImageResource(R.drawable.ic_chevron_right_white_48dp);
                blade5.setClickable(true);
            } else if(!clipToDo) {
                blade5Name.setTextColor(Color.WHITE);
                tab5.setText(getString(R.string.listitem_continue));
                tab5.setTextColor(Color.GREEN);
                tabPic5.setImageResource(R.drawable.ic_chevron_right_green_48dp);
                blade5.setClickable(true);
                clipToDo = true;
            } else {
                tab5.setText("");
                tabPic5.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
                blade5.setClickable(false);
            }
        }
        // Row 6 exists for three blades (the 3-1 gap) and for six or more blades.
        if(fanModel.mode==3 || fanModel.mode>=6) {
            if(fanModel.hasSlot(6)) {
                blade6Name.setTextColor(Color.WHITE);
                tab6.setText(getString(R.string.listitem_redo));
                tab6.setTextColor(Color.WHITE);
                tabPic6.setImageResource(R.drawable.ic_chevron_right_white_48dp);
                blade6.setClickable(true);
            } else if(!clipToDo) {
                blade6Name.setTextColor(Color.WHITE);
                tab6.setText(getString(R.string.listitem_continue));
                tab6.setTextColor(Color.GREEN);
                tabPic6.setImageResource(R.drawable.ic_chevron_right_green_48dp);
                blade6.setClickable(true);
                clipToDo = true;
            } else {
                tab6.setText("");
                tabPic6.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
                blade6.setClickable(false);
            }
        }
        // Row 7 is the last row, so it does not need to set clipToDo.
        if(fanModel.mode==7) {
            if(fanModel.hasSlot(7)) {
                blade7Name.setTextColor(Color.WHITE);
                tab7.setText(getString(R.string.listitem_redo));
                tab7.setTextColor(Color.WHITE);
                tabPic7.setImageResource(R.drawable.ic_chevron_right_white_48dp);
                blade7.setClickable(true);
            } else if(!clipToDo) {
                blade7Name.setTextColor(Color.WHITE);
                tab7.setText(getString(R.string.listitem_continue));
                tab7.setTextColor(Color.GREEN);
                tabPic7.setImageResource(R.drawable.ic_chevron_right_green_48dp);
                blade7.setClickable(true);
            } else {
                tab7.setText("");
                tabPic7.setImageResource(R.drawable.ic_chevron_right_grey_48dp);
                blade7.setClickable(false);
            }
        }
        // The balance row becomes clickable only when the model reports every required reading as
        // present.
        if(fanModel.isComplete()) {
            balanceName.setTextColor(Color.GREEN);
            tabPicBal.setImageResource(R.drawable.ic_chevron_right_green_48dp);
            bladeBalance.setClickable(true);
        } else {
            bladeBalance.setClickable(false);
        }
        tvNumBlades.setText(String.valueOf(fanModel.mode));
        // The view is attached only after all rows are populated and the unused rows removed.
        parent.addView(child);
        inCameraMode = false;
        inClipShowMode = false;
    }

    private void showBladeLengthDialog() {
        // Asks for the blade length in a dialog. Edits made there are copied into the results
        // screen's own length box and redraw the results immediately.
        TextView myMsg = new TextView(this);
        myMsg.setText(getString(R.string.blade_length));
        myMsg.setPadding(0, 20, 0, 0);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextSize(26);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(null, Typeface.BOLD);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this,R.style.MyLightAlertDialogTheme);
        builder
                .setCustomTitle(myMsg)
                .setView(R.layout.dialog_bladelength)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        // The field is looked up after show() because the dialog inflates its custom view then;
        // its initial text is set before the watcher is added, so it triggers nothing.
        EditText et = alert.findViewById(R.id.dialogEditText);
        et.setText(String.valueOf(bladeLength));
        et.setSelection(et.getText().length());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as length 1, and zero or negative values are raised to 1.
                if(s.toString().length() > 0 ) {
                    int value = Integer.parseInt(s.toString());
                    if(value<=0) value=1;
                    bladeLength = value;
                    // Writing into the results screen's box also fires that box's own watcher,
                    // which only sets bladeLength and redraws, so the two watchers do not loop.
                    EditText bladeLengthBox = findViewById(R.id.editText);
                    bladeLengthBox.setText(String.valueOf(bladeLength));
                    updateFanImages();
                } else {
                    // The empty case writes 1 into the results box but leaves the dialog field
                    // empty for further typing.
                    bladeLength = 1;
                    EditText et = findViewById(R.id.editText);
                    et.setText(String.valueOf(1));
                    updateFanImages();
                }
            }
        });
    }

    /**
     * Fills the results layout from fanBitmap, balanceResult and bladeLength;
     * btnBladeBalanceClicked must have run first, because both fields are read without checks.
     */
    private void updateFanImages() {
        ImageView fan = findViewById(R.id.imageFan);
        TextView alignB1 = findViewById(R.id.textBlade1);
        TextView alignB2 = findViewById(R.id.textBlade2);
        LinearLayout b2item = findViewById(R.id.listItemBlade2);
        TextView runFan = findViewById(R.id.textRunFan);
        TextView repeatMsg = findViewById(R.id.textRepeat);

        fan.setImageBitmap(fanBitmap);

        final int mode = fanModel.mode;
        // Counts and blade numbers are stored as doubles and rounded by adding 0.5 before
        // truncating, so 1.9999 becomes 2.
        final int balBlades = (int)(balanceResult[0]+0.5);
        final int b1clips = (int)(balanceResult[1]+0.5);
        final double b1cm = balanceResult[2];
        final int b1clips2 = (int)(balanceResult[3]+0.5);
        final int b2clips2 = (int)(balanceResult[4]+0.5);
        final double b2cm2 = balanceResult[5];
        final int b2clips = (int)(balanceResult[6]+0.5);
        // The repeat flag is stored as 1.0 or 0.0, so 0.5 separates the two.
        boolean isRepeat = balanceResult[7]>0.5;

        // A repeat result hides the run-the-fan text and shows the repeat message instead.
        if(isRepeat) {
            runFan.setVisibility(View.GONE);
            repeatMsg.setVisibility(View.VISIBLE);
        } else {
            repeatMsg.setVisibility(View.GONE);
        }

        String b1s = getString(R.string.balance1_place1clip);
        String b1p = getString(R.string.balance1_place2clips);
        String cm = getString(R.string.balance2_cm_from_center);
        // The singular or plural text is chosen from the first clip count (index 3), and the first
        // blade number (index 1) is formatted into it. The distance is the fraction times
        // bladeLength, rounded: 0.42 of a 60-unit blade gives 25.2 + 0.5, truncated to 25.
        if(b1clips2==1) {
            alignB1.setText(String.format(b1s,b1clips)+"\n"+String.format(cm,
                    (int)(b1cm*bladeLength+0.5)));
        } else {
            alignB1.setText(String.format(b1p,b1clips)+"\n"+String.format(cm,
                    (int)(b1cm*bladeLength+0.5)));
        }
        // The second instruction row appears only for two-blade results; its text uses the second
        // clip count (index 6) and the second blade number (index 4). Otherwise the row is hidden.
        if(balBlades==2) {
            if(b2clips==1) {
                alignB2.setText(String.format(b1s,b2clips2)+"\n"+String.format(cm,
                        (int)(bladeLength*b2cm2+0.5)));
            } else {
                alignB2.setText(String.format(b1p,b2clips2)+"\n"+String.format(cm,
                        (int)(bladeLength*b2cm2+0.5)));
            }
        } else {
            b2item.setVisibility(View.GONE);
        }

        ImageView blade1Pic = findViewById(R.id.imgBlade1);
        ImageView blade2Pic = findViewById(R.id.imgBlade2);

        // Picks the blade icons from the blade numbers in the result; for three-blade fans the
        // result numbers blades 1 to 3, so the single-blade pictures are used.
        switch(mode) {
            case 3:
                switch(b1clips) {
                    case 1:
                        blade1Pic.setImageResource(R.drawable.ic_fan3_blue1); break;
                    case 2:
                        blade1Pic.setImageResource(R.drawable.ic_fan3_blue2); break;
                    case 3:
                        blade1Pic.setImageResource(R.drawable.ic_fan3_blue3); break;
                }
                if(balBlades==2) {
                    switch(b2clips2) {
                        case 1:
                            blade2Pic.setImageResource(R.drawable.ic_fan3_blue1); break;
                        case 2:
                            blade2Pic.setImageResource(R.drawable.ic_fan3_blue2); break;
                        case 3:
                            blade2Pic.setImageResource(R.drawable.ic_fan3_blue3); break;
                    }
                }
                break;
            case 4:
                switch(b1clips) {
                    case 1:
                        blade1Pic.setImageResource(R.drawable.ic_fan4_blue1); break;
                    case 2:
                        blade1Pic.setImageResource(R.drawable.ic_fan4_blue2); break;
                    case 3:
                        blade1Pic.setImageResource(R.drawable.ic_fan4_blue3); break;
                    case 4:
                        blade1Pic.setImageResource(R.drawable.ic_fan4_blue4); break;
                }
                if(balBlades==2) {
                    switch(b2clips2) {
                        case 1:
                            blade2Pic.setImageResource(R.drawable.ic_fan4_blue1); break;
                        case 2:
                            blade2Pic.setImageResource(R.drawable.ic_fan4_blue2); break;
                        case 3:
                            blade2Pic.setImageResource(R.drawable.ic_fan4_blue3); break;
                        case 4:
                            blade2Pic.setImageResource(R.drawable.ic_fan4_blue4); break;
                    }
                }
                break;
            case 5:
                switch(b1clips) {
                    case 1:
                        blade1Pic.setImageResource(R.drawable.ic_fan5_blue1); break;
                    case 2:
                        blade1Pic.setImageResource(R.drawable.ic_fan5_blue2); break;
                    case 3:
                        blade1Pic.setImageResource(R.drawable.ic_fan5_blue3); break;
                    case 4:
                        blade1Pic.setImageResource(R.drawable.ic_fan5_blue4); break;
                    case 5:
                        blade1Pic.setImageResource(R.drawable.ic_fan5_blue5); break;
                }
                if(balBlades==2) {
                    switch(b2clips2) {
                        case 1:
                            blade2Pic.setImageResource(R.drawable.ic_fan5_blue1); break;
                        case 2:
                            blade2Pic.setImageResource(R.drawable.ic_fan5_blue2); break;
                        case 3:
                            blade2Pic.setImageResource(R.drawable.ic_fan5_blue3); break;
                        case 4:
                            blade2Pic.setImageResource(R.drawable.ic_fan5_blue4); break;
                        case 5:
                            blade2Pic.setImageResource(R.drawable.ic_fan5_blue5); break;
                    }
                }
                break;
            case 6:
                switch(b1clips) {
                    case 1:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue1); break;
                    case 2:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue2); break;
                    case 3:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue3); break;
                    case 4:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue4); break;
                    case 5:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue5); break;
                    case 6:
                        blade1Pic.setImageResource(R.drawable.ic_fan6_blue6); break;
                }
                if(balBlades==2) {
                    switch(b2clips2) {
                        case 1:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue1); break;
                        case 2:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue2); break;
                        case 3:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue3); break;
                        case 4:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue4); break;
                        case 5:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue5); break;
                        case 6:
                            blade2Pic.setImageResource(R.drawable.ic_fan6_blue6); break;
                    }
                }
                break;
            case 7:
                switch(b1clips) {
                    case 1:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue1); break;
                    case 2:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue2); break;
                    case 3:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue3); break;
                    case 4:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue4); break;
                    case 5:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue5); break;
                    case 6:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue6); break;
                    case 7:
                        blade1Pic.setImageResource(R.drawable.ic_fan7_blue7); break;
                }
                if(balBlades==2) {
                    switch(b2clips2) {
                        case 1:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue1); break;
                        case 2:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue2); break;
                        case 3:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue3); break;
                        case 4:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue4); break;
                        case 5:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue5); break;
                        case 6:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue6); break;
                        case 7:
                            blade2Pic.setImageResource(R.drawable.ic_fan7_blue7); break;
                    }
                }
                break;
        }
    }

    /**
     * Shows the licence dialog. Declining finishes the activity; accepting just closes the dialog.
     */
    private void showEulaDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this,R.style.MyLightAlertDialogTheme);
        builder.setView(R.layout.dialog_eula)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.eula_decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                MainActivity.this.finish();
                            }
                        }
                )
                .setPositiveButton(getString(R.string.eula_accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

        String cautionBoldFirst = getString(R.string.eula_caution1_bold);
        String cautionPlain = getString(R.string.eula_caution2);
        String cautionBoldLast = getString(R.string.eula_caution3_bold);
        // The caution text is the first part, a space, the plain part, a space and the last part;
        // both bold spans are placed by string lengths.
        Spannable spannable = new SpannableString(cautionBoldFirst + " " + cautionPlain +
                " " + cautionBoldLast);
        spannable.setSpan(
                new StyleSpan(Typeface.BOLD), 0, cautionBoldFirst.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts at the space before the last part and ends at the end of the
        // text: with parts "AB", "cd" and "EF" the text "AB cd EF" gets bold spans from 0 to 2 and
        // from 5 to 8.
        spannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                cautionBoldFirst.length() + cautionPlain.length() + 1,
                cautionBoldFirst.length() + cautionPlain.length() + cautionBoldLast.length() + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView eulaCaution = alert.findViewById(R.id.cautionTV);
        eulaCaution.setText(spannable);
    }

    private void releaseCamera() {
        // Keep the tracking state of the balancing view before dropping the camera views.
        if(inCameraMode && bladeSelection==99) {
            // Only the wobble view's tracking state is kept; capturing it needs inCameraMode, so
            // callers must call this before clearing that flag.
            if(cameraView!=null) savedAngles = cameraView.getInstanceState();
        }

        // Only the references are dropped here; the preview views stay in the layout until the
        // next layout swap replaces them.
        cameraView = null;
        previewSurface = null;
    }


    // -----------------------------------------------------------------
    //	Show the tracking accuracy on the progress ring
    // -----------------------------------------------------------------
    final public void showAccuracy(final double pshift) {
        // Posts the update to the UI thread; the ring may be gone by the time it runs because the
        // layout was swapped, hence the null check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DonutProgress progress = findViewById(R.id.donut_progress);
                if(progress!=null) progress.setAccuracyPhaseShift(pshift);
            }
        });
    }

    // -----------------------------------------------------------------
    //	Show the measured wobble strength
    // -----------------------------------------------------------------
    final public void showWobbleSize(final double size) {
        // May be called off the UI thread, so do UI work this way:
        runOnUiThread(new Runnable() {
            // The null checks cover the period after the camera layout has been replaced.
            @Override
            public void run() {
                TextView sizeTV = findViewById(R.id.camWobbleSizeTextView);
                if(sizeTV!=null) {
                    String wobbleSize = getString(R.string.wobble_strength);
                    // The first text is formatted with the default locale and may use a comma as
                    // the decimal sign; the centre text forces a decimal point.
                    sizeTV.setText(String.format(wobbleSize + " %.1f", size));
                }
                TextView wobbleCTV = findViewById(R.id.camWobbleSizeCenterTextView);
                if(wobbleCTV!=null) {
                    wobbleCTV.setText(String.format(Locale.ENGLISH, "%.1f", size));
                }
            }
        });
    }


    // ################################################################
    // ## Listeners
    // ################################################################

    public void btnAboutClicked(View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this,R.style.MyLightAlertDialogTheme);
        builder.setView(R.layout.dialog_about)
                .setPositiveButton("   "+getString(R.string.dialog_close)+"   ",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each blade handler sets bladeSelection first, because both the clip dialog and setupCamera
     * read it. The dialog is shown before the layout swap, and the camera layout is replaced
     * behind it.
     */
    public void btnBlade1Clicked(View view) {
        bladeSelection = 1;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade2Clicked(View view) {
        bladeSelection = 2;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade3Clicked(View view) {
        bladeSelection = 3;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade4Clicked(View view) {
        bladeSelection = 4;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade5Clicked(View view) {
        bladeSelection = 5;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade6Clicked(View view) {
        bladeSelection = 6;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    public void btnBlade7Clicked(View view) {
        bladeSelection = 7;
        showPlaceClipDialog(bladeSelection);
        showCameraView(bladeSelection);
    }

    /**
     * Adding a blade stops at 7. When any reading exists, the reset dialog is shown first, so a
     * count change does not keep readings taken for another blade count.
     */
    public void btnBladeAddClicked(View view) {
        if(fanModel.mode<7) {
            if(fanModel.hasAnySlot()) {
                showResetDialog(1);
            } else {
                fanModel.mode++;
                showBladeList();
            }
        }
    }

    public void btnBladeBalanceClicked(View view) {
        // Opens the results screen and computes the balance. Results are drawn once, at the end of
        // this method; the length watchers attached before the computation fire only when the user
        // edits, after this method has returned.
        ViewGroup parent = findViewById(R.id.mainLayout);
        parent.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.clipshow_layout, parent, false);
        parent.addView(child);

        inCameraMode = false;
        inClipShowMode = true;
        showBackToolbar();
        setToolbarVisible(true);
        // The box's text is set before the watcher is attached, so this initial value does not
        // trigger a redraw.
        EditText et = findViewById(R.id.editText);
        et.setText(String.valueOf(bladeLength));
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0 ) {
                    int value = Integer.parseInt(s.toString());
                    if(value<=0) value=1;
                    bladeLength = value;
                    updateFanImages();
                } else {
                    bladeLength = 1;
                    updateFanImages();
                }
            }
        });
        // The dialog opens over the results screen straight away, asking the user to confirm the
        // length.
        showBladeLengthDialog();

        final PatternGeometry pm = fanModel;

        // Initialize arrays to store parameters
        if (pm.mode == 3) {
            // Three-blade fans carry six readings, so both arrays have six entries; other counts
            // have one entry per blade.
            pm.primaryValues = new double[6];
            pm.secondaryValues = new double[6];
        } else {
            pm.primaryValues = new double[pm.mode];
            pm.secondaryValues = new double[pm.mode];
        }
        double[] balanceAngles;
        // The labeled block lets an unsupported blade count leave early with balanceAngles set to
        // null.
        computeAngles:
        {
            switch (pm.mode)
            {
                case 3:
                    // Convert slot data to angles and radii
                    for (int i = 0; i < 6; ++i) {
                        // Slot 0 is not used here; slot i+1 feeds entry i, its element 1 holding
                        // the angle and element 0 the radius. The angle is brought into 0 to 2PI:
                        // -PI/2 becomes 3PI/2.
                        pm.primaryValues[i] = pm.slots[i+1][1];
                        pm.primaryValues[i] = (pm.primaryValues[i] + 2 * Math.PI) % (2 * Math.PI);
                        pm.secondaryValues[i] = pm.slots[i+1][0];
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // Convert slot data to angles and radii
                    for (int i = 0; i < pm.mode; ++i) {
                        pm.primaryValues[i] = pm.slots[i+1][1];
                        pm.primaryValues[i] = (pm.primaryValues[i] + 2 * Math.PI) % (2 * Math.PI);
                        pm.secondaryValues[i] = pm.slots[i+1][0];
                    }
                    break;
                default:
                    balanceAngles = null;
                    break computeAngles;
            }

            // Deviation of each measured angle from an evenly spaced pattern
            final double[] theta = pm.primaryValues;
            // Ideal angles are evenly spaced: with four blades, base is 0, PI/2, PI, 3PI/2.
            int tM = pm.mode == 3 ? 6 : pm.mode;
            double step = 2 * Math.PI / tM;
            final double[] base = new double[tM];
            for (int i = 0; i < tM; ++i) base[i] = i * step;

            // A circular mean from summed unit vectors, so angles just above 0 and just below 2PI
            // average near 0 instead of PI.
            double sx = 0, sy = 0;
            for (int i = 0; i < tM; ++i) {
                sx += Math.cos(theta[i]);
                sy += Math.sin(theta[i]);
            }
            double avgTheta = Math.atan2(sy, sx);

            // The anchor is the reading whose angle is closest to that mean, with distance
            // measured around the circle.
            int anchor = 0;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < tM; ++i) {
                double d = Math.abs(theta[i] - avgTheta) % (2 * Math.PI);
                if (d > Math.PI) d = 2 * Math.PI - d;
                if (d < bestD) { anchor = i; bestD = d; }
            }

            // Starting at the anchor, each reading's angle relative to the anchor is compared with
            // its ideal offset, and the wrapped difference is stored with a sign. With four
            // blades, a reading 1.671 after the anchor against an ideal PI/2 gives a deviation of
            // about +0.1.
            double t0 = theta[anchor];
            double[] ds = new double[tM];
            int j = 0;
            for (int i = anchor; i < anchor + tM; ++i) {
                double raw = theta[i % tM] - t0;
                double idx = base[j % tM];
                double v = Math.abs(raw - idx) % (2 * Math.PI);
                if (v > Math.PI) v = 2 * Math.PI - v;
                if ((raw - idx + 376.99111843077515) % (2 * Math.PI) > Math.PI) v *= -1.0;
                ds[i % tM] = v;
                ++j;
            }

            // Subtracting the mean deviation removes a common rotation of the whole pattern,
            // leaving deviations that sum to zero.
            double mean = 0.0;
            for (int i = 0; i < tM; ++i) mean += ds[i];
            mean /= tM;
            for (int i = 0; i < tM; ++i) ds[i] -= mean;

            // For even counts the fit centre moves half a step from the anchor: back when the
            // deviations change sign across the anchor, otherwise forward, and in that case the
            // anchor also advances by one. Anchor 0 gives c = -0.5, because Java's % keeps the
            // sign.
            double c = anchor;
            if (tM % 2 == 0) {
                if (ds[(anchor - 1 + tM) % tM] < 0.0 && ds[anchor] > 0.0
                        || ds[(anchor - 1 + tM) % tM] > 0.0 && ds[anchor] < 0.0) {
                    c = (anchor - 0.5) % tM;
                } else {
                    c = (anchor + 0.5) % tM;
                    ++anchor;
                }
            }

            // Least-squares slope of the deviations around the anchor
            double num = 0.0;
            // Least-squares slope through the origin, beta = sum(ds*u)/sum(u*u). Each u is the
            // reading's position around the anchor, wrapped into -PI to PI; with four blades u
            // runs PI/4, 3PI/4, -3PI/4, -PI/4.
            double denom = 0.0;
            for (int k = 0; k < tM; ++k) {
                double u;
                if (tM % 2 == 1)
                    u = k * (2 * Math.PI) / tM;
                else
                    u = (k + 0.5) * (2 * Math.PI) / tM;
                if (!(u < Math.PI)) u -= 2 * Math.PI;
                num += ds[(anchor + k) % tM] * u;
                denom += u * u;
            }
            double beta = num / denom;

            // Sum of squared distances between the deviations and the fitted line.
            double residual = 0.0;
            for (int k = 0; k < tM; ++k) {
                double u;
                if (tM % 2 == 1)
                    u = k * (2 * Math.PI) / tM;
                else
                    u = (k + 0.5) * (2 * Math.PI) / tM;
                if (!(u < Math.PI)) u -= 2 * Math.PI;
                double err = ds[(anchor + k) % tM] - u * beta;
                residual += err * err;
            }

            // The phase combines the centre position with beta times the circular mean of the
            // deviations, then turns it half a circle, wraps it into 0 to 2PI and adds a fixed
            // offset.
            sx = 0; sy = 0;
            for (int i = 0; i < tM; ++i) {
                sx += Math.cos(ds[i]);
                sy += Math.sin(ds[i]);
            }
            double linePhase = ((c * (2 * Math.PI) / tM + beta * Math.atan2(sy, sx)) % (2 * Math.PI)
                    + Math.PI + 2 * Math.PI) % (2 * Math.PI) + 0.16000000000000003;

            // Map the slope to an imbalance magnitude by interpolating in a table
            double absBeta = Math.abs(Math.abs(beta));
            // The slope is placed between neighbouring table entries and interpolated in steps of
            // 0.1: a slope halfway between entries 3 and 4 gives 0.3 + 0.05 = 0.35. A slope beyond
            // the last entry finds no interval and keeps the default 2.05.
            final double[] slopeTable = {0.0, 0.0320773228936283, 0.06607675239366395, 0.10237092612563194,
                    0.14149387454365028, 0.18426580277944002, 0.23199681663999067, 0.28666600736728326,
                    0.35050536297311385, 0.4236133574540005, 0.5, 0.5694312642057939, 0.6260136184296156,
                    0.6702064466940795, 0.7048191232209384, 0.7324745169026872, 0.7550777824467807,
                    0.77393431735093, 0.7899399401114989, 0.8037225979453689, 0.8157341972205603};
            double lineMagnitude = 2.05;
            for (int k = 0; k < 20; ++k) {
                if (absBeta > slopeTable[k] && absBeta < slopeTable[k + 1]) {
                    double width = slopeTable[k + 1] - slopeTable[k];
                    lineMagnitude = (absBeta - slopeTable[k]) / width / 10.0 + k / 10.0;
                    break;
                }
            }
            double[] lineFit = {residual, linePhase, lineMagnitude};

            // For small imbalances, search an off-center model that best matches the blade gaps
            double[] shapeFit = null;
            // The gap-shape search runs only when the line fit reports a magnitude under 0.75.
            if (lineFit[2] < 0.75) {
                double[] angles = pm.primaryValues;
                int n = pm.mode == 3 ? 6 : pm.mode;
                double[] measuredGaps = new double[n];
                double[] modelGaps = new double[n];
                // Each measured gap is the angle to the next reading minus the ideal spacing,
                // wrapped into -PI to PI: with five blades, readings at 0 and 1.35 give 1.35 -
                // 1.2566 = 0.093.
                for (int i = 0; i < n; ++i) {
                    double gap = (angles[(i + 1) % n] - angles[i] - (2 * Math.PI) / n) % (2 * Math.PI);
                    if (gap > Math.PI) gap -= 2 * Math.PI;
                    if (gap < -Math.PI) gap += 2 * Math.PI;
                    measuredGaps[i] = gap;
                }
                // The static buffers on PatternGeometry are replaced on every call with the ideal
                // angles and their cosines and sines; they are shared state, so anything else
                // reading them sees this call's blade count.
                PatternGeometry.bufferA = new double[n];
                PatternGeometry.bufferB = new double[n];
                PatternGeometry.bufferC = new double[n];
                for (int i = 0; i < n; ++i) {
                    PatternGeometry.bufferA[i] = 2 * Math.PI / n * i;
                    PatternGeometry.bufferB[i] = Math.cos(PatternGeometry.bufferA[i]);
                    PatternGeometry.bufferC[i] = Math.sin(PatternGeometry.bufferA[i]);
                }
                double[] modelAngles = new double[n];
                double bestScore = Double.MAX_VALUE;
                double bestSpiral = 0.0;
                double bestRotation = 0.0;
                double bestOffset = 0.0;
                double sector = 2 * Math.PI / n;
                double rotationStep = 2 * Math.PI / n / 64.0;
                // Grid search over spiral (0 to under 0.5 in steps of 0.01), rotation (one blade
                // sector in 64 steps) and offset (0.1 to under 1.0 in steps of 0.01): roughly
                // 288,000 candidate models, each scored at every cyclic shift. It runs inside this
                // click handler.
                for (double spiral = 0.0; spiral < 0.5; spiral += 0.01) {
                    for (double rotation = 0.0; rotation < sector; rotation += rotationStep) {
                        double offset = 0.1;
                        while (offset < 1.0) {
                            // Moves the centre by (ox, oy) and measures each ideal blade point's
                            // angle and distance from the new centre.
                            double ox = offset * Math.cos(rotation);
                            double oy = offset * Math.sin(rotation);
                            boolean valid = true;
                            for (int i = 0; i < n; ++i) {
                                double angle = Math.atan2(PatternGeometry.bufferC[i] + oy,
                                        PatternGeometry.bufferB[i] + ox);
                                double dist = Math.sqrt((PatternGeometry.bufferB[i] + ox) * (PatternGeometry.bufferB[i] + ox)
                                        + (PatternGeometry.bufferC[i] + oy) * (PatternGeometry.bufferC[i] + oy));
                                double shift;
                                // A point within 0.25 of the moved centre gets a shift of -10,
                                // which fails the -6.284 test just below and discards the whole
                                // candidate.
                                if (dist < 0.25) {
                                    shift = -10.0;
                                } else {
                                    // Spirals of 0.1 or less are treated as none; above that, each
                                    // angle is bent by log(dist) times spiral divided by
                                    // PatternGeometry.LN2.
                                    if (spiral > 0.1) {
                                        angle += Math.log(dist) * spiral / PatternGeometry.LN2;
                                    }
                                    shift = PatternGeometry.bufferA[i] - angle;
                                }
                                if (shift < -6.284) {
                                    valid = false;
                                    break;
                                }
                                modelAngles[i] = 2 * Math.PI - shift;
                            }
                            if (valid) {
                                // Model gaps are wrapped the same way as the measured gaps, so the
                                // two can be compared directly.
                                for (int i = 0; i < n; ++i) {
                                    double gap = (modelAngles[(i + 1) % n] - modelAngles[i]) % (2 * Math.PI);
                                    if (gap > Math.PI) gap -= 2 * Math.PI;
                                    if (gap < -Math.PI) gap += 2 * Math.PI;
                                    modelGaps[i] = gap;
                                }
                                // Every cyclic alignment is scored, because it is not known which
                                // measured reading matches model point 0; the winning shift adds
                                // whole sectors to the stored rotation.
                                for (int shiftIndex = 0; shiftIndex < n; ++shiftIndex) {
                                    double score = 0.0;
                                    for (int m = 0; m < n; ++m) {
                                        double diff = (modelGaps[m] - measuredGaps[(m + shiftIndex) % n]) % (2 * Math.PI);
                                        if (Math.abs(diff) > Math.PI) {
                                            diff = 2 * Math.PI - Math.abs(diff);
                                        }
                                        score += diff * diff;
                                    }
                                    if (score < bestScore) {
                                        bestRotation = shiftIndex * (2 * Math.PI) / n + rotation;
                                        bestSpiral = spiral;
                                        bestOffset = offset;
                                        bestScore = score;
                                    }
                                }
                            }
                            offset += 0.01;
                        }
                    }
                }
                // shapeFit holds the best score, the rotation turned half a circle and wrapped
                // into 0 to 2PI, the offset, and the spiral.
                shapeFit = new double[]{bestScore, (Math.PI + bestRotation + 2 * Math.PI) % (2 * Math.PI),
                        bestOffset, bestSpiral};
            }

            // The shape fit's offset replaces the line magnitude only when its score is below a
            // threshold that grows with the blade count.
            double magnitude = lineFit[2];
            if (shapeFit != null && shapeFit[0] < pm.mode * 0.314) {
                magnitude = shapeFit[2];
            }

            // Direction of the imbalance from the measured radii
            double[] radii = pm.secondaryValues;
            // Sums each radius along its ideal blade direction; adding PI points the result away
            // from the longest radii. With four blades and radii 1.1, 1, 1, 1 the sum is (0.1, 0),
            // so the direction is PI.
            int rM = pm.mode == 3 ? 6 : pm.mode;
            double rx = 0.0;
            double ry = 0.0;
            for (int i = 0; i < rM; ++i) {
                rx += radii[i] * Math.cos(i * (2 * Math.PI) / rM);
                ry += radii[i] * Math.sin(i * (2 * Math.PI) / rM);
            }
            double direction = Math.atan2(ry, rx) + Math.PI;
            // Expected radii are the distances from a centre moved by the magnitude along that
            // direction to each ideal blade point.
            double cx = Math.cos(direction) * magnitude;
            double cy = Math.sin(direction) * magnitude;
            double[] expected = new double[rM];
            for (int i = 0; i < rM; ++i) {
                double px = Math.cos(i * (2 * Math.PI) / rM) + cx;
                double py = Math.sin(i * (2 * Math.PI) / rM) + cy;
                expected[i] = Math.sqrt(px * px + py * py);
            }
            // Regresses the measured radii on the expected ones: scale is covariance over
            // variance, and the residual compares each expected deviation with the measured
            // deviation divided by scale.
            double sumExpected = 0.0;
            double sumRadii = 0.0;
            for (int i = 0; i < rM; ++i) {
                sumExpected += expected[i];
                sumRadii += radii[i];
            }
            double meanExpected = sumExpected / rM;
            double meanRadii = sumRadii / rM;
            double covariance = 0.0;
            double variance = 0.0;
            for (int i = 0; i < rM; ++i) {
                double de = expected[i] - meanExpected;
                covariance += (radii[i] - meanRadii) * de;
                variance += de * de;
            }
            double scale = covariance / variance;
            double radiusResidual = 0.0;
            for (int i = 0; i < rM; ++i) {
                double r = expected[i] - meanExpected - (radii[i] - meanRadii) / scale;
                radiusResidual += r * r;
            }
            double[] radiusFit = {radiusResidual, direction, magnitude};
            // balanceAngles follows the same test as the magnitude choice: the shape-fit layout
            // has five entries with the spiral last, the line-fit layout has four.
            if (shapeFit != null && shapeFit[0] < pm.mode * 0.314) {
                balanceAngles = new double[]{radiusFit[0], radiusFit[1], shapeFit[0], shapeFit[2], shapeFit[3]};
            } else {
                balanceAngles = new double[]{radiusFit[0], radiusFit[1], lineFit[0], lineFit[2]};
            }
        }

        // Five to seven blades snap the direction to a clip position and take the placement from
        // PatternGeometry.buildPattern. Three and four blades split the imbalance along blade
        // axes in the else branch.
        if(fanModel.mode != 3 && fanModel.mode != 4) {
            // Snap the imbalance direction to the nearest clip position
            PatternGeometry model = fanModel;
            // Index 1 is the direction and index 3 the magnitude, from either layout.
            double direction = balanceAngles[1];
            double magnitude = balanceAngles[3];
            // Clip positions around the fan: five blades get ten positions, 36 degrees apart,
            // while six and seven blades get one per blade.
            int positions = model.mode < 6 ? model.mode * 2 : model.mode;
            double spacing = 2 * Math.PI / positions;
            double bestDist = Double.MAX_VALUE;
            int nearest = 0;
            // Nearest position by distance around the circle; ties keep the lower index.
            for (int i = 0; i < positions; ++i) {
                double d = Math.abs(i * spacing - direction) % (2 * Math.PI);
                if (d > Math.PI) d = 2 * Math.PI - d;
                if (d < bestDist) { nearest = i; bestDist = d; }
            }

            boolean repeat;
            int bladesToBalance;
            double firstBlade, firstDistance, firstClips;
            double secondBlade, secondDistance, secondClips;
            // Up to a magnitude of 2 the blades, distances and clip counts come straight from
            // PatternGeometry.buildPattern; a null second row means one blade is enough.
            if (magnitude <= 2.0) {
                double[][] clips = PatternGeometry.buildPattern(model.mode, nearest, magnitude);
                firstBlade = clips[0][0];
                firstDistance = clips[0][1];
                firstClips = clips[0][2];
                if (clips[1] == null) {
                    repeat = false;
                    bladesToBalance = 1;
                    secondClips = 0.0;
                    secondDistance = 0.0;
                    secondBlade = 0.0;
                } else {
                    secondBlade = clips[1][0];
                    secondDistance = clips[1][1];
                    secondClips = clips[1][2];
                    repeat = false;
                    bladesToBalance = 2;
                }
            } else {
                // Too much imbalance: place a reduced clip set and ask to repeat
                double[][] clips = PatternGeometry.buildPattern(model.mode, nearest, magnitude);
                // Above 2 only the blade numbers are taken from the pattern: two clips at full
                // length on one blade, or one clip at full length on each of two blades, with the
                // repeat flag set so the user measures again.
                firstBlade = clips[0][0];
                if (clips[1] == null) {
                    firstClips = 2.0;
                    bladesToBalance = 1;
                    repeat = true;
                    secondDistance = 0.0;
                    firstDistance = 1.0;
                    secondClips = 0.0;
                    secondBlade = 0.0;
                } else {
                    secondBlade = clips[1][0];
                    firstDistance = 1.0;
                    secondDistance = 1.0;
                    firstClips = 1.0;
                    secondClips = 1.0;
                    bladesToBalance = 2;
                    repeat = true;
                }
            }
            // Same eight-value layout that updateFanImages reads.
            balanceResult = new double[]{bladesToBalance, firstBlade, firstDistance, firstClips,
                    secondBlade, secondDistance, secondClips, repeat ? 1.0 : 0.0};
        } else {
            // Three and four blades split the imbalance into two shares, axis1 and axis2, and name
            // the blades in quarter1 and quarter2, with quarter1 taking the larger share.
            PatternGeometry model = fanModel;
            double direction = balanceAngles[1];
            double magnitude = balanceAngles[3];
            boolean advancedError = false;
            double axis1;
            double axis2;
            double quarter2;
            double quarter1;
            // Four blades: blade 1 lies along +x, 2 along +y, 3 along -x and 4 along -y. Direction
            // 0.3 with magnitude 1 gives x 0.955 and y 0.296, so quarter1 = 1 and quarter2 = 2.
            if (model.mode == 4) {
                double x = magnitude * Math.cos(direction);
                double y = magnitude * Math.sin(direction);
                axis1 = Math.abs(x);
                axis2 = Math.abs(y);
                if (Math.abs(x) > Math.abs(y)) {
                    if (x > 0.0) quarter1 = 1.0; else quarter1 = 3.0;
                    if (y > 0.0) quarter2 = 2.0; else quarter2 = 4.0;
                } else {
                    if (y > 0.0) quarter1 = 2.0; else quarter1 = 4.0;
                    if (x > 0.0) quarter2 = 1.0; else quarter2 = 3.0;
                }
            } else {
                // Split the imbalance onto the two blades enclosing its direction (120 degree sectors)
                double inSector = (376.99111843077515 + direction) % 2.0943951023931953;
                // inSector is the direction's angle inside its 120-degree sector, and the two
                // formulas share the magnitude between the sector's bounding blades. At inSector
                // 0, axis1 equals the magnitude and axis2 works out to -0.5 + 0.5 = 0.
                double rest = 2.0943951023931953 - inSector;
                double cos = Math.cos(inSector);
                axis1 = magnitude * (Math.sin(inSector) / 1.73205080757 + cos);
                axis2 = (Math.cos(rest) + Math.sin(rest) / 1.73205080757) * magnitude;
                double wrapped = (376.99111843077515 + direction) % (2 * Math.PI);
                // The sector picks the blade pair: below 120 degrees blades 1 and 2, below 240
                // blades 2 and 3, and otherwise blades 3 and 1.
                if (wrapped >= 0.0 && wrapped < 2.0943951023931953) {
                    if (axis1 > axis2) {
                        quarter2 = 2.0;
                        quarter1 = 1.0;
                    } else {
                        quarter2 = 1.0;
                        quarter1 = 2.0;
                    }
                } else if (wrapped >= 2.0943951023931953 && wrapped < 4.1887902047863905) {
                    if (axis1 > axis2) {
                        quarter2 = 3.0;
                        quarter1 = 2.0;
                    } else {
                        quarter2 = 2.0;
                        quarter1 = 3.0;
                    }
                } else if (axis1 > axis2) {
                    quarter2 = 1.0;
                    quarter1 = 3.0;
                } else {
                    quarter2 = 3.0;
                    quarter1 = 1.0;
                }
            }

            // When both shares are below 0.25, one clip goes on each of two blades without a
            // repeat; the swap puts the larger share in axis1, matching quarter1, which already
            // names the blade with the larger share.
            if (axis1 < 0.25 && axis2 < 0.25) {
                if (!(axis1 > axis2)) {
                    double t = axis1;
                    axis1 = axis2;
                    axis2 = t;
                }
                balanceResult = new double[]{2.0, quarter1, axis1, 1.0, quarter2, axis2, 1.0, 0.0};
            } else {
                // Two blades get clips only when both shares reach 0.25; otherwise only the larger
                // share is placed.
                int balanceMode = (axis1 >= 0.25 && axis2 >= 0.25) ? 2 : 1;
                double clips1;
                double distance1;
                // The larger share sets the first placement: below 1, one clip at that fraction;
                // below 2, two clips at half of it, so 1.4 gives two clips at 0.7; from 2 upward,
                // two clips at full length and the repeat flag.
                if (axis1 > axis2) {
                    if (axis1 < 1.0) {
                        clips1 = 1.0;
                        distance1 = axis1;
                    } else if (axis1 < 2.0) {
                        distance1 = axis1 / 2.0;
                        clips1 = 2.0;
                    } else {
                        advancedError = true;
                        distance1 = 1.0;
                        clips1 = 2.0;
                    }
                } else if (axis2 < 1.0) {
                    clips1 = 1.0;
                    distance1 = axis2;
                } else if (axis2 < 2.0) {
                    distance1 = axis2 / 2.0;
                    clips1 = 2.0;
                } else {
                    advancedError = true;
                    distance1 = 1.0;
                    clips1 = 2.0;
                }
                // For a total magnitude above 2, a two-clip placement becomes a single clip at
                // full length and the user is asked to repeat.
                if (magnitude > 2.0 && clips1 > 1.5) {
                    distance1 = 1.0;
                    clips1 = 1.0;
                    advancedError = true;
                }
                // A single-blade result still carries quarter2 as the second blade number, with
                // zero distance and zero clips.
                if (balanceMode == 1) {
                    balanceResult = new double[]{balanceMode, quarter1, distance1, clips1,
                            quarter2, 0.0, 0.0, advancedError ? 1.0 : 0.0};
                } else {
                    double clips2;
                    // The smaller share gets the same thresholds, except that a share of 2 or more
                    // falls back to one clip at full length.
                    if (axis1 > axis2) {
                        if (axis2 < 1.0) {
                            clips2 = 1.0;
                        } else if (axis2 < 2.0) {
                            clips2 = 2.0;
                            axis2 /= 2.0;
                        } else {
                            advancedError = true;
                            axis2 = 1.0;
                            clips2 = 1.0;
                        }
                    } else if (axis1 < 1.0) {
                        axis2 = axis1;
                        clips2 = 1.0;
                    } else if (axis1 < 2.0) {
                        clips2 = 2.0;
                        axis2 = axis1 / 2.0;
                    } else {
                        advancedError = true;
                        axis2 = 1.0;
                        clips2 = 1.0;
                    }
                    if (magnitude > 2.0 && clips2 > 1.5) {
                        axis2 = 1.0;
                        clips2 = 1.0;
                        advancedError = true;
                    }
                    balanceResult = new double[]{balanceMode, quarter1, distance1, clips1,
                            quarter2, axis2, clips2, advancedError ? 1.0 : 0.0};
                }
            }
        }

        // Draw the imbalance direction and the clip positions onto the fan picture
        PatternGeometry model = fanModel;
        // result is read with the same index layout as balanceResult; the red line's length is
        // capped at 0.95 of the drawing radius.
        double[] result = balanceResult;
        double rotAngle = balanceAngles[1];
        double gammaRadius = Math.min(balanceAngles[3], 0.95);
        // Turns the fit angle into screen terms: 0 points straight up and larger angles turn
        // clockwise, and y is subtracted because canvas y grows downward. An angle of PI/2 draws
        // to the right.
        double selectedAngle = Math.PI / 2 - rotAngle;
        Bitmap bm;
        switch(model.mode) {
            case 3: bm = BitmapFactory.decodeResource(getResources(), R.drawable.bal_fan3);
                break;
            case 4: bm = BitmapFactory.decodeResource(getResources(), R.drawable.bal_fan4);
                break;
            case 5: bm = BitmapFactory.decodeResource(getResources(), R.drawable.bal_fan5);
                break;
            case 6: bm = BitmapFactory.decodeResource(getResources(), R.drawable.bal_fan6);
                break;
            case 7: bm = BitmapFactory.decodeResource(getResources(), R.drawable.bal_fan7);
                break;
            // Blade counts without a picture skip drawing but still refresh the stats and the
            // results text.
            default:
                fanBitmap = null;
                showStats(balanceAngles);
                updateFanImages();
                return;
        }

        // The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable bitmap.
        Bitmap bmBordered = bm.copy(Bitmap.Config.ARGB_8888, true);
        float startXf = bmBordered.getWidth();
        float startYf = bmBordered.getHeight();
        // Lines reach at most 95 percent of half the picture's shorter side.
        double maxRadius = 0.95 * (Math.min(startXf, startYf) / 2.0);
        float centerX = startXf / 2f;
        float centerY = startYf / 2f;
        final Paint greenLine = new Paint();
        greenLine.setColor(model.accentColor);
        greenLine.setStrokeWidth(10);
        final Paint redLine = new Paint();
        redLine.setColor(Color.RED);
        redLine.setStrokeWidth(4);
        final Canvas canvas = new Canvas(bmBordered);
        canvas.drawLine(centerX, centerY, (float)(Math.cos(selectedAngle) * maxRadius * gammaRadius) + centerX,
                centerY - (float)(Math.sin(selectedAngle) * maxRadius * gammaRadius), redLine);
        double clipRadius = result[2];
        // Blade 1 sits at the top and each following blade is 2PI/mode further clockwise: with
        // four blades, blade 2 points right. The line length is the clip distance fraction times
        // the maximum radius.
        double clipAngle = Math.PI / 2 - (result[1] - 1.0) * (2 * Math.PI) / model.mode;
        canvas.drawLine(centerX, centerY, (float)(Math.cos(clipAngle) * maxRadius * clipRadius) + centerX,
                centerY - (float)(clipRadius * (Math.sin(clipAngle) * maxRadius)), greenLine);
        // The second clip line is drawn only for two-blade results.
        if(result[0]>1.0) {
            double clipRadius2 = result[5];
            double clipAngle2 = Math.PI / 2 - (result[4] - 1.0) * (2 * Math.PI) / model.mode;
            canvas.drawLine(centerX, centerY, (float)(Math.cos(clipAngle2) * maxRadius * clipRadius2) + centerX,
                    centerY - (float)(clipRadius2 * (Math.sin(clipAngle2) * maxRadius)), greenLine);
        }
        fanBitmap = bmBordered;
        showStats(balanceAngles);
        updateFanImages();
    }

    /**
     * Changes the blade count, then refreshes the count dialog through the clicked button's
     * parents; the dialog picture follows fanModel.mode either way.
     */
    public void btnBladeDialogAddClicked(View view) {
        btnBladeAddClicked(view);
        updateBladeIcon(view);
    }

    public void btnBladeDialogSubtractClicked(View view) {
        btnBladeSubtractClicked(view);
        updateBladeIcon(view);
    }
    public void btnBladeResetClicked(View view) {
        // Passes 0 so that after a confirmed reset the list is simply redrawn with the same blade
        // count.
        if(fanModel.hasAnySlot()) showResetDialog(0);
    }

    public void btnBladeSubtractClicked(View view) {
        // Removing a blade stops at 3; existing readings go through the reset dialog first, just
        // as when adding.
        if(fanModel.mode>3) {
            if(fanModel.hasAnySlot()) {
                showResetDialog(-1);
            } else {
                fanModel.mode--;
                showBladeList();
            }
        }
    }

    public void btnCamHelpClicked(View view) {
        // The wobble view shows its own help; blade steps repeat the clip-placement dialog for the
        // current position.
        if(bladeSelection==99) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this, R.style.MyLightAlertDialogTheme);
            builder.setView(R.layout.dialog_wobblestrength)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showPlaceClipDialog(bladeSelection);
        }
    }

    public void btnCamResetClicked(View view) {
        // In the wobble view this restarts tracking; for step 0 a zeroed two-element reading is
        // stored in slot 0 before moving on. Other steps ignore the button.
        if(bladeSelection==99) {
            cameraView.resetTracking();
        } else if(bladeSelection==0) {
            fanModel.setSlot(0, new double[2]);
            advanceSetupStep();
        }
    }

    public void btnInstructionsClicked(View view) {
        showBackToolbar();
        ViewGroup parent = findViewById(R.id.mainLayout);
        parent.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.instruct_layout, parent, false);
        parent.addView(child);

        // Load ads into the adViews
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view is looked up after the new layout is attached, since findViewById searches
        // only attached views.
        NativeExpressAdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    public void btnLanguageClicked(View view) {
        int selected = 0;
        // The item order must match the cases below: index 0 is English and index 1 Spanish; any
        // other stored language preselects English.
        final CharSequence[] items = {"English", "Espa\u00f1ol"};
        switch(language.toLowerCase())
        {
            case "es":
                selected = 1;
                break;
            case "en":
            default:
                break;
        }
        languageChoice = selected;

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyLightAlertDialogTheme)
                .setTitle(getString(R.string.select_language))
                .setIcon(R.drawable.ic_translate_black_24dp)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        languageChoice = item;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Picking the language already in use leaves the screen alone. Otherwise
                        // the locale is applied, the licence is shown again in the new language,
                        // and the main menu is re-inflated so its strings reload.
                        boolean redraw = true;
                        switch (languageChoice)
                        {
                            case 0:
                                // English
                                if(!language.equals("en")) {
                                    setLocale("en");
                                    showEulaDialog();
                                } else {
                                    redraw = false;
                                }
                                break;
                            case 1:
                                if(!language.equals("es")) {
                                    setLocale("es");
                                    showEulaDialog();
                                } else {
                                    redraw = false;
                                }
                                break;
                            default:
                                // English
                                setLocale("en");
                                showEulaDialog();
                                break;
                        }

                        if(redraw) {
                            // replace buttons, etc, so that strings will be redrawn
                            ViewGroup parent = findViewById(R.id.mainLayout);
                            // The menu is re-inflated even if another screen was open, so a
                            // language change always returns to the main menu.
                            parent.removeAllViews();
                            LayoutInflater inflater = getLayoutInflater();
                            View child = inflater.inflate(R.layout.mainbuttons_layout, parent, false);
                            parent.addView(child);
                            TextView appName = findViewById(R.id.titlebar_appname);
                            String title = getString(R.string.app_name_in_app);
                            appName.setText(title);
                            showLogoToolbar();
                        }
                    }
                }).create();
        alertDialog.show();
    }

    public void btnMajorBalanceClicked(View view) {
        // 99 selects the wobble view in setupCamera, showCameraView and the camera buttons.
        bladeSelection = 99;
        showCameraView(bladeSelection);
    }

    public void btnMinorBalanceClicked(View view) {
        // The list is drawn first so the count dialog opens over it; the dialog appears only when
        // no readings exist, since changing the count later requires a reset.
        showBladeList();
        showBackToolbar();

        if(!fanModel.hasAnySlot()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this,R.style.MyDarkAlertDialogTheme);
            builder.setTitle(getString(R.string.number_of_blades))
                    .setView(R.layout.dialog_bladenum)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.continue_uppercase),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            // Lookups happen after show(), because the dialog's view is inflated then; a count
            // outside 3 to 7 shows the five-blade picture.
            TextView numBladesTV = alert.findViewById(R.id.textDialogBladeNum);
            numBladesTV.setText(String.valueOf(fanModel.mode));
            ImageView numBladesPicsAlert = alert.findViewById(R.id.imgDialogNumBlades);
            switch(fanModel.mode) {
                case 3: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan3); break;
                case 4: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan4); break;
                case 5: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan5); break;
                case 6: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan6); break;
                case 7: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan7); break;
                default: numBladesPicsAlert.setImageResource(R.drawable.dialog_fan5); break;
            }
        }
    }

    public void btnPreparationClicked(View view) {
        showBackToolbar();
        ViewGroup parent = findViewById(R.id.mainLayout);
        parent.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.prep_layout, parent, false);
        parent.addView(child);

        // Load ads into the adViews
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view is looked up after the new layout is attached, since findViewById searches
        // only attached views.
        NativeExpressAdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    public void btnShowBladeLengthDialog(View view) {
        showBladeLengthDialog();
    }

    public final void advanceSetupStep() {
        // Drops the camera views before the next step builds new ones.
        releaseCamera();    // Done with the active camera

        // Opens the first position still missing, in list order: three blades check positions 5
        // and 6 as gaps, five or more blades check 5, six or more check 6, and seven check 7. With
        // five blades and slots 1 to 4 filled, blade 5 opens; with every slot filled the results
        // screen opens.
        if(!fanModel.hasSlot(1)) {
            btnBlade1Clicked(null);
        } else if(!fanModel.hasSlot(2)) {
            btnBlade2Clicked(null);
        } else if(!fanModel.hasSlot(3)) {
            btnBlade3Clicked(null);
        } else if(!fanModel.hasSlot(4)) {
            btnBlade4Clicked(null);
        } else if(fanModel.mode==3 && !fanModel.hasSlot(5)) {
            btnBlade5Clicked(null);
        } else if(fanModel.mode>4 && !fanModel.hasSlot(5)) {
            btnBlade5Clicked(null);
        } else if(fanModel.mode==3 && !fanModel.hasSlot(6)) {
            btnBlade6Clicked(null);
        } else if(fanModel.mode>5 && !fanModel.hasSlot(6)) {
            btnBlade6Clicked(null);
        } else if(fanModel.mode>6 && !fanModel.hasSlot(7)) {
            btnBlade7Clicked(null);
        } else if(fanModel.isComplete()) {
            btnBladeBalanceClicked(null);
        }
    }

    public final void clearWobbleText() {
        // Posted through runOnUiThread, which runs at once when called on the UI thread; the null
        // checks cover the period when the camera layout is not shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView sizeTV = findViewById(R.id.camWobbleSizeTextView);
                if(sizeTV!=null) {
                    sizeTV.setText("");
                }
                TextView wobbleCTV = findViewById(R.id.camWobbleSizeCenterTextView);
                if(wobbleCTV!=null) {
                    wobbleCTV.setText("");
                }
            }
        });
    }


    // update the view from different thread than UI
    public final void invalidatePreview() {
        // Redraws the overlay on the UI thread; after releaseCamera the field is null and nothing
        // happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(previewSurface!=null) previewSurface.invalidate();
            }
        });
    }

    // The three updates that FanProcessor hands to runOnUiThread
    final Runnable onFrameProcessed(int percent) {
        // These factories only wrap their values in Runnable objects for the caller to post with
        // runOnUiThread; nothing here runs them.
        return new PercentProgressUpdater(this, percent);
    }

    final Runnable onBladeMeasured(double wobbleSize, double firstAccuracy, double secondAccuracy) {
        return new ResultDialogRunnable(this, this, wobbleSize, firstAccuracy, secondAccuracy);
    }

    final Runnable onTimeCounterUpdate(int value) {
        return new ProgressUpdater(this, value);
    }

    public void imgBackClicked(View view) {
        onBackPressed();
    }

    public void imgLightClicked(View view) {
        // Toggles the torch and remembers the state, so setupCamera can reapply it when the same
        // camera is rebuilt; nothing happens without a preview.
        if(cameraView!=null) {
            if (torchOn) {
                cameraView.setTorch(false);
                torchOn = false;
                flashButton.setBackgroundResource(R.drawable.ic_flashlight_off_white_36dp);
            } else {
                cameraView.setTorch(true);
                torchOn = true;
                flashButton.setBackgroundResource(R.drawable.ic_flashlight_on_white_36dp);
            }
        }
    }

    public void imgMeterClicked(View view) {
    }

    public void imgSwitchCamClicked(View view) {
        // Releasing first captures the wobble state; the permission check with true then reaches
        // setupCamera, which moves to the next camera.
        if(cameraView!=null) {
            releaseCamera();
            checkCameraPermission(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The camera is released while inCameraMode is still set, so the wobble state is captured
        // before the flags are cleared below.
        releaseCamera();
        // From the camera or results screen in the blade flow, back returns to the blade list;
        // from the wobble view and every other screen it returns to the main menu.
        if((inCameraMode || inClipShowMode) && bladeSelection!=99) {
            showBladeList();
            showBackToolbar();
        } else {
            ViewGroup parent = findViewById(R.id.mainLayout);
            parent.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            View child = inflater.inflate(R.layout.mainbuttons_layout, parent, false);
            parent.addView(child);
            showLogoToolbar();
        }
        inCameraMode = false;
        inClipShowMode = false;
        // The toolbar is restored because showCameraView hides it.
        setToolbarVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get language of default locale
        language = (Locale.getDefault().getLanguage()).toLowerCase();
        // setLocale runs before setContentView so that the first layout already uses the chosen
        // strings; an unsupported device language is stored as English.
        setLocale(language);

        setContentView(R.layout.main_layout);
        inCameraMode = false;
        inClipShowMode = false;
        showLogoToolbar();

        // Ads
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // Initialises the ads library with the app identifier, then loads a banner into the main
        // layout's ad view.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);

        // Setup Launch dialog
        showEulaDialog();

        // Determine which phone model
        // Look up the device name off the main thread
        DeviceName.with(getApplicationContext()).request(new DeviceName.Callback() {
            // The device lookup finishes in a callback; listed market names replace the default
            // focal values, and other devices keep the defaults. Only cameras set up after the
            // callback use the new values.
            @Override
            public void onFinished(DeviceName.DeviceInfo deviceInfo, Exception error) {
                String phoneModel = deviceInfo.marketName;
                switch(phoneModel) {
                    case "Nexus 5":         phoneFocalA = 30; break;

                    case "Nexus 5X":        phoneFocalA = 26; break;

                    case "Nexus 6":         phoneFocalA = 28; break;

                    case "Nexus 6P":        phoneFocalA = 27; break;

                    case "Nexus 9":         phoneFocalA = 29; break;
                    case "Nexus 9 LTE":     phoneFocalA = 29; break;

                    case "Pixel":           phoneFocalA = 28;
                                            phoneFocalB = 26; break;

                    case "HTC 10":          phoneFocalA = 26;
                                            phoneFocalB = 23; break;

                    case "HTC Desire 10 pro": phoneFocalA = 28; break;
                    case "HTC U Play":        phoneFocalA = 28; break;

                    case "LG G4":           phoneFocalA = 28; break;
                    case "LG G5":           phoneFocalA = 29; break;
                    case "V10":             phoneFocalA = 28; break;

                    case "Galaxy Note5":    phoneFocalA = 28;
                                            phoneFocalB = 22; break;
                    case "Galaxy Note7":    phoneFocalA = 26;
                                            phoneFocalB = 22; break;
                    case "Galaxy S6":       phoneFocalA = 28;
                                            phoneFocalB = 22; break;

                    case "Galaxy S6 Edge":  phoneFocalA = 28; break;
                    case "Galaxy S6 Edge+": phoneFocalA = 28; break;

                    case "Galaxy S7":       phoneFocalA = 26; break;
                    case "Galaxy S7 Active":  phoneFocalA = 26;
                                              phoneFocalB = 22; break;
                    case "Galaxy S7 Edge":    phoneFocalA = 26;
                                              phoneFocalB = 22; break;

                    case "Xperia X Compact":  phoneFocalA = 24; break;
                    case "Xperia X Performance": phoneFocalA = 24; break;
                    case "Xperia XZ":         phoneFocalA = 24; break;
                    case "Xperia Z5":         phoneFocalA = 24; break;

                    case "P9":                phoneFocalA = 27; break;
                    case "P9 Plus":           phoneFocalA = 27; break;

                    case "Galaxy J5":         phoneFocalA = 28;
                                              phoneFocalB = 23; break;
                    case "Galaxy J7":         phoneFocalA = 28;
                                              phoneFocalB = 23; break;

                    case "Moto X Pure Edition": phoneFocalA = 27; break;
                    case "Moto X Style":        phoneFocalA = 27; break;

                    case "Redmi Note 3": phoneFocalA = 27; break;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the camera screen holds camera views; other screens have nothing to release.
        if(inCameraMode) {
            releaseCamera();
        }
    }

    /**
     * Sends progress plus minExposure to the preview as the compensation value and remembers it,
     * so that a rebuilt preview for the same camera gets the same value back.
     */
    private final class ExposureSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made while no preview exists are neither applied nor saved.
            if(cameraView!=null) {
                cameraView.setExposureCompensation(progress+minExposure);
                savedExposure = minExposure+progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST: {
                // An empty result array counts as a refusal. A grant builds the camera without
                // switching; a refusal sets the flag that keeps onResume from asking again until
                // the camera view is reopened.
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setupCamera(false);
                } else {
                    cameraPermissionDenied=true;
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the camera screen re-runs the permission check, which rebuilds the preview
        // through setupCamera when access is granted.
        if(inCameraMode) checkCameraPermission(false);
    }

    public void viewEULAClicked(View view) {
        // Lets the user reopen the licence dialog; declining it there also finishes the activity.
        showEulaDialog();
    }
}
