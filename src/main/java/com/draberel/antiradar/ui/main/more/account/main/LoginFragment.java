/*
 * Runs the login screen: it checks an email/password form, or takes an "auth_token" argument or a
 * tapped sign-in provider, and passes it to the shared ParseAuthorizer, then tells the host
 * activity what happened. The host must implement OnFragmentInteractionListener, which onAttach
 * enforces. Views are bound in setupUI during onCreateView, before any login path runs. Every
 * login path hands endAuthWithError to the authorizer as its callback. That callback hops to the
 * main thread, turns off the loading state, and either notifies the listener on a null error or
 * shows an error dialog.
 */
package com.draberel.antiradar.ui.main.more.account.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthCredentials;
import com.draberel.antiradar.logic.account.auth.AuthProvider;
import com.draberel.antiradar.logic.account.auth.ParseAuthorizer;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.parse.ParseException;

import java.util.List;

public class LoginFragment extends Fragment {

    public LoginFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login,
                container,
                false);

        setupUI(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        initOnAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener means a login result that arrives after detach skips the listener
        // calls, since both call sites check for null.
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the views that setLoading touches already exist when a
        // token login starts.
        authWithTokenIfNeeded();
    }

    private void initOnAttach(Context context) {
        // Throwing here makes a host without the interface fail at attach time, instead of
        // silently dropping login and forgot-password events later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void setupUI(View view) {

        progressBarLogin = (ProgressBar) view.findViewById(R.id.progressBarLogin);

        // The progress bar stays hidden until setLoading(true) is called for a request in flight.
        progressBarLogin.setVisibility(View.GONE);

        editTextLoginEmail = (EditText) view.findViewById(R.id.editTextLoginEmail);
        editTextLoginPassword =
                (EditText) view.findViewById(R.id.editTextLoginPassword);

        buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(v -> loginClicked());

        forgetPasswordButton = (Button) view.findViewById(R.id.buttonForgetPassword);
        forgetPasswordButton.setOnClickListener(v -> forgetPasswordClicked());

        otherAuthPlaceholder = (ViewGroup) view.findViewById(R.id.otherAuthPlaceholder);
        TextView otherAuthTitle = (TextView) view.findViewById(R.id.otherAuthTitle);

        // Each provider gets its own image button in the placeholder. With an empty list only the
        // title is hidden, and the placeholder stays empty.
        List<AuthProvider> providers = getAuthorizer().getProviders();

        if (providers.size() == 0) {
            otherAuthTitle.setVisibility(View.GONE);
        } else {
            for (AuthProvider provider : providers) {
                ImageButton imageButton = new ImageButton(getContext());
                imageButton.setImageDrawable(
                        ResourcesCompat.getDrawable(
                                getResources(),
                                provider.getAuthIcon(),
                                null
                        )
                );
                // The lambda captures this iteration's provider, so each button starts the flow
                // for its own provider type.
                imageButton.setOnClickListener(v -> providerButtonClicked(provider));
                imageButton.setBackgroundColor(
                        getResources().getColor(R.color.transparent)
                );
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // LayoutParams margins are in pixels, so buttons get 20 px on each side regardless
                // of screen density.
                layoutParams.setMargins(20, 0, 20, 0);
                imageButton.setLayoutParams(layoutParams);
                otherAuthPlaceholder.addView(imageButton);
            }
        }
    }

    private ParseAuthorizer getAuthorizer() {
        return AntiRadarSystem.getAuthorizer();
    }

    public interface OnFragmentInteractionListener {
        void onLoginFragmentForgetPasswordClicked();
        void onLoginFragmentDidLogin();
    }

    private EditText editTextLoginEmail;
    private EditText editTextLoginPassword;
    private ProgressBar progressBarLogin;
    private Button buttonLogin;
    private Button forgetPasswordButton;
    private ViewGroup otherAuthPlaceholder;

    private OnFragmentInteractionListener mListener;

    /**
     * Disables every input while a request is running so a second login cannot be started, and
     * shows the progress bar only during that time.
     */
    private void setLoading(boolean loading) {
        otherAuthPlaceholder.setEnabled(!loading);
        forgetPasswordButton.setEnabled(!loading);
        buttonLogin.setEnabled(!loading);
        editTextLoginPassword.setEnabled(!loading);
        editTextLoginEmail.setEnabled(!loading);

        if (loading) {
            progressBarLogin.setVisibility(View.VISIBLE);
        } else {
            progressBarLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Validation shows its own error dialog, so a failed check just returns without sending
     * anything.
     */
    private void loginClicked() {
        if (credentialsCheckPassed()) {
            authorize();
        }
    }

    private void forgetPasswordClicked() {
        if (mListener != null) {
            mListener.onLoginFragmentForgetPasswordClicked();
        }
    }

    private void providerButtonClicked(final AuthProvider provider) {
        // getActivity() is needed by the authorizer and is only available while attached, hence
        // the isAdded guard.
        if (!isAdded()) return;

        getAuthorizer().authenticate(
                provider.getAuthType(),
                getActivity(),
                LoginFragment.this::endAuthWithError
        );
    }

    private boolean credentialsCheckPassed() {
        final String email = editTextLoginEmail.getText().toString();
        final String password = editTextLoginPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Dialogs.showErrorDialog(getActivity(),
                    getString(R.string.LoginPasswordEmptyWarning));

            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Dialogs.showErrorDialog(getActivity(),
                    getString(R.string.EmailIsNotValid));

            return false;
        }

        return true;
    }

    private void authorize() {
        if (!isAdded()) return;

        // The form is locked before the request goes out. endAuthWithError is what unlocks it, on
        // both success and failure.
        setLoading(true);

        final String email = editTextLoginEmail.getText().toString();
        final String password = editTextLoginPassword.getText().toString();

        final AuthCredentials credentials = new AuthCredentials(email, password);

        getAuthorizer().authorize(
                getActivity(),
                credentials,
                LoginFragment.this::endAuthWithError
        );
    }

    /**
     * The authorizer may call back on any thread, so all work is posted to the main looper before
     * views are touched. A null error means success. An error that is not a ParseException only
     * ends the loading state and shows no dialog.
     */
    private void endAuthWithError(final Object error) {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            setLoading(false);

            if (error == null) {
                if (mListener != null) {
                    mListener.onLoginFragmentDidLogin();
                }
            } else {
                if (error instanceof ParseException) {
                    String message;
                    final ParseException parseException = (ParseException) error;

                    if (parseException.getCode() == 101) { // invalid login parameters
                        // Parse error 101 is replaced by a friendlier app string. Every other code
                        // shows the exception's own localized message.
                        message = AntiRadarSystem.getInstance()
                                .getString(R.string.InvalidUsernamePassword);
                    } else {
                        message = parseException.getLocalizedMessage();
                    }

                    Dialogs.showErrorDialog(getActivity(), message);
                }
            }

        });
    }

    /**
     * The token is read from the "auth_token" string argument. If there are no arguments or no
     * such key, nothing happens and the form stays enabled.
     */
    private void authWithTokenIfNeeded() {
        if (!isAdded()) return;
        Bundle bundle = getArguments();
        if (bundle == null) return;

        String token = bundle.getString("auth_token");
        if (token == null) return;

        setLoading(true);

        getAuthorizer().authorizeWithToken(
                getActivity(),
                token,
                LoginFragment.this::endAuthWithError
        );
    }
}
