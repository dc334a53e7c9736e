/*
 * Shows the signed-in user's profile page: name, region, premium badge, device-limit banner,
 * number of the user's dangers and an avatar. onAttach requires the host to implement the listener
 * interface. onCreateView builds the ImageLoader and then calls setupUI, which wires the views and
 * starts two asynchronous loads. The dangers count is reloaded on a background executor and posted
 * to the main looper. The avatar first shows initials on a generated colour, and a successful
 * download replaces it. Name changes go through a chooser dialog whose item positions map
 * one-to-one onto a parallel list of actions; each choice saves the user and updates the name
 * label.
 */
package com.draberel.antiradar.ui.main.more.account.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.account.user.UserTools;
import com.draberel.antiradar.logic.common.image.ImageLoader;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.database.UserDangersDatabase;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment {

    private CircleImageView accountImage;
    private TextView initialsTextView;
    private TextView userNameTextView;
    private TextView dangersCountTextView;
    private View deviceLimitView;

    private ImageLoader imageLoader;
    /**
     * Holds the host activity between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public AccountFragment() {}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be created before setupUI, because loadUserImage, called at the end of setupUI,
        // uses it.
        this.imageLoader = new ImageLoader(getContext());

        View view = inflater.inflate(R.layout.fragment_account, container, false);
        setupUI(view);

        return view;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        initOnAttach(context);
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void initOnAttach(Context context) {
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails fast: attaching to a host that does not implement the interface throws at
            // attach time.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private void setupUI(View view) {
        accountImage = view.findViewById(R.id.accountImageView);

        initialsTextView = view.findViewById(R.id.initials);
        // Stays hidden until loadUserImage shows the initials placeholder.
        initialsTextView.setVisibility(View.GONE);

        ProgressBar progressBarLogout = view.findViewById(R.id.progressBarLogout);
        progressBarLogout.setVisibility(View.GONE);

        userNameTextView = view.findViewById(R.id.accountName);
        userNameTextView.setText(getUser().getBestName());

        dangersCountTextView = view.findViewById(R.id.accountDangers);
        // Left empty until loadUserDangers posts the count.
        dangersCountTextView.setText(""); // while data is not loaded

        TextView textViewAccountRegion = view.findViewById(R.id.accountRegion);
        String regionPrefix = getContext().getString(R.string.RatingRegion);
        // Produces "<region prefix>: <region title>" from the string resource and the user's
        // region.
        textViewAccountRegion.setText(String.format("%s: %s", regionPrefix, getUser().getRegionTitle()));

        TextView textViewAccountPremiumStatus = view.findViewById(R.id.textViewAccountPremiumStatus);
        // Evaluated once when the view is created; the badge shows only while a purchase is
        // active.
        textViewAccountPremiumStatus.setVisibility(AntiRadarSystem.getLimitationManager().isPurchaseActive() ? View.VISIBLE : View.GONE);

        deviceLimitView = view.findViewById(R.id.deviceLimitView);
        deviceLimitView.setOnClickListener(v -> showDeviceLimitAlert());
        // Sets the banner's initial visibility; the Remove Devices action in the alert evaluates
        // it again.
        updateDeviceLimitView();

        ImageButton settingsButton = view.findViewById(R.id.accountSettingsButton);
        settingsButton.setOnClickListener(v -> showAccountSettings());

        ImageButton changeNameButton = view.findViewById(R.id.account_change_name);
        changeNameButton.setOnClickListener((v) -> askNameChange());

        // Both loads start asynchronous work, so they run last, after every view field they use is
        // assigned.
        loadUserDangers();
        loadUserImage();
    }

    private User getUser() {
        return Account.getInstance().getUser();
    }

    private void showAccountSettings() {
        mListener.onShowAccountSettingClicked();
    }

    private void loadUserDangers() {
        UserDangersDatabase userBase = AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase();
        // reloadBase runs off the main thread. The total is posted through a main-looper Handler
        // because showDangersAddedInfo writes to a TextView.
        ScheduledExecutor.submit(() -> {
            userBase.reloadBase();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                showDangersAddedInfo(userBase.getDatabaseInfo().getTotalCount());
            });
        });
    }

    private void loadUserImage() {
        User user = getUser();
        // The placeholder (initials over a colour bitmap from UserTools) shows at once and stays
        // if there is no image or the download fails.
        initialsTextView.setVisibility(View.VISIBLE);
        initialsTextView.setText(UserTools.getUserInitials(user));
        accountImage.setImageBitmap(UserTools.generateColorForAccount(user));
        String imageUrlString = user.getBestImage();

        // A null or empty URL skips the download and keeps the placeholder.
        if (imageUrlString != null && imageUrlString.length() > 0) {
            // UserTools builds the local file name from the image URL and the user's UUID.
            String fileName = UserTools.imageFileName(imageUrlString, user.getUUID());
            imageLoader.downloadImage(imageUrlString, fileName, bitmap -> {
                // A null bitmap leaves the initials placeholder in place.
                if (bitmap != null) {
                    accountImage.setImageBitmap(bitmap);
                    initialsTextView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showDangersAddedInfo(int dangersCount) {
        // Concatenating with "" turns the int into text, so 7 shows as "7"; passing the int alone
        // to setText would be read as a string resource id.
        dangersCountTextView.setText("" + dangersCount);
    }

    private void updateDeviceLimitView() {
        LimitationManager lm = AntiRadarSystem.getLimitationManager();
        if (lm.isDeviceLimitReached()) {
            deviceLimitView.setVisibility(View.VISIBLE);
        }
        else {
            deviceLimitView.setVisibility(View.GONE);
        }
    }

    private void showDeviceLimitAlert() {
        LimitationManager lm = AntiRadarSystem.getLimitationManager();
        // Any exception while building or showing the dialog is logged and swallowed; getString,
        // for example, throws if the fragment is no longer attached.
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(true);
            int deviceCount = lm.registeredDeviceCount();
            // The registered device count is the format string's only argument.
            String message = String.format(getString(R.string.DeviceLimitAlertMessage), deviceCount);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(R.string.RemoveDevices,
                (dialog, id) -> {
                    // Clears the devices, then checks the limit again, so the banner hides if the
                    // limit is no longer reached.
                    lm.clearDevices();
                    updateDeviceLimitView();
                });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.show();
        }
        catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }

    private void askNameChange() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(true);

        // Parallel lists: the dialog passes the tapped position i, and actions.get(i) must be the
        // matching action, so always add to both together.
        List<String> menuItems = new ArrayList<>();
        List<DialogItemAction> actions = new ArrayList<>();

        User user = getUser();
        String vkName = user.getVkName();
        // Social-network names are offered only when they are non-null, while Custom and Cancel
        // are always present, giving 2 to 4 entries. With only a Facebook name, index 0 is
        // Facebook, 1 is Custom and 2 is Cancel.
        if (vkName != null) {
            menuItems.add(getContext().getString(R.string.AccountSelectNameVK) + " " + vkName);
            actions.add(() -> changeNameTo(vkName));
        }

        String fbName = user.getFbName();
        if (fbName != null) {
            menuItems.add(getContext().getString(R.string.AccountSelectNameFB) + " " + fbName);
            actions.add(() -> changeNameTo(fbName));
        }
        menuItems.add(getContext().getString(R.string.AccountSelectCustom));
        actions.add(this::manuallyChangeName);

        menuItems.add(getContext().getString(R.string.AccountSelectCancel));
        // Cancel maps to a no-op; every choice, including this one, is followed by
        // dialogInterface.cancel().
        actions.add(() -> { });

        alertDialogBuilder.setTitle(R.string.AccountChangeNameTitle);
        alertDialogBuilder.setItems(menuItems.toArray(new String[0]), (dialogInterface, i) -> {
            DialogItemAction action = actions.get(i);
            action.onSelect();
            dialogInterface.cancel();
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Anchors the chooser at the bottom centre of the screen.
        alert.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        alert.show();
    }

    private void changeNameTo(String name) {
        User user = getUser();
        // Saves the new name and updates the label at once, without waiting for any result from
        // save.
        user.setDisplayName(name);
        user.save();

        userNameTextView.setText(name);
    }

    private void manuallyChangeName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.AccountNameManualInput_TITLE);

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(R.string.AccountNameManualInput_OK, (dialog, which) -> {
            String inputValue = input.getText().toString();
            // Whatever was typed, including an empty string, is passed on unchanged.
            changeNameTo(inputValue);
        });
        builder.setNegativeButton(R.string.AccountNameManualInput_CANCEL, (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Implemented by the host activity; checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onShowAccountSettingClicked();
    }

    /**
     * One entry's behaviour in the name chooser, kept in step with the label list.
     */
    interface DialogItemAction {
        void onSelect();
    }
}
