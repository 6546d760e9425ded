/*
 * Builds the third launch screen once and caches it for later calls. Unlike the first two screens,
 * it attaches no click listener to any view, and EmptyClickListener does nothing when clicked.
 */
package com.valrolio.rtrivr2.fragment;

import android.graphics.Point;
import android.view.Display;
import android.view.View;

import com.valrolio.rtrivr2.R;

public class LaunchingFragment3 extends BaseFragment {
    private View rootView;

    @Override
    public View createContentView() {
        // The display size is read only on the first build, together with the inflation.
        if (rootView == null) {
            final View.OnClickListener onClickListener = new EmptyClickListener();
            rootView = View.inflate(activity, R.layout.layout_launching_3, null);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
        }

        return rootView;
    }


    private class EmptyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

        }
    }
}
