/*
 * Builds the second launch screen once and caches it for later createContentView calls. Its next
 * image asks the hosting activity to switch fragments, passing the tags fragment3 and fragment4.
 */
package com.valrolio.rtrivr2.fragment;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.valrolio.rtrivr2.R;

public class LaunchingFragment2 extends BaseFragment {
    private View rootView;

    @Override
    public View createContentView() {
        if (rootView == null) {
            final View.OnClickListener nextListener = new NextFragmentListener();
            rootView = View.inflate(activity, R.layout.layout_launching_2, null);
            ((ImageView) rootView.findViewById(R.id.layout_launching_2_next)).setOnClickListener(nextListener);


            // Reads the default display's size in pixels, only on the first build.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            String sizeText = "LaunchingFragment2 width: " + outSize.x + " " + outSize.y;
        }

        return rootView;
    }

    class NextFragmentListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            activity.switchFragment("fragment3", "fragment4");
        }
    }


}
