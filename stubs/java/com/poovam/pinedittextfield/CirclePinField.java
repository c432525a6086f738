/*
 * Working replacement for CirclePinField of the library com.poovam.pinedittextfield, which no reachable
 * registry serves: a PinField that draws a circle per field, filled once that field holds a character (the
 * characters themselves stay hidden, as for a PIN).
 */
package com.poovam.pinedittextfield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CirclePinField extends PinField {
    public CirclePinField(Context context) {
        super(context);
    }

    public CirclePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawField(Canvas canvas, float left, float top, Character c) {
        float radius = fieldSize / 2f - fieldPaint.getStrokeWidth();
        fieldPaint.setStyle(c != null ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawCircle(left + fieldSize / 2f, top + fieldSize / 2f, radius, fieldPaint);
    }
}
