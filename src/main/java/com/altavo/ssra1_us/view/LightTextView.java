/*
 * Text view whose constructors all chain into the three-argument one, which sets the light
 * sans-serif typeface after the superclass has applied the XML attributes, so any typeface from a
 * style or layout is overridden.
 */
package com.altavo.ssra1_us.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** A TextView drawn in the light weight of the system sans-serif font. */
public class LightTextView extends AppCompatTextView {

    public LightTextView(Context context) {
        this(context, null);
    }

    public LightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
