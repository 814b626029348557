/*
 * Renders a speedometer as a custom Button in one of four styles chosen by
 * MainActivity.gaugeStyle: 0 is a bitmap dial with a rotating needle, 1 is a curved bar filled up
 * to the speed, 2 is a hybrid dial with a coloured ring arc and a notch overlay, and 3 is a legacy
 * dial with an inner arc. The constructor builds every paint and path once, scaled by
 * MainActivity.scaleFactor. updateDial loads the bitmaps for the current style and unit, and it
 * must have run before onDraw draws styles 0, 2 or 3. Callers set rawSpeed in metres per second,
 * and onDraw converts it on each frame using the unit, colour and alert settings read from
 * MainActivity's static fields.
 */
package com.dornefen.speedview.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Draws the speedometer in one of several gauge styles together with the speed readout.
 */
public class SpeedometerView extends Button
{
    /**
     * Defines speed value as provided by application, -1 when no speed is known
     */
    public float rawSpeed = -1f;
    /**
     * Defines converted speed value, based on user selected speed unit
     */
    public int speedValue;
    /**
     * Defines the max value, in the selected speed unit, for the speedometer
     */
    public double maxValue = 150.0;
    /**
     * Defines the horizontal offset of the bar gauge fill edge, derived from the speed
     */
    public double fillEdgeOffset;
    /**
     * Defines scale factor for all draw items
     */
    public float scale = MainActivity.scaleFactor;
    /**
     * Defines a speed limit, above which the readout uses the alert colour if enabled
     */
    public int speedLimit;
    /**
     * Defines label text drawn in the top-left corner of the bar gauge
     */
    public String unitLabel = "";
    /**
     * Stores speedometer background dial
     */
    public Bitmap dialBitmap;
    /**
     * Stores notch overlay used by Hybrid gauge
     */
    public Bitmap notchBitmap;
    /**
     * Used to draw the dial bitmaps
     */
    public Paint bgPaint;
    /**
     * Used to draw speed text of the hybrid and legacy gauges
     */
    public Paint speedTextPaint;
    /**
     * Used to outline the bar gauge shape
     */
    public Paint outlinePaint;
    /**
     * Used to fill the bar gauge shape up to the current speed
     */
    public Paint fillPaint;
    /**
     * Used to draw the dial gauge needle
     */
    public Paint needleFillPaint;
    /**
     * Used to draw hybrid gauge ring arc
     */
    public Paint ringPaint;
    /**
     * Used to draw legacy gauge arc
     */
    public Paint arcPaint;
    /**
     * Used to draw the circle around the needle pivot
     */
    public Paint hubPaint;
    /**
     * Used to draw bar gauge speed readout
     */
    public Paint speedPaint;
    /**
     * Used to draw bar gauge unit readout
     */
    public Paint unitPaint;
    /**
     * Used to draw bar gauge label readout
     */
    public Paint labelPaint;
    /**
     * Shape defining hybrid outer ring area for arc to follow
     */
    public RectF ringBounds;
    /**
     * Shape defining legacy gauge area for arc to follow
     */
    public RectF innerRingBounds;
    /**
     * Bounds of the outer arc of the bar gauge shape
     */
    public RectF outerBounds;
    /**
     * Bounds of the inner arc of the bar gauge shape
     */
    public RectF innerBounds;
    /**
     * Shape defining the bar gauge itself
     */
    public Path gaugePath;
    /**
     * Shape defining dial gauge needle shape
     */
    public Path needlePath;
    /**
     * Clip region limiting the bar gauge fill to the current speed
     */
    public Path clipPath;

