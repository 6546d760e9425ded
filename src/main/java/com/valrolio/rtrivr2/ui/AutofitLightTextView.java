/*
 * AutofitTextView whose every constructor ends by setting the fonts/trebuc.ttf asset as its
 * typeface, so inflated and code-created views get the same face.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class AutofitLightTextView extends AutofitTextView {

    public AutofitLightTextView(Context context) {
        super(context);
        applyFont();
    }

    public AutofitLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public AutofitLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Reads the asset anew for each instance; no Typeface is cached or shared.
     */
    private void applyFont() {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/trebuc.ttf");
        setTypeface(face);
    }
}
