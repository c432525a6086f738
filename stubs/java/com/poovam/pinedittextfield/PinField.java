/*
 * Working replacement for PinField of the library com.poovam.pinedittextfield (pin-edittext-field), which no
 * reachable registry serves. Same package and class names as the library: an EditText that takes at most
 * noOfFields characters (app:noOfFields, 4 by default as in the library) and draws one field per character.
 * Completion is seen, as the app does, through the TextWatcher of the EditText reaching that length.
 */
package com.poovam.pinedittextfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/** Base of {@link SquarePinField} and {@link CirclePinField}. */
public abstract class PinField extends AppCompatEditText {
    private static final int DEFAULT_NO_OF_FIELDS = 4;

    protected int numberOfFields = DEFAULT_NO_OF_FIELDS;
    protected final float fieldSize = dp(40);
    /**
     * Fixed here; the library reads this spacing from app:distanceInBetween.
     */
    protected final float distanceInBetween = dp(12);
    protected final Paint fieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinField(Context context) {
        super(context);
        init(null);
    }

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // app:noOfFields is declared by the app's res (values/attrs_stubs.xml); looked up by name so this
        // stand-in does not depend on the app's R class.
        int attrId = getResources().getIdentifier("noOfFields", "attr", getContext().getPackageName());
        if (attrs != null && attrId != 0) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{attrId});
            numberOfFields = a.getInt(0, DEFAULT_NO_OF_FIELDS);
            a.recycle();
        }
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberOfFields)});
        setSingleLine(true);
        setCursorVisible(false);
        setBackground(null);
        fieldPaint.setStyle(Paint.Style.STROKE);
        fieldPaint.setStrokeWidth(dp(2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getTextSize());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (numberOfFields * fieldSize + (numberOfFields - 1) * distanceInBetween)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) fieldSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText() == null ? "" : getText();
        // The library colours fields from app:fieldColor and app:highlightColor; this stub draws
        // fields and text alike in the text colour.
        fieldPaint.setColor(getCurrentTextColor());
        textPaint.setColor(getCurrentTextColor());
        float totalWidth = numberOfFields * fieldSize + (numberOfFields - 1) * distanceInBetween;
        float startX = (getWidth() - totalWidth) / 2f;
        float top = (getHeight() - fieldSize) / 2f;
        for (int i = 0; i < numberOfFields; i++) {
            float left = startX + i * (fieldSize + distanceInBetween);
            Character c = i < text.length() ? text.charAt(i) : null;
            drawField(canvas, left, top, c);
        }
    }

    /** Draws field number i at (left, top), holding character c or none (null). */
    protected abstract void drawField(Canvas canvas, float left, float top, Character c);

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
