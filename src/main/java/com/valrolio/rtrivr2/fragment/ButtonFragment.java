/*
 * Shows one image button whose click asks the host activity to switch from "fragment1" to
 * "fragment2". The content view is inflated once and cached, so later createContentView calls
 * return the same view.
 */
package com.valrolio.rtrivr2.fragment;

import android.view.View;
import android.widget.ImageView;

import com.valrolio.rtrivr2.R;

public class ButtonFragment extends BaseFragment {
   
    private View contentView;
    @Override
    public View createContentView() {
        if (null == contentView) {
            ButtonClickListener buttonClickListener = new ButtonClickListener();
            contentView = View.inflate(activity, R.layout.fragment, null);
            ImageView button = (ImageView) contentView.findViewById(R.id.button);
            button.setOnClickListener(buttonClickListener);
        }
        return contentView;
    }

    class ButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            activity.switchFragment("fragment1", "fragment2");
        }
    }
}
