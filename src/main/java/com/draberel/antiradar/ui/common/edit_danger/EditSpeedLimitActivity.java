/*
 * Shows the twelve speed-limit signs as images and lets the user pick one to correct a danger's
 * speed limit. The danger, an optional error tag and a flag come from the launching intent.
 * onCreate reads them before initUI, because the first selected sign is taken from the danger. A
 * tap on a sign stores its index and redraws all twelve images, so only the chosen one carries the
 * check mark. Sending uses that index to look up the new limit, then closes the screen.
 */
package com.draberel.antiradar.ui.common.edit_danger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.core.tools.ViewTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EditSpeedLimitActivity extends BaseAppCompatActivity
{
    public static final String ShouldSendErrorMessageKey = "shouldSendErrorMessageKey";
    public static final String DangerObjectKey = "dangerObject";
    public static final String ErrorTag = "dangerErrorTag";

    /**
     * Holds the selectable limits in display order: the image at position i shows
     * SPEEDLIMIT_LIST[i], and speedLimitSignIndex points into this array.
     */
    private static final Integer[] SPEEDLIMIT_LIST = {0, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};
    private ArrayList<ImageView> imageViewEditSpeedLimitSignList;
    private int speedLimitSignIndex; // This is index for SPEEDLIMIT_LIST
    private Danger danger;
    private boolean shouldSendErrorMessage;
    private String dangerErrorTag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_speedlimit);

        // These extras must be read before initUI, since initSpeedLimitSignIndex needs the danger
        // to pick the starting sign. Without the error-tag extra, dangerErrorTag stays null.
        Intent intent = getIntent();
        shouldSendErrorMessage = intent.getBooleanExtra(ShouldSendErrorMessageKey, false);
        dangerErrorTag = intent.getStringExtra(ErrorTag);
        danger = (Danger) intent.getSerializableExtra(DangerObjectKey);

        initUI();
    }

    private void initUI()
    {
        // Runs before the image list is built, so the first updateImageViewList already marks the
        // right sign.
        initSpeedLimitSignIndex();

        imageViewEditSpeedLimitSignList = new ArrayList<>();

        // Each view's index must match its position in SPEEDLIMIT_LIST, because the tap handler
        // turns the view's tag back into a list index.
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_1), 0);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_2), 1);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_3), 2);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_4), 3);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_5), 4);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_6), 5);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_7), 6);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_8), 7);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_9), 8);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_10), 9);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_11), 10);
        addImageView((ImageView)findViewById(R.id.imageViewEditSpeedlimitSign_12), 11);

        // Draws the twelve signs once at startup. Taps redraw them again through the listeners set
        // in addImageView.
        updateImageViewList();

        ImageButton imageButtonCloseEditSpeedlimitDialog = findViewById(R.id.imageButtonCloseEditSpeedlimitDialog);
        imageButtonCloseEditSpeedlimitDialog.setOnClickListener(view -> finish());

        Button buttonSendEditedSpeedlimit = findViewById(R.id.buttonSendEditedSpeedlimit);
        buttonSendEditedSpeedlimit.setOnClickListener(v -> send());
    }

    private void initSpeedLimitSignIndex()
    {
        if (danger != null) {
            // Looks up the danger's limit among the boxed values. For example, a limit of 50 gives
            // index 3. If the limit is not in the list, indexOf returns -1 and the field keeps its
            // default of 0, so the sign for 0 starts checked.
            int dangerSpeedLimitSignIndex = Arrays.asList(SPEEDLIMIT_LIST).indexOf(danger.getSpeedLimit());
            if (dangerSpeedLimitSignIndex != -1) {
                speedLimitSignIndex = dangerSpeedLimitSignIndex;
            }
        }
        else {
            speedLimitSignIndex = 0;
        }
    }

    private void addImageView(ImageView imageView, int index)
    {
        imageViewEditSpeedLimitSignList.add(imageView);

        // The boxed index is stored as the tag, and the listener unboxes it with an (int) cast.
        imageView.setTag(index);
        imageView.setOnClickListener(v -> {
            speedLimitSignIndex = (int)v.getTag();
            updateImageViewList();
        });
    }

    private void updateImageViewList()
    {
        // The bound of 12 matches both the array length and the number of views added in initUI.
        for (int i = 0; i < 12; i++) {
            ImageView imageView = imageViewEditSpeedLimitSignList.get(i);
            int speedLimit = SPEEDLIMIT_LIST[i];
            boolean isChecked = speedLimitSignIndex == i;
            setImageWithSpeedlimit(imageView, speedLimit, isChecked);
        }
    }

    private void setImageWithSpeedlimit(ImageView imageView, int speedLimit, boolean isChecked)
    {
        int size = (int)getResources().getDimension(R.dimen.edit_speedlimit_sign_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

        // The sign is never attached to a window. It is sized by params and drawn straight into a
        // size-by-size bitmap.
        RoadSignView roadSignView = new RoadSignView(this);
        roadSignView.setLayoutParams(params);
        roadSignView.setValue(speedLimit);

        Bitmap bitmap = ViewTools.convertViewToBitmap(roadSignView, size, size);

        if (isChecked) {
            Bitmap checkedImage = ViewTools.bitmapFromDrawableResource(this, R.drawable.checked_green);
            // Paints the green check mark into the corner of the sign bitmap itself, so no extra
            // view is needed.
            ViewTools.drawSmallImageOnTopRight(bitmap, checkedImage);
        }

        imageView.setImageBitmap(bitmap);
    }

    private void send()
    {
        // With no danger, nothing is sent and no thanks toast appears, but the screen still
        // closes.
        if (danger != null) {
            int newSpeedLimit = SPEEDLIMIT_LIST[speedLimitSignIndex];
            sendCorrection(newSpeedLimit);

            // The error claim is sent only when the launcher asked for it, and always after the
            // correction.
            if (shouldSendErrorMessage) {
                sendErrorMessage(newSpeedLimit);
            }

            AntiRadarSystem.getToastQueue().showToast(R.string.ThanksForHelp);
        }

        finish();
    }

    private void sendErrorMessage(int newSpeedLimit)
    {
        String correctionText = getString(R.string.camera_correction_text_incorrect_speed);
        String correctionTextNeeded = getString(R.string.speed_limit_needed);
        // Builds the text from two resource strings and the limit, separated by spaces. For
        // example, a limit of 60 gives "<incorrect-speed text> <needed text> 60".
        String correctionText2 = String.format(Locale.getDefault(), "%s %s %d", correctionText, correctionTextNeeded, newSpeedLimit);
        danger.claimWithDescription(correctionText2, dangerErrorTag, null);
    }

    private void sendCorrection(int newSpeedLimit)
    {
        AntiRadarSystem.getInstance().getAccountDangerSpeedLimitManager().correctDanger(danger, newSpeedLimit);
    }
}
