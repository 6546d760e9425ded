/*
 * Shows a getting-started screen with a back button that closes it, a link that opens
 * TutorialActivity, and a downward swipe that also closes it. Opening and closing play custom
 * transition animations.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

public class GetStartActivity extends BaseActivity {
    private ImageButton backButton;
    private TextView tutorialButton;
    private RelativeLayout rootLayout;
    private int[] screenLocation = new int[2];

    private float touchDownX = 0, touchUpX = 0;
    private float touchDownY = 0, touchUpY = 0;

    private void setupListeners() {
        backButton = (ImageButton) findViewById(R.id.ib_back2);
        tutorialButton = (TextView) findViewById(R.id.tv_view_tutorial);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_get_started_content);

        backButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                finish();
            }
        });

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, TutorialActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Every close path goes through finish, so the exit animation plays for the button and for the
     * swipe alike.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 2130771980);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the enter animation for this screen's opening.
        overridePendingTransition(2130771981, 2130771982);
        super.onCreate(savedInstanceState);
        setContentView(2131427365);
        setupListeners();
        initExtras();
    }

    /**
     * Receives only touches that no child view consumes. Only a downward drag of more than 100
     * closes the screen: for example, down at y 200 and up at y 350 gives 150 and finishes. Upward
     * drags over 50 are tested first and do nothing, as do horizontal drags.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            rootLayout.getLocationOnScreen(screenLocation);
            int contentWidth = rootLayout.getWidth();
            int contentHeight = rootLayout.getHeight();

        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = event.getX();
            touchUpY = event.getY();
            if (touchDownY - touchUpY > 50) {

            } else if (touchUpY - touchDownY > 100) {
                finish();
            } else if (touchDownX - touchUpX > 50) {

            } else if (touchUpX - touchDownX > 50) {

            } else {
                // Not enough movement
            }
        }

        return super.onTouchEvent(event);
    }

    private void initExtras()
    {

    }
}
