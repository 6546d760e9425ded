/*
 * Builds the first launch screen once and caches it, so repeated createContentView calls return
 * the same view. Its next image asks the hosting activity to switch fragments, passing the tags
 * fragment2 and fragment3.
 */
package com.valrolio.rtrivr2.fragment;

import android.view.View;
import android.widget.ImageView;

import com.valrolio.rtrivr2.R;

public class LaunchingFragment1 extends BaseFragment {
    private View rootView;

    @Override
    public View createContentView() {
        // Inflation and listener setup happen only on the first call.
        if (rootView == null) {
            final View.OnClickListener nextListener = new NextFragmentListener();
            rootView = View.inflate(activity, R.layout.layout_launching_1, null);
            ((ImageView) rootView.findViewById(R.id.layout_launching_1_next)).setOnClickListener(nextListener);
        }

        return rootView;
    }

    class NextFragmentListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            activity.switchFragment("fragment2", "fragment3");
        }
    }
}