    /**
     * Builds all drawing objects up front so onDraw allocates nothing. Coordinates are in the
     * artwork's unscaled units times scale, so the shapes line up with bitmaps drawn at the
     * origin.
     */
    public SpeedometerView(Context context, AttributeSet attrs)
    {
        // Passes 0 as the default style attribute, so the Button's theme style is not applied.
        super(context, attrs, 0);
        bgPaint = new Paint();
        bgPaint.setARGB(255, 50, 50, 50);
        speedTextPaint = new Paint();
        speedTextPaint.setTextAlign(Paint.Align.CENTER);
        speedTextPaint.setAntiAlias(true);
        // The needle is a thin taper pointing straight up from just above the pivot (148,148) to
        // y=12. A rotation of 0 degrees therefore aims it at twelve o'clock, and onDraw rotates it
        // about that pivot. The path is left open, and filling closes it implicitly.
        needlePath = new Path();
        needlePath.moveTo(142*scale, 136*scale);
        needlePath.lineTo(146*scale, 12*scale);
        needlePath.lineTo(150*scale, 12*scale);
        needlePath.lineTo(154*scale, 136*scale);
        hubPaint = new Paint();
        hubPaint.setStyle(Paint.Style.STROKE);
        hubPaint.setStrokeWidth(5f);
        hubPaint.setColor(MainActivity.overspeedColor);
        hubPaint.setAntiAlias(true);
        needleFillPaint = new Paint();
        needleFillPaint.setColor(MainActivity.overspeedColor);
        needleFillPaint.setAntiAlias(true);
        // These two ellipses give the bar its curve. The outer one is centred at (320,210) and the
        // inner one at (280,220), both before scaling.
        outerBounds = new RectF(0.0f, 0.0f, 640.0f * scale, 420.0f * scale);
        innerBounds = new RectF(0.0f, 60.0f * scale, 560.0f * scale, 380.0f * scale);
        gaugePath = new Path();
        clipPath = new Path();
        // Starts at the bar's lower-left tip and adds a small bevel before the outer arc. Because
        // arcTo is given false for forceMoveTo, each arc is joined to the previous point by a
        // straight line.
        gaugePath.moveTo(35*scale, 142*scale);
        gaugePath.lineTo(31*scale, 142*scale);
        gaugePath.lineTo(22*scale, 135*scale);
        gaugePath.lineTo(22*scale, 131*scale);
        // On the outer ellipse, 208 degrees lands near (37,111) and 256 degrees near (243,6), so
        // the outer arc spans the top edge of the bar.
        gaugePath.arcTo(outerBounds, 208.0f, 48.0f);
        gaugePath.lineTo(299*scale, 60*scale);
        // Starts at 270 degrees, which is (280,60) on the inner ellipse, and sweeps back 61
        // degrees to about (35,142). That is where the path began, so the fill encloses the band
        // between the two arcs.
        gaugePath.arcTo(innerBounds, 270.0f, -61.0f);
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(false);
        // A stroke width of 0 draws a one-pixel hairline whatever the scale.
        outlinePaint.setStrokeWidth(0f);
        outlinePaint.setColor(0xFF999999);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        speedPaint = new Paint();
        speedPaint.setAntiAlias(true);
        speedPaint.setTextSize(60.0f * scale);
        speedPaint.setTextAlign(Paint.Align.RIGHT);
        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setColor(MainActivity.speedColor);
        unitPaint.setTextSize(20.0f * scale);
        unitPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setTextSize(18.0f * scale);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The ring arc is stroked 21*scale wide and centred on these bounds, so it covers a band
        // along the dial's outer edge.
        ringBounds = new RectF(16.5f * scale, 16.5f * scale, 279f * scale, 280.0f * scale);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(scale * 21);
        innerRingBounds = new RectF(scale * 63, scale * 47, scale * 252, scale * 238);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(scale * 6.0f);
    }

    /**
     * Invalidates so the new text shows on the next frame. Only the bar gauge draws this label.
     */
    public void setUnitLabel(String s)
    {
        unitLabel = s;
        invalidate();
    }

    /**
     * Only bar label modes 3, 4 and 5 are resolved here from string resources. Any other mode
     * leaves the current text as it is, for example text set through setUnitLabel.
     */
    public void updateLabel()
    {
        switch (MainActivity.barLabel) {
            case 3:
                unitLabel = getResources().getString(R.string.elevation);
                break;
            case 4:
                unitLabel = getResources().getString(R.string.accuracy);
                break;
            case 5:
                unitLabel = getResources().getString(R.string.local_time);
                break;
        }
        invalidate();
    }

