/*
 * Screen for creating a danger at a location passed in through the intent. The user picks a type
 * on paged grid fragments, a direction on a three-state toggle, and optionally a speed limit and a
 * comment. All form state lives in an AddDangerInfo that is saved to and restored from the
 * instance-state bundle. On OK the activity builds a Danger, returns it as the activity result
 * and, if the caller named one, also posts it on that notification. The type list comes from one
 * static AddDangerItems shared by every instance.
 */
package com.draberel.antiradar.ui.main.add_danger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.EditTextDialog;
import com.draberel.antiradar.ui.core.base.BaseFragmentActivity;
import com.draberel.antiradar.ui.main.more.settings.CustomMultiStateToggleButton;
import com.viewpagerindicator.CirclePageIndicator;

import org.honorato.multistatetogglebutton.ToggleButton;

public class AddDangerActivity extends BaseFragmentActivity implements AddDangerPageFragment.OnAddDangerPageFragmentListener {

    /**
     * Intent extra holding the serializable Location at which the danger is placed.
     */
    public static final String LOCATION_KEY = "location_key";
    /**
     * Result-intent extra carrying the created Danger, returned with RESULT_OK.
     */
    public static final String CREATED_DANGER_KEY = "created_danger_key";
    /**
     * Optional intent extra naming a notification on which the created Danger is also posted.
     */
    public static final String RESULT_NOTIFICATION_NAME_KEY = "AddDangerResultNotificationName";

    private AddDangerFragmentPagerAdapter pagerAdapter;
    private CustomMultiStateToggleButton multiStateToggleButton;
    private SpeedInputView speedInputView;

    /**
     * Shared by every instance through getAddDangerItems, so the type list is built once and then
     * reused.
     */
    private static AddDangerItems addDangerItems;

    private String dangerCreateNotificationName;
    private AddDangerInfo addDangerInfo;

