/*
 * Draws a transparent overlay in two layers. onDraw paints fixed guides on the view: two centred
 * circles and four corner brackets. drawOverlay paints on the surface: a pentagon pointer beside
 * the hub circle, turned to the best fan direction, and a circle at the best marker position
 * mapped from frame to view pixels. configure must run once the view has a size, since scales and
 * shape sizes come from getWidth and getHeight; surfaceChanged repeats it with the stored
 * settings.
 */
package com.nortarix.fanbalancer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class FanView extends SurfaceView implements SurfaceHolder.Callback {

    private static final int shadowColor = Color.argb(64, 0, 0, 0);
    /**
     * Static, so every FanView shares these paints and each constructor sets them again.
     */
    private static final Paint guidePaint = new Paint();
    private static final Paint circlePaint = new Paint();
    private static final Paint markerPaint = new Paint();
    private static final Paint fillPaint = new Paint();
    static final Paint redStrokePaint = new Paint();
    private static final Paint pointPaint = new Paint();
    private static final Paint whitePaint = new Paint();
    private static final Paint redThinPaint = new Paint();
    private static final Paint textPaint = new Paint();
    private static final Paint greenThickPaint = new Paint();

    /**
     * Size of the frame that marker coordinates refer to; configure derives the frame-to-view
     * scales from it.
     */
    int targetWidth = 1920;
    int targetHeight = 1080;
    float centerX = 1920.0F / 2;
    float centerY = 1080.0F / 2;
    float scaleX = 1.0F;
    float scaleY = 1.0F;
    int rotation;
    boolean mirrored;
    private boolean drawGuides = true;
    /**
     * Start at the lowest int so the first update wins; nothing in this class lowers them, so
     * later updates must beat the best score so far.
     */
    private int bestPointScore = Integer.MIN_VALUE;
    private int bestMarkerScore = Integer.MIN_VALUE;
    private float arm1X;
    private float arm1Y;
    private float arm2X;
    private float arm2Y;
    private float arm3X;
    private float arm3Y;
    private float arm4X;
    private float arm4Y;
    private float scale;
    private float hubX;
    private float hubY;
    private double rotationRadians;
    private double fanDirX;
    private double fanDirY;
    private float markerX;
    private float markerY;
    private float markerRadius;
    private int hubRadius;
    private int outerRadius;
    private float guideOffset;
    private float guideLength;
    private int viewWidth;
    private int viewHeight;
    SurfaceHolder holder;

    public FanView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // A SurfaceView skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(4.0F);
        guidePaint.setAntiAlias(true);
        guidePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setColor(-16711936);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2.0F);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setColor(-65536);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(6.0F);
        markerPaint.setAntiAlias(true);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(-16711936);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(1.0F);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        redStrokePaint.setColor(-65536);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint.setAntiAlias(true);
        redStrokePaint.setStrokeWidth(24.0F);
        pointPaint.setColor(-16711936);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setStrokeWidth(3.0F);
        pointPaint.setAntiAlias(true);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(2.0F);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeJoin(Paint.Join.ROUND);
        redThinPaint.setColor(-65536);
        redThinPaint.setStyle(Paint.Style.STROKE);
        redThinPaint.setStrokeWidth(5.0F);
        redThinPaint.setAntiAlias(true);
        redThinPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(-65536);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(40.0F);
        greenThickPaint.setColor(-16711936);
        greenThickPaint.setStyle(Paint.Style.STROKE);
        greenThickPaint.setStrokeWidth(6.0F);
        greenThickPaint.setAntiAlias(true);
        greenThickPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(drawGuides) {
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, outerRadius - 2, circlePaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, hubRadius, circlePaint);
            // Brackets at the corners of a square of half-side guideOffset, arms guideLength long;
            // each vertical arm starts 2 px past the corner, half the 4 px stroke, closing the
            // joint. Both values stay 0 unless the target is 1920×1080.
            canvas.drawLine(viewWidth / 2 + guideOffset, viewHeight / 2 - guideOffset,
                    viewWidth / 2 + guideOffset - guideLength, viewHeight / 2 - guideOffset,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 + guideOffset, viewHeight / 2 - guideOffset - 2.0F,
                    viewWidth / 2 + guideOffset, viewHeight / 2 - guideOffset + guideLength,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 - guideOffset, viewHeight / 2 - guideOffset,
                    viewWidth / 2 - guideOffset + guideLength, viewHeight / 2 - guideOffset,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 - guideOffset, viewHeight / 2 - guideOffset - 2.0F,
                    viewWidth / 2 - guideOffset, viewHeight / 2 - guideOffset + guideLength,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 - guideOffset, viewHeight / 2 + guideOffset,
                    viewWidth / 2 - guideOffset + guideLength, viewHeight / 2 + guideOffset,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 - guideOffset, viewHeight / 2 + guideOffset + 2.0F,
                    viewWidth / 2 - guideOffset, viewHeight / 2 + guideOffset - guideLength,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 + guideOffset, viewHeight / 2 + guideOffset,
                    viewWidth / 2 + guideOffset - guideLength, viewHeight / 2 + guideOffset,
                    guidePaint);
            canvas.drawLine(viewWidth / 2 + guideOffset, viewHeight / 2 + guideOffset + 2.0F,
                    viewWidth / 2 + guideOffset, viewHeight / 2 + guideOffset - guideLength,
                    guidePaint);
        }
    }

    public final void drawOverlay() {
        // lockCanvas returns null while no surface exists; then nothing is drawn and no unlock is
        // made, since each unlock must pair with a lock.
        Canvas canvas = holder.lockCanvas();
        if(canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Skips the pointer while both direction components are within 1e-4 of zero, as before
            // any direction is set.
            if(canvas != null && (!(fanDirX < 1.0E-4D) || !(fanDirX > -1.0E-4D) || !(fanDirY < 1.0E-4D) || !(fanDirY > -1.0E-4D))) {
                // Adds the frame rotation to the direction angle and flips the sign unless
                // mirrored; direction (1, 0) at rotation 0 gives 0 rad, tip facing right.
                double radians = Math.atan2(fanDirY, fanDirX) + rotationRadians;
                if(!mirrored) {
                    radians = -radians;
                }

                float sin = (float) Math.sin(radians);
                float cos = (float) Math.cos(radians);
                // Rotates each vertex about the origin, then shifts it to the view centre.
                // Unrotated, the shape is a 25×150 rectangle with a 25-wide tip on its +x side,
                // the tip at hubRadius + 25·scale.
                float rotX1 = arm1X * cos - arm1Y * sin;
                float rotY1 = arm1X * sin + arm1Y * cos;
                float rotX2 = arm2X * cos - arm2Y * sin;
                float rotY2 = arm2X * sin + arm2Y * cos;
                float rotX3 = arm3X * cos - arm3Y * sin;
                float rotY3 = arm3X * sin + arm3Y * cos;
                float rotX4 = arm4X * cos - arm4Y * sin;
                float rotY4 = arm4X * sin + arm4Y * cos;
                float rotHubX = hubX * cos - hubY * sin;
                float rotHubY = hubX * sin + hubY * cos;
                float offsetX = viewWidth / 2;
                float offsetY = viewHeight / 2;
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(rotX1 + offsetX, rotY1 + offsetY);
                path.lineTo(rotX2 + offsetX, rotY2 + offsetY);
                path.lineTo(rotX3 + offsetX, rotY3 + offsetY);
                path.lineTo(rotX4 + offsetX, rotY4 + offsetY);
                path.lineTo(rotHubX + offsetX, rotHubY + offsetY);
                path.close();
                canvas.drawPath(path, fillPaint);
            }

            // Radius is in frame pixels; the marker is skipped only when x, y and radius are all
            // within 1e-4 of zero.
            float radius = markerRadius * scaleY;
            if(!(markerX < 1.0E-4D) || !(markerX > -1.0E-4D) || !(markerY < 1.0E-4D) || !(markerY > -1.0E-4D) || !(radius < 1.0E-4D) || !(radius > -1.0E-4D)) {
                float vecX;
                float vecY;
                // At 90° x becomes targetHeight − y and y becomes x, or targetWidth − x when
                // mirrored: (960, 540) in 1920×1080 maps to (540, 960). Other rotations keep frame
                // coordinates.
                if(rotation == 90) {
                    vecX = -markerY + targetHeight;
                    vecY = markerX;
                    if(mirrored) {
                        vecY = -markerX + targetWidth;
                    }
                } else {
                    vecX = markerX;
                    vecY = markerY;
                }

                float centerX = vecX * scaleX;
                float centerY = vecY * scaleY;
                // A ring 4 px outside the radius plus four dots 10 px beyond it, one on each axis.
                canvas.drawCircle(centerX, centerY, 4.0F + radius, markerPaint);
                canvas.drawPoint(centerX + radius + 10.0F, centerY, markerPaint);
                canvas.drawPoint(centerX - radius - 10.0F, centerY, markerPaint);
                canvas.drawPoint(centerX, centerY + radius + 10.0F, markerPaint);
                canvas.drawPoint(centerX, centerY - radius - 10.0F, markerPaint);
            }

            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Updates with a score not above the best so far, ties included, are ignored.
     */
    public final void setMarker(double x, double y, float radius, int score) {
        if(score > bestMarkerScore) {
            markerX = (float)x;
            markerY = (float)y;
            markerRadius = radius;
            bestMarkerScore = score;
        }
    }

    public final void setFanDirection(double dx, double dy, int score) {
        if(score > bestPointScore) {
            fanDirX = dx;
            fanDirY = dy;
            bestPointScore = score;
        }
    }

    public final void configure(int targetWidth, int targetHeight, int rotation, boolean mirrored) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        centerX = targetWidth / 2.0F;
        centerY = targetHeight / 2.0F;
        this.rotation = rotation;
        // Negated degrees in radians: 90 gives −π/2.
        rotationRadians = -3.141592653589793D * rotation / 180.0D;
        this.mirrored = mirrored;
        // The view reports 0 before layout, which would leave scales and radii at 0.
        viewWidth = getWidth();
        viewHeight = getHeight();
        outerRadius = viewWidth < viewHeight ? viewWidth / 2 : viewHeight / 2;
        // Example: a smaller side of 1080 gives outer 540 and hub (int)(1527.3)/6 = 254.
        hubRadius = (int)((viewWidth < viewHeight ? viewWidth : viewHeight) * 1.4142D) / 6;
        // A landscape target in a portrait view swaps axes, matching the 90° remap: 1920×1080 on a
        // 1080×1920 view gives scaleX 1080/1080 and scaleY 1920/1920, both 1.
        if(!(targetHeight < targetWidth && viewWidth < viewHeight)) {
            scaleX = (float)getWidth() / (float)targetWidth;
            scaleY = (float)getHeight() / (float)targetHeight;
        } else {
            scaleX = (float)getWidth() / (float)targetHeight;
            scaleY = (float)getHeight() / (float)targetWidth;
        }

        if(targetWidth == 1920 && targetHeight == 1080) {
            guideOffset = 160.0F * scaleY;
            guideLength = 60.0F * scaleY;
        }

        // Pointer size follows scaleY; hubRadius, already in view pixels, is added unscaled to
        // each x.
        this.scale = 1.0F * scaleY;
        this.arm1X = 25.0F * this.scale;
        this.arm1Y = 0.0F * this.scale;
        this.arm2X = 0.0F * this.scale;
        this.arm2Y = -75.0F * this.scale;
        this.arm3X = -25.0F * this.scale;
        this.arm3Y = -75.0F * this.scale;
        this.arm4X = -25.0F * this.scale;
        this.arm4Y = 75.0F * this.scale;
        this.hubX = 0.0F * this.scale;
        this.hubY = 75.0F * this.scale;
        this.arm1X += (float)hubRadius;
        this.arm2X += (float)hubRadius;
        this.arm3X += (float)hubRadius;
        this.arm4X += (float)hubRadius;
        this.hubX += (float)hubRadius;
    }

    public final void setDrawCirclesVPMode(boolean draw) {
        // Takes effect at the next onDraw; no redraw is requested here.
        drawGuides = draw;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Uses the view's current size; the passed width and height are ignored.
        if(this.holder.getSurface() != null) {
            configure(targetWidth, targetHeight, rotation, mirrored);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
