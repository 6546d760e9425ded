/*
 * EditText that sets the fonts/trebuc.ttf asset as its typeface in each of its three constructors;
 * EditTextWithDel inherits this before adding its icons.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class LightEditText extends EditText{
    
    public LightEditText(Context context) {
        super(context);
        applyFont();
    }

    public LightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public LightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Creates a new Typeface per instance from the asset.
     */
    private void applyFont() {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/trebuc.ttf");
        setTypeface(face);
    }
}