    static public AddDangerItems getAddDangerItems() {
        if (addDangerItems == null) {
            addDangerItems = new AddDangerItems();
        }

        return addDangerItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch takes the location from the intent; after recreation the whole form,
        // location included, comes from the saved bundle, so choices survive rotation.
        if (savedInstanceState == null) {
            Location location = (Location)getIntent().getSerializableExtra(LOCATION_KEY);
            addDangerInfo = new AddDangerInfo(location);

        } else {
            addDangerInfo = new AddDangerInfo(savedInstanceState);
        }

        // The layout must be set before init(), which looks up its views.
        setContentView(R.layout.activity_add_danger);

        Intent intent = getIntent();
        this.dangerCreateNotificationName = intent.getStringExtra(RESULT_NOTIFICATION_NAME_KEY);
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Form state goes into the same bundle that onCreate later receives as savedInstanceState.
        addDangerInfo.initBundle(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the tag FragmentPagerAdapter gives each page: pager id 123 and page 2 give
     * "android:switcher:123:2". If the scheme differed, the lookups would return null and no page
     * would refresh.
     */
    private String getFragmentTag(int viewPagerId, int pageIndex) {
        return "android:switcher:" + viewPagerId + ":" + pageIndex;
    }

    @Override
    public int onAddDangerPageFragmentGetCurTypeIndex() {
        return addDangerInfo.getSelectedDangerIndex();
    }

    /**
     * Stores the new index, refreshes every page already created so highlights on other pages
     * update, then decides again whether the speed input applies to the new type.
     */
    @Override
    public void onAddDangerPageFragmentTypeChanged(int index) {
        addDangerInfo.setSelectedDangerIndex(index);

        // Page fragments are looked up by the tag FragmentPagerAdapter gives them
        for (int i=0; i<pagerAdapter.getCount(); i++)
        {
            String tag = getFragmentTag(R.id.viewPagerAddDangers, i);
            // Pages the adapter has not created yet return null and are skipped.
            AddDangerPageFragment fragment = (AddDangerPageFragment) getSupportFragmentManager().findFragmentByTag(tag);

            // Reattach so the page redraws with the new selection
            if (fragment != null) {
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.detach(fragment);
                    transaction.attach(fragment);
                    transaction.commit();

                } catch (Exception ex) {
                    LogWriter.logException(ex);
                }
            }
        }

        updateSpeedInputView();
    }

    /**
     * Wires the pager, indicator, direction toggle, speed input and three buttons, seeding each
     * control from addDangerInfo so restored state shows up.
     */
    private void init() {
        // six danger types per page
        int totalCount = getAddDangerItems().getDangerList().size();
        // Ceiling division: 13 types at 6 per page give 13 / 6 = 2, and the remainder 1 adds a
        // third page.
        int pagesCount = totalCount / AddDangerPageFragment.DANGERS_PER_PAGE;
        if (totalCount % AddDangerPageFragment.DANGERS_PER_PAGE != 0) {
            ++pagesCount;
        }

        ViewPager viewPager = findViewById(R.id.viewPagerAddDangers);
        pagerAdapter = new AddDangerFragmentPagerAdapter(getSupportFragmentManager(), pagesCount);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator pageIndicator = findViewById(R.id.pageIndicatorAddDanger);
        pageIndicator.setViewPager(viewPager);

        multiStateToggleButton = findViewById(R.id.multiStateToggleButtonAddDangerDirection);
        multiStateToggleButton.setTextColor(Color.WHITE);
        // The toggle's state index is stored as-is; okClicked maps it to a direction type.
        multiStateToggleButton.setValue(addDangerInfo.getDirectionType());
        multiStateToggleButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                addDangerInfo.setDirectionType(value);
            }
        });

        speedInputView = findViewById(R.id.speedInputViewAddDanger);
        speedInputView.setValue(addDangerInfo.getSpeedLimit());
        speedInputView.setInitialValue(addDangerInfo.getSpeedLimitStart());
        speedInputView.setLowerLimit(0);
        speedInputView.setListener(new SpeedInputView.OnSpeedInputViewListener() {
            @Override
            public void onSpeedInputViewValueChanged(int value) {
                // Marks the limit as user-set, so updateSpeedInputView stops resetting it to 0
                // when the type changes.
                addDangerInfo.setSpeedLimitChanged(true);
                addDangerInfo.setSpeedLimit(value);
            }
        });
        // Applies the enabled state for the type that starts out selected.
        updateSpeedInputView();

        View buttonComment = findViewById(R.id.buttonAddDangerComment);
        buttonComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentClicked();
            }
        });

        View imageButtonOk = findViewById(R.id.imageButtonAddDangerOK);
        imageButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okClicked();
            }
        });

        View imageButtonClose = findViewById(R.id.imageButtonAddDangerClose);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
    }

    /**
     * The stored index must be within the shared list's size, or get throws.
     */
    private Danger getCurDanger() {
        int curDangerIndex = addDangerInfo.getSelectedDangerIndex();
        return getAddDangerItems().getDangerList().get(curDangerIndex);
    }

    /**
     * Enables the speed field only for types the danger info allows, and zeroes it while the user
     * has not edited it; does nothing when getDangerInfo returns null.
     */
    private void updateSpeedInputView() {
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        if (dangerInfo != null) {
            Danger danger = getCurDanger();
            DangerType type = danger.getType();
            speedInputView.setEnabled(dangerInfo.shouldEnableSpeedLimitForDangerType(type));
            if (!addDangerInfo.isSpeedLimitChanged()) {
                speedInputView.setValue(0);
            }
        }
    }

    private void commentClicked() {
        // Any text is accepted, empty included; Cancel leaves the stored comment unchanged.
        EditTextDialog dialog = new EditTextDialog(this, getString(R.string.AddDangerComment), null);
        dialog.setText(addDangerInfo.getComment());
        dialog.setHandler(new EditTextDialog.Handler() {
            @Override
            public boolean isValidText(String s) {
                return true;
            }

            @Override
            public void onOkClicked(String s) {
                addDangerInfo.setComment(s);
            }

            @Override
            public void onCancelClicked() {
            }
        });

        dialog.show(true);
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED.
     */
    private void cancelClicked() {
        finish();
    }

    private void okClicked() {
        Location location = addDangerInfo.getLocation();
        // Without a location or coordinate no danger can be placed, so the screen closes with no
        // result.
        if (location == null || location.getCoordinate() == null) {
            finish();

        } else {
            Danger addingDanger = getCurDanger();

            // Speed stays 0 for types whose speed limit is not enabled, whatever the field shows.
            int speed = 0;
            boolean enableSpeedLimit = AntiRadarSystem.getInstance().getDangerInfo().shouldEnableSpeedLimitForDangerType(addingDanger.getType());
            if (enableSpeedLimit) {
                speed = speedInputView.getValue();
            }

            DangerDirectionType directionType;
            double course;

            // Toggle state 1 uses the travel course as a defined direction, 2 marks both
            // directions along that course, and any other value, including 0, is a defined
            // direction whose course goes through Functions.reverseAngle.
            int directionTypeValue = this.multiStateToggleButton.getValue();
            switch (directionTypeValue) {
                case 1:
                    directionType = DangerDirectionType.Defined;
                    course = location.getCourse();
                    break;

                case 2:
                    directionType = DangerDirectionType.TwoDirections;
                    course = location.getCourse();
                    break;

                default:
                    directionType = DangerDirectionType.Defined;
                    course = Functions.reverseAngle(location.getCourse());
                    break;
            }

            // The cast truncates, so a course of 271.9 becomes 271.
            int direction = (int)course;

            // Type and flags come from the template item in the shared list, the uuid from the
            // current account and the comment from the form.
            Danger danger = new Danger(addingDanger.getType(), location.getCoordinate(), directionType, direction);
            danger.setSpeedLimit(speed);
            danger.setUuid(Account.getInstance().getUUID());
            danger.setFlags(addingDanger.getFlags());
            danger.setDescription(addDangerInfo.getComment());
            danger.setSpeedWhenAdded(location.getSpeed());

            Intent resultIntent = new Intent();
            resultIntent.putExtra(CREATED_DANGER_KEY, danger);
            // The result is set before finish() so the caller receives it.
            setResult(Activity.RESULT_OK, resultIntent);

            // Posted in addition to the activity result, for listeners other than the caller.
            if (this.dangerCreateNotificationName != null) {
                NotificationCenter.getInstance().postNotification(dangerCreateNotificationName, danger);
            }

            finish();
        }
    }
}
