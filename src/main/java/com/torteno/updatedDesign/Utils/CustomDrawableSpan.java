/*
 * Text span that draws a spinning white circular progress indicator in place of characters within
 * the given View's text. newInstance builds and starts the drawable, links its invalidations to
 * the View so each animation frame redraws it, and wraps it in a span. getSize reserves width and
 * line height for the drawable, and draw centres it vertically on the text. The drawable sits in a
 * static field, so every instance uses the one created most recently.
 */
package com.torteno.updatedDesign.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class CustomDrawableSpan extends ImageSpan {

    private static CircularProgressDrawable progressDrawable;

    public CustomDrawableSpan(Drawable drawable) {
        super(drawable);
    }

    public static CustomDrawableSpan newInstance(Context context, View btn) {
        progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        progressDrawable.setColorSchemeColors(Color.WHITE);
        // The square's side is the ring's outer diameter, e.g. stroke 5 and radius 7.5 give 2 ×
        // 12.5 = 25 px.
        int size = (int) (2 * (progressDrawable.getStrokeWidth() +
                progressDrawable.getCenterRadius()));
        progressDrawable.setBounds(0, 0, size, size);
        progressDrawable.start();
        // Each animation frame calls invalidateDrawable, which redraws the View; scheduling calls
        // are ignored.
        Drawable.Callback callback = new Drawable.Callback() {

            @Override
            public void invalidateDrawable(Drawable drawable) {
                btn.invalidate();
            }

            @Override
            public void scheduleDrawable(Drawable drawable, Runnable runnable, long l) {

            }

            @Override
            public void unscheduleDrawable(Drawable drawable, Runnable runnable) {

            }
        };

        progressDrawable.setCallback(callback);
        return new CustomDrawableSpan(progressDrawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect d = progressDrawable.getBounds();
        // Read the font metrics set by the Android system
        Paint.FontMetricsInt fm2 = paint.getFontMetricsInt();
        int fontHeight = fm2.bottom - fm2.top;
        int drHeight = d.bottom - d.top;
        // Determine the height of the drawable and set as the maximum of the two
        int size = (drHeight > fontHeight) ? drHeight : fontHeight;
        int centreY = fm2.top + (fontHeight / 2);
        if (fm != null) {
            fm.ascent = centreY - (size / 2);
            fm.descent = centreY + (size / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }

        // The width comes from the drawable alone, whatever the text is.
        return d.width();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();

        // Draw a Drawable inside the span
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int size = metrics.bottom - metrics.top;
        // Translate the drawable so we can draw it on the current span
        canvas.translate(x, y + metrics.bottom - (size / 2) -
                progressDrawable.getDirtyBounds().height() / 2);

        progressDrawable.draw(canvas);
        canvas.restore();
    }
}
