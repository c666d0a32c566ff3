/*
 * Draws a circular progress ring with a filled centre and an optional centred label. Each of
 * setProgress, setPercentCalc and setAccuracyPhaseShift stores a progress value scaled to max,
 * picks the display mode and calls invalidate, which rebuilds the paints before the redraw. onDraw
 * then fits both arcs inside the view bounds, draws the centre, the progress arc and the remaining
 * track, and chooses the label from the mode.
 */
package com.nortarix.fanbalancer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class DonutProgress extends View {

    private Paint progressPaint;
    protected Paint textPaint;
    private Paint trackPaint;
    private RectF progressRect = new RectF();

    private RectF trackRect = new RectF();

    /**
     * Progress in units of max; with the default max of 5000 and progress 2500 the ring is half
     * full and mode 0 labels it "2.5 s".
     */
    private int progress = 0;
    private int max;

	private String prefix = "";

	private String suffix = " s";

	private final int defaultArcColor = Color.rgb(0x42, 0x91, 0xf1);
    private final int defaultTrackColor  = Color.argb(0x40, 0x00, 0x00, 0x00);
    private final int defaultTextColor = Color.rgb(0x42, 0x91, 0xf1);
	private final int defaultProgress = 0;
	private final int defaultMax = 5000;
	private final int defaultStartAngle = 179;
	/**
	 * 0: progress label, 1: no label, 2: centred arc with a percentage label
	 */
	private int mode = 0;
	private final float defaultTextSize = 18 * getResources().getDisplayMetrics().scaledDensity;
	private final int defaultSize = (int) DensityUtil.dpToPx(getResources(), 100);
	private final float defaultStrokeWidth = DensityUtil.dpToPx(getResources(), 10);
	/**
	 * the color of the progress
	 */
	private int arcColor;

	/**
	 * the color of the circle
	 */
	private int trackColor;
	/**
	 * the color of the inner circle
	 */
	private int centerColor;
	/**
	 * the color of the text
	 */
	private int textColor;
	/**
	 * text size
	 */
	private float textSize;

	/**
	 * width of the progress
	 */
	private float progressWidth;

	/**
	 * width of the circle
	 */
	private float trackWidth;

	/**
	 * start angle of the arcs
	 */
	private int startAngle;

	public DonutProgress(Context context) {
		this(context, null);
	}

	public DonutProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    private double accuracyPercent;

	public DonutProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DonutProgress, defStyle, 0);
		arcColor = a.getColor(R.styleable.DonutProgress_donut_finished_color, defaultArcColor);
		trackColor = a.getColor(R.styleable.DonutProgress_donut_unfinished_color, defaultTrackColor);
		textColor = a.getColor(R.styleable.DonutProgress_donut_text_color, defaultTextColor);
		textSize = a.getDimension(R.styleable.DonutProgress_donut_text_size, defaultTextSize);
		// setMax precedes setProgress so the progress clamp compares against the attribute max
		// instead of the initial 0.
		setMax(a.getInt(R.styleable.DonutProgress_donut_max, defaultMax));
		setProgress(a.getInt(R.styleable.DonutProgress_donut_progress, defaultProgress));
		progressWidth = a.getDimension(R.styleable.DonutProgress_donut_finished_stroke_width, defaultStrokeWidth);
		trackWidth = a.getDimension(R.styleable.DonutProgress_donut_unfinished_stroke_width, defaultStrokeWidth);
        // An absent prefix or suffix attribute keeps the empty prefix and the " s" suffix.
        if(a.getString(R.styleable.DonutProgress_donut_prefix_text) != null)
            prefix = a.getString(R.styleable.DonutProgress_donut_prefix_text);
        if(a.getString(R.styleable.DonutProgress_donut_suffix_text) != null)
            suffix = a.getString(R.styleable.DonutProgress_donut_suffix_text);
        centerColor = a.getColor(R.styleable.DonutProgress_donut_background_color,0);
		startAngle = a.getInt(R.styleable.DonutProgress_donut_circle_starting_degree,defaultStartAngle);
		a.recycle();
		// The setters above already called invalidate before the stroke widths were read, so the
		// paints are rebuilt here with the final values.
		initPaints();
	}

	/**
	 * EXACTLY returns the given size, AT_MOST caps defaultSize at it, and any other mode uses
	 * defaultSize; for example a 300 px defaultSize under AT_MOST 200 gives 200.
	 */
	private int measureDimension(int measureSpec) {
		int result;

		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			result = defaultSize;
			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		return result;
	}

    private void initPaints() {

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(arcColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressWidth);

        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(trackWidth);

        centerPaint = new Paint();
        centerPaint.setColor(centerColor);
        centerPaint.setAntiAlias(true);
    }

    /**
     * Float division keeps fractions: progress 1250 of max 5000 gives 0.25 * 360 = 90 degrees.
     */
    private float getProgressAngle() {
        return (float) progress / max * 360f;
    }

	private Paint centerPaint;

	/**
	 * Rebuilding the paints on each invalidate keeps them in step with the current color, width
	 * and text size fields.
	 */
	@Override
	public void invalidate() {
		initPaints();
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// inset the arcs by the wider of the two strokes
		float delta = Math.max(progressWidth, trackWidth);

		// Both rectangles share the same bounds, so the progress arc and the track lie on one
		// circle.
		progressRect.set(delta,delta,getWidth()-delta,getHeight()-delta);
		trackRect.set(delta,delta,getWidth()-delta,getHeight()-delta);

		// With a 200 px width and strokes of 10 and 20, radius is (200 - 10 + 10) / 2 = 100; with
		// equal strokes of 10 it is 95.
		float radius = (getWidth() - Math.min(progressWidth, trackWidth) + Math.abs(progressWidth - trackWidth)) / 2;

		// centerPaint keeps the default fill style, so this paints a solid disc under the arcs;
		// the default center color 0 is fully transparent.
		canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, centerPaint);

		// In mode 2 with a 90 degree arc, delta2 is 270 / 2 + 90 = 225, so with start angle 179
		// the arc begins at 404, that is 44 degrees, and ends at 134, centred on 89.
		if(mode == 2)
		{
			// centre the progress arc around the bottom of the circle
			int delta2 = (int) ((360f - getProgressAngle()) / 2f) + 90;
			// Draws the progress arc
			canvas.drawArc(progressRect, startAngle+delta2, getProgressAngle(), false, progressPaint);
			// Draws the remaining track
			canvas.drawArc(trackRect,startAngle+delta2+getProgressAngle(),360-getProgressAngle(), false, trackPaint);
		}
		else
		{
			// Draws the progress arc
			canvas.drawArc(progressRect, startAngle, getProgressAngle(), false, progressPaint);
			// Draws the remaining track
			canvas.drawArc(trackRect,startAngle+getProgressAngle(),360-getProgressAngle(), false, trackPaint);
		}
		// builds the label text
		String text = prefix + String.format(Locale.ENGLISH, "%.1f",((double)progress/1000))+suffix;
		// The percentage is truncated, so 0.876 shows "87%".
		if(mode == 2) text = (int)(accuracyPercent*100)+"%";
		// A null label makes the isEmpty check below skip drawing text.
		if(mode == 1) text = null;

		if (!TextUtils.isEmpty(text)) {

			// centres the text vertically
			float textHeight = textPaint.descent() + textPaint.ascent();
			// The x offset centres the measured text width; ascent is negative, so the baseline
			// sits half the glyph height below the vertical midpoint.
			canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2.0f, (getWidth() - textHeight) / 2.0f, textPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measureWidth = measureDimension(widthMeasureSpec);
		int measureHeight = measureDimension(heightMeasureSpec);
		
		setMeasuredDimension(measureWidth, measureHeight);

	}

    /**
     * Clamps the fraction to 0..1 and rounds it onto max: 0.5 with max 5000 gives progress 2500;
     * the clamped fraction is kept for the percent label.
     */
    public void setAccuracyPhaseShift(double accuracyPercent) {
        // check the accuracy bounds
		progress = 0;
		if(accuracyPercent < 0) accuracyPercent = 0;
		if(accuracyPercent > 1) accuracyPercent = 1;
        progress = (int)(max*accuracyPercent + 0.5);
		this.accuracyPercent = accuracyPercent;
		mode = 2;
        invalidate();
    }

	/**
	 * Sets the maximum progress; non-positive values are ignored
	 */
	public void setMax(int max) {
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	/**
	 * Calculates the progress
	 */
	public void setPercentCalc(int percentage)
	{
		if(percentage < 0) percentage = 0;
		if(percentage > 100) percentage = 100;
		// Multiplying before dividing keeps integer precision: 30 with max 5000 gives 150000 / 100
		// = 1500, and mode 1 draws no label.
		this.progress = percentage * max / 100;
		mode = 1;
		invalidate();
	}

	/**
	 * Shows the progress
	 */
    public void setProgress(int progress) {
        // Out-of-range values are clamped to 0..max rather than rejected, and mode 0 restores the
        // seconds label.
        if (progress < 0) progress = 0;
        if (progress > max) progress = max;

        this.progress = progress;
		mode = 0;
        invalidate();
    }
}
