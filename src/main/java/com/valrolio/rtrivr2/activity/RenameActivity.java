/*
 * A rename screen for one device, which arrives as a parcelable "devAddress" extra. The screen
 * binds BleProfileService while resumed and releases it on pause. The Set button does three
 * things: when the intent carried a non-empty category, it posts a category-change request on
 * EventBus; when a non-blank name was typed, it renames the device through the service; it then
 * moves on to TutorialActivity. The Back button goes to the tutorial without any change. Both
 * buttons do nothing until the service has connected. The category picker is filled on each
 * resume, or shrunk and hidden when there is no category.
 */
package com.valrolio.rtrivr2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.BleSession;
import com.webianks.library.scroll_choice.ScrollChoice;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RenameActivity extends BaseActivity {

    private Context context;
    private EditText nameInput;
    /**
     * Read from the intent. It only decides whether the picker is shown and whether a category
     * change is sent; the value itself is never sent.
     */
    private String category;
    /**
     * The category that is sent: "Key" until the picker chooses a row other than the heading.
     */
    private String selectedCategory;
    private ImageView clearButton;
    private BleConnStateData device;
    private LinearLayout optionsLayout;
    /**
     * Read from the intent and passed unchanged to the tutorial screen.
     */
    private String productType;

    public void doClick(View v) {

        // Built before the switch so both buttons hand the tutorial the same device, first-start
        // flag and product type.
        Intent tutorialIntent = new Intent();
        tutorialIntent.setClass(context, TutorialActivity.class);
        tutorialIntent.putExtra("devAddress", device);
        tutorialIntent.putExtra("szeureka_blefirst_start", true);
        tutorialIntent.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", productType);
        switch (v.getId()) {
            case R.id.rename_back:
                // If the service has not connected yet, the tap is ignored and the screen stays
                // open, so a later tap can still work.
                if (bleService != null) {
                    startActivity(tutorialIntent);
                    finish();
                }

                break;
            case R.id.rename_set:
                if (bleService != null) {

                    // a missing category means the picker was hidden, so there is nothing to change
                    if (category != null && !"".equals(category)) {
                        // The request goes out on EventBus: command carries the command
                        // text and deviceName the chosen category.
                        BleSession bleSession = new BleSession();
                        bleSession.setDeviceAddress(device.getAddress());
                        bleSession.setCommand("request change category");
                        bleSession.setDeviceName(selectedCategory);
                        EventBus.getDefault().post(bleSession);
                    }
                    // Only the trimmed text is tested for blankness; the name is sent as typed,
                    // surrounding spaces included.
                    if (!nameInput.getText().toString().trim().equals("")) {
                        // The device index is looked up by MAC at the moment of the click, not
                        // cached.
                        bleService.renameDevice(bleService.getDeviceIndexByMac(device.getAddress()), nameInput.getText().toString());
                    }
                    startActivity(tutorialIntent);
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);

        nameInput = findViewById(R.id.edt_name);
        // The intent must carry this extra, because getName is called on it straight away; the
        // current name becomes the input hint.
        device = getIntent().getParcelableExtra("devAddress");
        nameInput.setHint(device.getName());
        category = getIntent().getStringExtra("category");
        clearButton = findViewById(R.id.iv_clear_name);
        optionsLayout = findViewById(R.id.ls_optionslist);

        context = this;
        // Default category, used when the picker is untouched or back on its heading row.
        selectedCategory = "Key";

        // Product type, passed on to the tutorial
        productType = getIntent().getStringExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE");

        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while there is text to clear.
                if (TextUtils.isEmpty(s.toString()))
                    clearButton.setVisibility(View.INVISIBLE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field triggers afterTextChanged, which hides the clear button
                // again.
                nameInput.setText("");

            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binding lives from onResume to onPause, so bleService can be null again after the
        // screen returns to the background.
        bindBleService();

        // Rebuilt on every resume. Row 0 is the help heading, not a category; that is why the
        // selection listener treats position 0 as "Key".
        List<String> categories = new ArrayList<String>();
        categories.add(context.getString(R.string.Rename_Device_Category_Help_title));
        categories.add(context.getString(R.string.Rename_Device_Category_Key));

        categories.add(context.getString(R.string.Rename_Device_Category_Animals));
        categories.add(context.getString(R.string.Rename_Device_Category_Bags));
        categories.add(context.getString(R.string.Rename_Device_Category_Bikes));
        categories.add(context.getString(R.string.Rename_Device_Category_Boats));
        categories.add(context.getString(R.string.Rename_Device_Category_Cars));
        categories.add(context.getString(R.string.Rename_Device_Category_Collectibles));
        categories.add(context.getString(R.string.Rename_Device_Category_Electronics));

        categories.add(context.getString(R.string.Rename_Device_Category_Keys));
        categories.add(context.getString(R.string.Rename_Device_Category_Luggage));
        categories.add(context.getString(R.string.Rename_Device_Category_MotorCycles));
        categories.add(context.getString(R.string.Rename_Device_Category_People));
        categories.add(context.getString(R.string.Rename_Device_Category_Purses));
        categories.add(context.getString(R.string.Rename_Device_Category_Tablets));
        categories.add(context.getString(R.string.Rename_Device_Category_Toys));

        categories.add(context.getString(R.string.Rename_Device_Category_Bags_Purses));
        categories.add(context.getString(R.string.Rename_Device_Category_Computers));

        categories.add(context.getString(R.string.Rename_Device_Category_Music));
        TextView categoryHeader = findViewById(R.id.txt_category_help);
        ScrollChoice scrollChoice = findViewById(R.id.scrollChoice);
        if (category == null || "".equals(category)) {

            // no category: shrink and hide the category picker
            ViewGroup.LayoutParams headerParams = categoryHeader.getLayoutParams();
            // Integer division of the layout height, for example 200 px becomes 50.
            headerParams.height /= 4;
            categoryHeader.setLayoutParams(headerParams);

            ViewGroup.LayoutParams choiceParams = scrollChoice.getLayoutParams();
            choiceParams.height /= 4;
            scrollChoice.setLayoutParams(choiceParams);

            categoryHeader.setVisibility(View.INVISIBLE);
            scrollChoice.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.INVISIBLE);

        } else {
            // Starts on row 0, the heading, which matches the "Key" default in selectedCategory.
            scrollChoice.addItems(categories, 0);
            scrollChoice.setOnItemSelectedListener(new ScrollChoice.OnItemSelectedListener() {
                @Override
                public void onItemSelected(ScrollChoice scrollChoice, int position, String name) {
                    // The heading row is no category: back on it, the default is sent again.
                    selectedCategory = position > 0 ? name : "Key";

                }
            });
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * bleService is non-null only between onServiceConnected and disconnect or unbind; the
     * button handlers check it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            bleService = ((BleProfileService.LocalBinder) service).getService();
            // Set as soon as the service connects, before either button can act.
            bleService.setSelectedIndex(-2);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            bleService = null;
        }
    };

    private BleProfileService bleService;
    private boolean serviceBound = false;


    /**
     * Unbinds first so repeated resumes never hold two bindings. It binds with
     * Context.BIND_AUTO_CREATE, which creates the service if needed.
     */
    private void bindBleService() {
        // Releasing any earlier binding first keeps serviceBound and bleService matched to a
        // single live connection.
        unbindBleService();
        final Intent serviceIntent = new Intent();
        serviceIntent.putExtra("buttonType", -1);
        serviceIntent.setClass(context, BleProfileService.class);
        startServiceCompat(context, serviceIntent);
        // serviceBound records whether bindService succeeded, and only then does unbindBleService
        // call unbindService.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * onServiceDisconnected is not called for an explicit unbind, so bleService is cleared
     * here. A binding is released whether or not the connection has arrived yet.
     */
    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
        }
    }


}
