/*
 * Working replacement for SquarePinField of the library com.poovam.pinedittextfield, which no reachable
 * registry serves: a PinField that draws a square per field with the typed character in it.
 */
package com.poovam.pinedittextfield;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SquarePinField extends PinField {
    public SquarePinField(Context context) {
        super(context);
    }

    public SquarePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquarePinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawField(Canvas canvas, float left, float top, Character c) {
        canvas.drawRect(left, top, left + fieldSize, top + fieldSize, fieldPaint);
        if (c != null) {
            float baseline = top + fieldSize / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(c), left + fieldSize / 2f, baseline, textPaint);
        }
    }
}
