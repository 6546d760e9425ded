/*
 * Checks that a ringtone picked from the settings screen is written to the tag and shown back in
 * settings. SettingsActivity starts CubeRingtoneActivity for a result. The test builds the picker
 * from that same intent, taps a row, and checks the tag's ringtone value. It then feeds the
 * picker's result back to settings by hand and reads the label.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CubeRingtoneActivityTest {

    private PairedTag paired;

    @After
    public void close() {
        paired.close();
    }

    @Test
    public void pickedRingtoneReachesTheTagAndComesBackToSettings() throws InterruptedException {
        paired = new PairedTag();
        // paired.intent carries the tag's extras, so settings opens for that tag.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                paired.intent(SettingsActivity.class)).setup().get();
        PairedTag.idle();
        settings.findViewById(R.id.tv_tag_ringtone).performClick();
        // Tapping the ringtone entry starts the picker for a result; code 102 is the request code
        // the result comes back under.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);

        // Built from the intent settings sent, the picker gets the same extras without the test
        // copying them.
        CubeRingtoneActivity ringtones = Robolectric.buildActivity(CubeRingtoneActivity.class, request.intent).setup().get();
        PairedTag.idle();
        ListView list = ringtones.findViewById(R.id.zListView);
        // Third row (index 2): the tag ends with ringtone 7, the result extra carries 7, and
        // settings then shows the ringtone_3 text.
        list.getChildAt(2).findViewById(R.id.choice_container).performClick();
        PairedTag.idle();
        assertEquals(7, paired.tag.getRingtone());

        ringtones.onBackPressed();
        Intent result = shadowOf(ringtones).getResultIntent();
        assertEquals(7, result.getIntExtra("RingTone", 0));
        // Robolectric does not route the result between two hand-built activities, so it is
        // delivered to settings directly.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(settings.getString(R.string.ringtone_3), ((TextView) settings.findViewById(R.id.tv_tag_ringtone)).getText().toString());
    }
}
