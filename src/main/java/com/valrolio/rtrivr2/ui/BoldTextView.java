/*
 * TextView whose three constructors each finish by loading fonts/trebucbd.ttf from assets and
 * setting it as the typeface.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BoldTextView extends TextView {

    public BoldTextView(Context context) {
        super(context);
        applyBoldFont();
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldFont();
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBoldFont();
    }

    /**
     * A new Typeface is created from the asset for every instance; nothing is cached.
     */
    private void applyBoldFont() {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/trebucbd.ttf");
        setTypeface(face);
    }
}
