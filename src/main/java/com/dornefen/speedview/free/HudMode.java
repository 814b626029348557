/*
 * A custom View that draws a large speed readout and, optionally, distance, heading and elevation
 * lines. It takes a raw speed in metres per second (rawSpeed), label strings (setLabels) and a
 * limit (setSpeedLimit). On each draw it reads MainActivity's static settings (unit, orientation,
 * mirror and detail flags, colours, tallLayout) to convert the speed and choose text size, colour
 * and one of five layouts. While rawSpeed keeps its initial -1, it draws "---" and the resource
 * label strings instead of the set values.
 */
package com.dornefen.speedview.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.common.text.format.TextFormatter;

public class HudMode extends View {
    /**
     * The paints are created once in the constructor; their colours, and the speed text size, are
     * set again on every onDraw.
     */
    public Paint backgroundPaint, speedPaint, distancePaint, headingPaint;
    /**
     * Read once when the view is created, so later changes to MainActivity.scaleFactor do not
     * reach this view.
     */
    public float textScale = MainActivity.scaleFactor;
    /**
     * Recomputed from rawSpeed at the start of every onDraw and truncated by the int cast, not
     * rounded.
     */
    public int speed;
    /**
     * The overspeed colour applies only when speed is strictly greater than this value.
     */
    public int speedLimit;

    /**
     * The conversion factors in onDraw treat this as metres per second; -1 is the value that
     * switches the view to its "---" display.
     */
    public float rawSpeed = -1;

    /**
     * These initializers run after super(context, attrs, 0) returns, so getResources() already has
     * a context here.
     */
    public String distanceLabel = getResources().getString(R.string.distance),
            headingLabel = getResources().getString(R.string.heading),
            elevationLabel = getResources().getString(R.string.elevation);

    /**
     * All three labels are replaced together, and they are drawn only while rawSpeed is not -1.
     */
    public void setLabels(String distance, String heading, String elevation) {
        distanceLabel = distance;
        headingLabel = heading;
        elevationLabel = elevation;
    }

    public void setSpeedLimit(int limit) {
        speedLimit = limit;
    }

