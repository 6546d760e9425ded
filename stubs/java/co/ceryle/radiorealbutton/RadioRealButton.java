// Stand-in for RadioRealButton's co.ceryle.radiorealbutton.RadioRealButton: one button of a RadioRealButtonGroup.
// Its label comes from android:text; it shows as selected while it is the group's chosen one.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RadioRealButton extends TextView {

    public RadioRealButton(Context context) {
        this(context, null);
    }

    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}
