// Stand-in for RadioRealButton's co.ceryle.radiorealbutton.RadioRealButtonGroup: a row of RadioRealButtons of
// which one at a time is chosen. A click on a button chooses it; the listener hears of each change of choice.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition);
    }

    private OnPositionChangedListener onPositionChangedListener;
    private int position = -1;

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioRealButton) {
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = buttons().indexOf(v);
                    if (index >= 0) {
                        setPosition(index, true);
                    }
                }
            });
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.onPositionChangedListener = listener;
    }

    /**
     * Chooses the button at the position (out of range: none). A change of choice reaches the listener; the
     * stand-in draws no animation either way.
     */
    public void setPosition(int position, boolean hasAnimation) {
        List<RadioRealButton> buttons = buttons();
        if (position < 0 || position >= buttons.size()) {
            position = -1;
        }
        int last = this.position;
        this.position = position;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setSelected(i == position);
        }
        if (position != last && position >= 0 && onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChanged(buttons.get(position), position, last);
        }
    }

    private List<RadioRealButton> buttons() {
        List<RadioRealButton> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RadioRealButton) {
                buttons.add((RadioRealButton) getChildAt(i));
            }
        }
        return buttons;
    }
}