    public HudMode(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        backgroundPaint = new Paint();
        backgroundPaint.setARGB(255, 50, 50, 50);

        speedPaint = new Paint();
        speedPaint.setTextAlign(Paint.Align.CENTER);
        speedPaint.setAntiAlias(true);

        distancePaint = new Paint();
        distancePaint.setTextAlign(Paint.Align.CENTER);
        distancePaint.setTextSize(48 * textScale);
        distancePaint.setAntiAlias(true);

        headingPaint = new Paint();
        headingPaint.setTextAlign(Paint.Align.CENTER);
        // The heading paint also draws the elevation line.
        headingPaint.setTextSize(36 * textScale);
        headingPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each frame converts the speed, then sizes it: 200 times textScale, shrinking to 180
        // (orientation 0) or 160 for speeds of 100 and up. The overspeed colour wins over the
        // theme colour, which wins over speedColor.
        super.onDraw(canvas);

        // speed calculation
        switch (MainActivity.speedUnit) {
            // For rawSpeed 10: mph gives 22 (22.369 truncated), kph gives 36, knots gives 19. If
            // speedUnit is any other value, speed keeps its value from the previous frame.
            case 0:
                // mph
                speed = (int) (rawSpeed * 2.2369f);
                break;
            case 1:
                // kph
                speed = (int) (rawSpeed * 3.6f);
                break;
            case 2:
                // knots
                speed = (int) (rawSpeed * 1.9438f);
                break;
        }

        // set speed text size
        if (speed >= 100)
            if (MainActivity.orientation == 0)
                speedPaint.setTextSize(180 * textScale);
            else
                speedPaint.setTextSize(160 * textScale);
        else
            speedPaint.setTextSize(200 * textScale);

        // set speed color
        if (MainActivity.overspeedAlert && speed > speedLimit)
            speedPaint.setColor(MainActivity.overspeedColor);
        else if (MainActivity.useThemeColors)
            speedPaint.setColor(MainActivity.themeTextColor);
        else
            speedPaint.setColor(MainActivity.speedColor);

        // secondary text color
        distancePaint.setColor(MainActivity.useThemeColors ? MainActivity.themeSecondaryTextColor : Color.LTGRAY);
        // Both detail paints share one colour: the theme secondary colour or light grey.
        headingPaint.setColor(MainActivity.useThemeColors ? MainActivity.themeSecondaryTextColor : Color.LTGRAY);

        // mirrored drawing: the canvas is rotated and flipped horizontally
        if (MainActivity.mirrorMode) {
            // The 180-degree rotation about the centre plus the x flip maps a drawn point (x, y)
            // to screen (w + x, h - y). So x values here are negative: for example, -w/2 lands at
            // w/2, and text appears upside down.
            canvas.rotate(180, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.scale(-1, 1);
            if (MainActivity.mirrorShowDetails) {
                if (MainActivity.orientation != 0) {
                    // The screen layout is the reverse of the unmirrored one: the speed sits at
                    // w/3.7 and the labels at w - w/3.9. With t = -ascent - descent, the baseline
                    // (h + t)/2 maps to (h - t)/2 on screen, which centres the flipped digits.
                    canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", -(canvas.getWidth() - (canvas.getWidth() / 3.7f)), canvas.getHeight() - ((canvas.getHeight() - (int) (-speedPaint.ascent() - speedPaint.descent())) / 2), speedPaint);
                    canvas.drawText(rawSpeed != -1 ? distanceLabel : getResources().getString(R.string.distance), -(canvas.getWidth() / 3.9f), canvas.getHeight() * 0.25f, distancePaint);
                    canvas.drawText(rawSpeed != -1 ? headingLabel : getResources().getString(R.string.heading), -(canvas.getWidth() / 3.9f), canvas.getHeight() * 0.55f, headingPaint);
                    canvas.drawText(rawSpeed != -1 ? elevationLabel : getResources().getString(R.string.elevation), -(canvas.getWidth() / 3.9f), canvas.getHeight() * 0.85f, headingPaint);
                } else {
                    // Example: h = 2000, t = 200, not tallLayout: y = 2000 - 2200/1.95 ≈ 872
                    // before the mirror.
                    canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", -(canvas.getWidth() / 2), canvas.getHeight() - ((canvas.getHeight() + (int) (-speedPaint.ascent() - speedPaint.descent())) / (MainActivity.tallLayout ? 1.85f : 1.95f)), speedPaint);
                    canvas.drawText(rawSpeed != -1 ? distanceLabel : getResources().getString(R.string.distance), -(canvas.getWidth() / 2), canvas.getHeight() * 0.55f, distancePaint);
                    canvas.drawText(rawSpeed != -1 ? headingLabel : getResources().getString(R.string.heading), -(canvas.getWidth() / 2), canvas.getHeight() * 0.75f, headingPaint);
                    canvas.drawText(rawSpeed != -1 ? elevationLabel : getResources().getString(R.string.elevation), -(canvas.getWidth() / 2), canvas.getHeight() * 0.95f, headingPaint);
                }
            } else
                canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", -(canvas.getWidth() / 2), canvas.getHeight() - ((canvas.getHeight() - (int) (-speedPaint.ascent() - speedPaint.descent())) / 2), speedPaint);
        } else if (MainActivity.showDetails)
            if (MainActivity.orientation != 0) {
                // Example: w = 1400 puts the speed at x = 1000 and the labels at x = 350. The
                // speed baseline (h + t)/2 centres digits of height t; for h = 1000 and t = 200,
                // the baseline is at 600.
                canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", canvas.getWidth() - (canvas.getWidth() / 3.5f), canvas.getHeight() - ((canvas.getHeight() - (int) (-speedPaint.ascent() - speedPaint.descent())) / 2), speedPaint);
                canvas.drawText(rawSpeed != -1 ? distanceLabel : getResources().getString(R.string.distance), canvas.getWidth() / 4f, canvas.getHeight() * 0.25f, distancePaint);
                canvas.drawText(rawSpeed != -1 ? headingLabel : getResources().getString(R.string.heading), canvas.getWidth() / 4f, canvas.getHeight() * 0.55f, headingPaint);
                canvas.drawText(rawSpeed != -1 ? elevationLabel : getResources().getString(R.string.elevation), canvas.getWidth() / 4f, canvas.getHeight() * 0.85f, headingPaint);
            } else {
                // Example: h = 2000, t = 200, not tallLayout: y = 2000 - 2200/1.85 ≈ 811.
                canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", canvas.getWidth() / 2, canvas.getHeight() - ((canvas.getHeight() + (int) (-speedPaint.ascent() - speedPaint.descent())) / (MainActivity.tallLayout ? 1.9f : 1.85f)), speedPaint);
                // tallLayout moves the three detail lines down from 0.5/0.7/0.9 to 0.55/0.75/0.95
                // of the height.
                canvas.drawText(rawSpeed != -1 ? distanceLabel : getResources().getString(R.string.distance), canvas.getWidth() / 2, canvas.getHeight() * (MainActivity.tallLayout ? 0.55f : 0.5f), distancePaint);
                canvas.drawText(rawSpeed != -1 ? headingLabel : getResources().getString(R.string.heading), canvas.getWidth() / 2, canvas.getHeight() * (MainActivity.tallLayout ? 0.75f : 0.7f), headingPaint);
                canvas.drawText(rawSpeed != -1 ? elevationLabel : getResources().getString(R.string.elevation), canvas.getWidth() / 2, canvas.getHeight() * (MainActivity.tallLayout ? 0.95f : 0.9f), headingPaint);
            }
        else
            canvas.drawText(rawSpeed != -1 ? TextFormatter.newBuilder("").append(speed).toString() : "---", canvas.getWidth() / 2, canvas.getHeight() - ((canvas.getHeight() - (int) (-speedPaint.ascent() - speedPaint.descent())) / 2), speedPaint);
    }
}
