/*
 * TextView that loads fonts/trebuc.ttf from assets in each constructor and sets it as its
 * typeface.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LightTextView extends TextView {

    public LightTextView(Context context) {
        super(context);
        applyFont();
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Each instance reads the asset again; no Typeface is shared.
     */
    private void applyFont() {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/trebuc.ttf");
        setTypeface(face);
    }
}