    /**
     * Picks the dial artwork for the current style, unit, colour and alternate-face setting. For
     * styles 0 and 1 it also sets maxValue, which the bar gauge uses to scale its fill. A unit or
     * colour index outside the handled cases leaves the previous bitmap in place.
     */
    public void updateDial()
    {
        // Styles 0 and 1 share a branch, so the bar style also loads a dial bitmap and resets
        // maxValue, even though onDraw never draws that bitmap for style 1.
        switch (MainActivity.gaugeStyle) {
            case 0:
            case 1:
                switch (MainActivity.speedUnit)
                {
                    case 0:
                        switch (MainActivity.dialColor) {
                            case 0:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_mph_alt_gray : R.drawable.speedo_mph_def_gray)).getBitmap();
                                break;
                            case 1:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_mph_alt_red : R.drawable.speedo_mph_def_red)).getBitmap();
                                break;
                            case 2:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_mph_alt_green : R.drawable.speedo_mph_def_green)).getBitmap();
                                break;
                            case 3:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_mph_alt_blue : R.drawable.speedo_mph_def_blue)).getBitmap();
                                break;
                        }
                        // These maxima match the needle caps in onDraw: 150 mph, 240 km/h and 60
                        // knots. They replace any custom maximum stored earlier, until the next
                        // bar-style draw applies it again.
                        maxValue = 150.0;
                        break;
                    case 1:
                        switch (MainActivity.dialColor) {
                            case 0:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_kph_alt_gray : R.drawable.speedo_kph_def_gray)).getBitmap();
                                break;
                            case 1:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_kph_alt_red : R.drawable.speedo_kph_def_red)).getBitmap();
                                break;
                            case 2:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_kph_alt_green : R.drawable.speedo_kph_def_green)).getBitmap();
                                break;
                            case 3:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_kph_alt_blue : R.drawable.speedo_kph_def_blue)).getBitmap();
                                break;
                        }
                        maxValue = 240.0;
                        break;
                    case 2:
                        switch (MainActivity.dialColor) {
                            case 0:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_knots_alt_gray : R.drawable.speedo_knots_def_gray)).getBitmap();
                                break;
                            case 1:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_knots_alt_red : R.drawable.speedo_knots_def_red)).getBitmap();
                                break;
                            case 2:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_knots_alt_green : R.drawable.speedo_knots_def_green)).getBitmap();
                                break;
                            case 3:
                                dialBitmap = ((BitmapDrawable) getResources().getDrawable(MainActivity.alternateDial ? R.drawable.speedo_knots_alt_blue : R.drawable.speedo_knots_def_blue)).getBitmap();
                                break;
                        }
                        maxValue = 60.0;
                        break;
                }
                break;
            // The hybrid style needs a second bitmap, the notch overlay, which onDraw paints over
            // the ring arc. Styles 2 and 3 do not change maxValue.
            case 2:
                switch (MainActivity.speedUnit)
                {
                    case 0:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_speedo_mph)).getBitmap();
                        notchBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_notches_mph)).getBitmap();
                        break;
                    case 1:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_speedo_kph)).getBitmap();
                        notchBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_notches_kph)).getBitmap();
                        break;
                    case 2:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_speedo_knots)).getBitmap();
                        notchBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hybrid_notches_knots)).getBitmap();
                        break;
                }
                break;
            // The legacy style uses a single dial bitmap, and its arc is drawn beneath nothing
            // else.
            case 3:
                switch (MainActivity.speedUnit) {
                    case 0:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.legacy_speedo_mph)).getBitmap();
                        break;
                    case 1:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.legacy_speedo_kph)).getBitmap();
                        break;
                    case 2:
                        dialBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.legacy_speedo_knots)).getBitmap();
                        break;
                }
                break;
        }
        // Redraws right away so the new artwork replaces the old one.
        invalidate();
    }

    /**
     * Draws one frame for the current style. The factors 2.2369, 3.6 and 1.9438 convert metres per
     * second to mph, km/h and knots. A rawSpeed of -1 shows "---" and skips the needle travel or
     * the fill.
     */
    @Override

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        switch (MainActivity.gaugeStyle) {
            case 0:
                // The dial is drawn before save, so only the hub and needle below are rotated.
                canvas.drawBitmap(dialBitmap,0,0,bgPaint);
                canvas.save();
                // Needle position in the selected unit, capped at the dial maximum; slightly below zero without a speed
                float needleSpeed;
                switch (MainActivity.speedUnit) {
                    case 0:
                        // -0.01 parks the needle a hair below the zero mark when no speed is
                        // known.
                        needleSpeed = -0.01f;
                        if (rawSpeed != -1f) {
                            needleSpeed = rawSpeed * 2.2369f;
                            if (needleSpeed > 150f)
                                needleSpeed = 150f;
                        }
                        // The needle turns 1.5 degrees per mph from -112.5 degrees, so 150 mph
                        // lands at +112.5. For example, 30 m/s is 67.1 mph, which gives 100.7 -
                        // 112.5 = -11.8 degrees.
                        canvas.rotate((needleSpeed*1.5f)-112.5f,148*scale,148*scale);
                        break;
                    case 1:
                        needleSpeed = -0.01f;
                        if (rawSpeed != -1f) {
                            needleSpeed = rawSpeed * 3.6f;
                            if (needleSpeed > 240f) {
                                needleSpeed = 240f;
                            }
                        }
                        // The needle turns 0.9 degrees per km/h from -108 degrees, so 240 km/h
                        // lands at +108 degrees.
                        canvas.rotate((needleSpeed*.9f)-108f,148*scale,148*scale);
                        break;
                    case 2:
                        needleSpeed = -0.01f;
                        if (rawSpeed != -1f) {
                            needleSpeed = rawSpeed * 1.9438f;
                            if (needleSpeed > 60f)
                                needleSpeed = 60f;
                        }
                        // The needle turns 3.6 degrees per knot from -108 degrees, so 60 knots
                        // also lands at +108 degrees.
                        canvas.rotate((needleSpeed*3.6f)-108f,148*scale,148*scale);
                        break;
                }
                // The hub circle is centred on the pivot, so the rotation does not move it.
                canvas.drawCircle(148*scale,148*scale,13*scale,hubPaint);
                canvas.drawPath(needlePath,needleFillPaint);
                // Undoes the rotation so the next frame starts from an unrotated canvas.
                canvas.restore();
                break;
            case 1:
                // The fill colour is read on every frame, so a colour change needs only an
                // invalidate.
                fillPaint.setColor(MainActivity.gaugeColor);
                float barSpeed;
                switch (MainActivity.speedUnit) {
                    case 0:
                        // With no speed, rawSpeed is -1 and these give small negative values. The
                        // readout still shows "---" and the fill is skipped further down.
                        barSpeed = rawSpeed * 2.2369f;
                        break;
                    case 1:
                        barSpeed = rawSpeed * 3.6f;
                        break;
                    case 2:
                        barSpeed = rawSpeed * 1.9438f;
                        break;
                    // An unknown unit index gives a speed of 0.
                    default:
                        barSpeed = 0f;
                        break;
                }
                // The cast truncates toward zero, so 29.9 becomes 29. The overspeed check compares
                // this truncated value.
                speedValue = (int) barSpeed;
                if (MainActivity.overspeedAlert && speedValue > speedLimit)
                    speedPaint.setColor(MainActivity.overspeedColor);
                else
                    speedPaint.setColor(MainActivity.useThemeColors ? MainActivity.themeTextColor : MainActivity.speedColor);
                // Three-digit speeds use a smaller font so they fit left of the right-aligned
                // anchor.
                speedPaint.setTextSize(speedValue >= 100 ? 54*scale : 60*scale);
                labelPaint.setColor(MainActivity.useThemeColors ? MainActivity.themeSecondaryTextColor : Color.LTGRAY);
                // Text is right-aligned, so x is where the digits end. The mph layout ends its
                // digits 6 units further right than the other units.
                canvas.drawText(rawSpeed != -1f ? Integer.toString(speedValue) : "---", MainActivity.speedUnit == 0 ? 246*scale : 240*scale, 138*scale, speedPaint);
                canvas.drawText(MainActivity.unitCaptions[MainActivity.speedUnit], 300*scale, 110*scale, unitPaint);
                canvas.drawText(unitLabel, 20*scale, 20*scale, labelPaint);
                // A custom maximum overwrites the field and stays there until updateDial resets
                // it.
                if (MainActivity.customMax)
                    maxValue = MainActivity.customMaxValue;
                if (rawSpeed != -1f)
                {
                    // Maps speed to the clip edge, running from -130 at zero to 225 at maxValue.
                    // At zero, the slanted edge crosses y=135 at about x=22.6, which is the bar's
                    // left tip. At maxValue, it reaches about x=242 at y=6, which is the end of
                    // the outer arc.
                    fillEdgeOffset = (-130f + ((barSpeed/maxValue) * 355f));
                    canvas.save();
                    clipPath.reset();
                    // The clip is a slanted quadrilateral from the left edge to the fill edge. Its
                    // right side runs from fillEdgeOffset at the top to fillEdgeOffset + 200 at the
                    // bottom, so the fill boundary leans with the curved shape.
                    clipPath.setLastPoint(0 , 180*scale);
                    // On an empty path, setLastPoint acts as a moveTo, which starts the
                    // quadrilateral at its bottom-left corner.
                    clipPath.lineTo(0, -10*scale);
                    clipPath.lineTo((int)(fillEdgeOffset)*scale, -10*scale);
                    clipPath.lineTo((int)((fillEdgeOffset + 200.0)*scale), 180*scale);
                    clipPath.lineTo(0, 180*scale);
                    // If the canvas rejects path clipping, the exception is only logged. The fill
                    // below then covers the whole bar.
                    try {
                        canvas.clipPath(clipPath);
                    }
                    catch (UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                    // The fill is clipped to the quadrilateral, and restore removes the clip
                    // before the outline is drawn.
                    canvas.drawPath(gaugePath, fillPaint);
                    canvas.restore();
                }
                // The outline is drawn unclipped over the whole shape, so the unfilled part of the
                // bar stays visible.
                canvas.drawPath(gaugePath, outlinePaint);
                break;
            case 2:
                // The notch overlay is drawn last in this branch, so it sits above the ring arc.
                canvas.drawBitmap(dialBitmap,0,0,bgPaint);
                ringPaint.setColor(MainActivity.gaugeColor);
                switch (MainActivity.speedUnit) {
                    case 0:
                        // The speed is truncated to whole units. With no speed it becomes -2, -3
                        // or -1, depending on the unit.
                        speedValue = (int) (rawSpeed * 2.2369f);
                        break;
                    case 1:
                        speedValue = (int) (rawSpeed * 3.6f);
                        break;
                    case 2:
                        speedValue = (int) (rawSpeed * 1.9438f);
                        break;
                }
                // The font is 70 for "---", 80 for three digits and 90 otherwise, all times scale.
                speedTextPaint.setTextSize(rawSpeed != -1f ? speedValue >= 100 ? 80*scale : 90*scale : 70*scale);
                if (MainActivity.overspeedAlert && speedValue > speedLimit)
                    speedTextPaint.setColor(MainActivity.overspeedColor);
                else
                    speedTextPaint.setColor(MainActivity.useThemeColors ? MainActivity.themeTextColor : MainActivity.speedColor);
                float speedx;
                float speedy;
                switch (MainActivity.speedUnit) {
                    case 0:
                        speedx = speedValue >= 100 ? 146.0f : 148.0f;
                        speedy = speedValue >= 100 ? 190.0f : 192.0f;
                        break;
                    default:
                        // When speeds reach three digits, only the km/h layout shifts left. Knots
                        // keep x=148.
                        speedx = (MainActivity.speedUnit == 1 && speedValue >= 100 ? 142.0f : 148.0f);
                        speedy = (speedValue >= 100 ? 184.0f : 186.0f);
                        break;
                }
                canvas.drawText(rawSpeed != -1f ? Integer.toString(speedValue) : "---", speedx*scale, speedy*scale, speedTextPaint);
                if (rawSpeed != -1f)
                {
                    switch (MainActivity.speedUnit) {
                        case 0:
                            // The mph arc starts at 157 degrees and grows 1.5 degrees per mph. At
                            // 150 mph or more it is fixed at 226 degrees. For example, 100 mph
                            // draws 150 degrees.
                            canvas.drawArc(ringBounds, 157.0f, speedValue >= 150 ? 226.0f : (float) (speedValue * 1.5),false,ringPaint);
                            break;
                        case 1:
                            // The km/h arc starts at 162 degrees and grows 0.9 degrees per km/h,
                            // reaching 216 degrees at 240 km/h. For example, 100 km/h draws 90
                            // degrees.
                            canvas.drawArc(ringBounds, 162.0f, speedValue >= 240 ? 216.0f : (float) (speedValue * 0.9),false,ringPaint);
                            break;
                        case 2:
                            // The knots arc grows 3.6 degrees per knot, reaching 216 degrees at 60
                            // knots.
                            canvas.drawArc(ringBounds, 162.0f, speedValue >= 60 ? 216.0f : (float) (speedValue * 3.6),false,ringPaint);
                            break;
                    }
                }
                // Drawing the notches after the arc keeps the scale marks on top of the coloured
                // ring.
                canvas.drawBitmap(notchBitmap,0,0,bgPaint);
                break;
            case 3:
                // The legacy style has no overlay, so the arc drawn below is the top layer.
                canvas.drawBitmap(dialBitmap,0,0,bgPaint);
                arcPaint.setColor(MainActivity.gaugeColor);
                switch (MainActivity.speedUnit) {
                    case 0:
                        speedValue = (int) (rawSpeed * 2.2369f);
                        break;
                    case 1:
                        speedValue = (int) (rawSpeed * 3.6f);
                        break;
                    case 2:
                        speedValue = (int) (rawSpeed * 1.9438f);
                        break;
                }
                if (MainActivity.overspeedAlert && speedValue > speedLimit)
                    speedTextPaint.setColor(MainActivity.overspeedColor);
                else
                    speedTextPaint.setColor(MainActivity.useThemeColors ? MainActivity.themeTextColor : MainActivity.speedColor);
                // The larger font, 100*scale, is used below 100. That includes the no-speed case,
                // where speedValue is negative.
                speedTextPaint.setTextSize(speedValue < 100 ? 100*scale : 90*scale);
                canvas.drawText(rawSpeed != -1f ? Integer.toString(speedValue) : "---", (speedValue >= 100 ? 158 : 160)*scale, 176*scale, speedTextPaint);
                if (rawSpeed != -1f) {
                    switch (MainActivity.speedUnit) {
                        case 0:
                            // The mph arc grows 1.35 degrees per mph. Below 160 mph it stays at
                            // most 214.65 degrees, and from 160 on it is fixed at 217 degrees.
                            canvas.drawArc(innerRingBounds, 162.0f, speedValue < 160 ? (float)(speedValue * 1.35) : 217.0f, false, arcPaint);
                            break;
                        case 1:
                            // The km/h arc grows 0.9 degrees per km/h. From 240 on it is fixed at
                            // 217 degrees, one degree past 240 * 0.9 = 216.
                            canvas.drawArc(innerRingBounds, 162.0f, speedValue >= 240 ? 217.0f : (float)(speedValue * 0.9), false, arcPaint);
                            break;
                        case 2:
                            canvas.drawArc(innerRingBounds, 162.0f, speedValue >= 60 ? 217.0f : (float)(speedValue * 3.6), false, arcPaint);
                            break;
                    }
                }
                break;
        }
    }
}
