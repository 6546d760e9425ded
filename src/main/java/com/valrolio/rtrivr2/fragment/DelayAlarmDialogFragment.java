/*
 * Shows a dialog anchored to the bottom of the screen, full width and one third of the screen
 * tall, holding a scroll picker of alarm delay labels. The device address and starting index are
 * read from the arguments in onCreate, which runs before onCreateDialog, so the picker starts on
 * the index supplied. Each pick updates the index and posts two BleSession events on the default
 * EventBus for that device.
 */
package com.valrolio.rtrivr2.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleSession;
import com.webianks.library.scroll_choice.ScrollChoice;

public class DelayAlarmDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    /**
     * Device address from the arguments, copied into every event this dialog posts.
     */
    private String deviceAddress = "";
    /**
     * Index into alarmDelayLabels. It starts from the arguments and is replaced on each pick.
     */
    private int delayAlarmSelected = 0;
    private Dialog dialog;


    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // getArguments must not return null, so the fragment has to be given a Bundle. A missing
        // int key reads as 0 and a missing string key as null.
        Bundle args = getArguments();
        deviceAddress = args.getString("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS");
        delayAlarmSelected = args.getInt("com.valrolio.rtrivr2.EXTRA_DELAY_ALARM_SELECTED");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.NoBackgroundEdgeToEdge_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delay_alarm);

        // Touching outside the dialog cancels it, and no event is posted in that case.
        dialog.setCanceledOnTouchOutside(true);

        int screenHeight = getScreenHeight(getActivity());
        // Integer division: a 2400-pixel-tall screen gives an 800-pixel dialog.
        int height = screenHeight/3;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = height;

        window.setAttributes(windowParams);


        FrameLayout scrollChoiceParent = dialog.findViewById(R.id.dialog_delay_alarm_scrollchoice_parent);
        ViewGroup.LayoutParams params = scrollChoiceParent.getLayoutParams();
        // The picker's parent frame gets the same height as the window, so the picker fills the
        // whole dialog.
        params.height = windowParams.height;
        scrollChoiceParent.setLayoutParams(params);

        final ScrollChoice scrollChoice = dialog.findViewById(R.id.dialog_delay_alarm_scrollchoice);

        // Loads every label and preselects the index received in the arguments.
        scrollChoice.addItems(BleConstants.alarmDelayLabels, delayAlarmSelected);

        scrollChoice.setOnItemSelectedListener(new ScrollChoice.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ScrollChoice scrollChoice, int position, String name) {

                // Each selection posts two events in this order, differing only in the
                // command text. Both carry the position as status and the label as device
                // name.
                delayAlarmSelected = position;

                BleSession delayChangedEvent = new BleSession();
                delayChangedEvent.setCommand("result change delay alarm");
                delayChangedEvent.setDeviceAddress(deviceAddress);
                delayChangedEvent.setDeviceName(name);
                delayChangedEvent.setStatus(delayAlarmSelected);

                org.greenrobot.eventbus.EventBus.getDefault().post(delayChangedEvent);

                BleSession delayUpdateRequest = new BleSession();
                delayUpdateRequest.setCommand("request update seperation alarm delay");
                delayUpdateRequest.setDeviceAddress(deviceAddress);
                delayUpdateRequest.setDeviceName(name);
                delayUpdateRequest.setStatus(delayAlarmSelected);

                org.greenrobot.eventbus.EventBus.getDefault().post(delayUpdateRequest);
            }
        });

        return dialog;
    }

    @Override
    public void onClick(View view){

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Returns the full height of the default display in pixels, read from its DisplayMetrics.
     */
    private int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


}
