/*
 * Button whose three constructors each load fonts/trebuc.ttf from assets and apply it, so every
 * instance, inflated or built in code, shows that face.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class LightButton extends Button{
    
    public LightButton(Context context) {
        super(context);
        applyFont();
    }

    public LightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public LightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * No caching: each instance reads the asset.
     */
    private void applyFont() {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/trebuc.ttf");
        setTypeface(face);
    }
}
