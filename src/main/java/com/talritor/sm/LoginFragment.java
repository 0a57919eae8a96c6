/*
 * A login dialog that cannot be left with the back key. Back opens a prompt whose only ways out
 * are to stay or to end the process. onActivityCreated fills in the saved account id, shows the
 * app version, and wires the button and the password field's editor action to attemptLogin.
 * attemptLogin either clears local data for a special login value, asks for a non-empty password,
 * or cross-fades to a status view and calls DataRepository.login. A 200 result dismisses the
 * dialog and calls the host activity's LoginListener. Other codes keep the dialog open and show an
 * error alert.
 */
package com.talritor.sm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class LoginFragment extends DialogFragment {

    /**
     * The view fields are bound in onActivityCreated; attemptLogin and showProgress depend on them
     * being set.
     */
    private EditText loginView;
    private EditText passwordView;
    private View loginForm;
    /**
     * login and password hold the text taken from the fields on the last attemptLogin call.
     */
    private String login;
    private String password;
    private View loginStatus;
    private TextView loginStatusMessage;
    /**
     * The host activity, cast in onAttach. It is called only after a 200 login result.
     */
    private LoginFragment.LoginListener listener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back never closes the login dialog, because onBackPressed is overridden without calling
        // super. It shows a prompt instead.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.login_needed);
                // OK only closes the prompt and leaves the login dialog open.
                alertDialog.setPositiveButton(R.string.OK, null);
                alertDialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit ends the whole process with status 1.
                        System.exit(1);
                    }
                });
                alertDialog.create().show();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStyle(STYLE_NO_TITLE, 0);

        // The dialog fills the screen's width, and its height fits its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DataRepository.getInstance().logScreenView("Вход в приложение");
        return dialog;
    }

    public void attemptLogin() {
        loginView.setError(null);
        passwordView.setError(null);
        login = loginView.getText().toString();
        password = passwordView.getText().toString();
        // The value must match exactly, leading space included. It empties the login field and
        // clears repository data without sending any request.
        if (login.equals(" clear")) {
            loginView.setText("");
            loginView.requestFocus();
            DataRepository.getInstance().clearData();
            return;
        }
        // Only the password is checked here. An empty login is still passed to login.
        boolean cancel = false;
        View focusView = null;

        // An empty password sets an error on its field and moves focus there, and no request is
        // sent.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus(); // form has problems: we highlight it and put focus
        } else {
            loginStatusMessage.setText(R.string.login_progress_signing_in);
            showProgress(true);

            // null is passed as the callback's listener. The onEvent override does not call super,
            // so this method handles every result itself.
            DataRepository.getInstance().login(login, password, new ErrorDialogCallback(getActivity(), null) {
                @Override
                public void onEvent(int code, final String msg) {
                    Log.i("com.talritor.sm", "login finished");
                    // The status view is always hidden again, on success and on failure.
                    showProgress(false);
                    if (code == 200) { //200 - success
                        DataRepository.getInstance().logSelectContent("войти", "Вход в приложение");
                        // The dialog is dismissed before the listener is told, so the host sees
                        // login finished with the dialog already closed.
                        dismiss();
                        listener.onLoginSuccess();
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        // 401 shows the wrong-password text, 501 and 426 show the API-version
                        // text, and any other code shows the server's message as given.
                        if (code == 401) {
                            alertDialog.setMessage(R.string.error_incorrect_password);
                        } else if (code == 501 || code == 426) {
                            alertDialog.setMessage(R.string.API_version_deprecated);
                        } else alertDialog.setMessage(msg);

                        alertDialog.setPositiveButton(R.string.OK, null);
                        alertDialog.create().show();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The soft keyboard opens with the dialog, so the fields can be typed into at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        View view = getView();
        //noinspection ConstantConditions
        view.setBackgroundColor(Color.WHITE);

        login = "";

        loginView = view.findViewById(R.id.login);
        // The login field starts with the account id stored in the repository.
        loginView.setText(DataRepository.getInstance().getAccountId());
        passwordView = view.findViewById(R.id.password);
        // Any editor action on the password field, such as the keyboard's done key, submits.
        // Returning true consumes the event.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptLogin();
                return true;
            }
        });

        loginForm = view.findViewById(R.id.login_form);
        loginStatus = view.findViewById(R.id.login_status);
        loginStatusMessage = view.findViewById(R.id.login_status_message);

        TextView version = view.findViewById(R.id.versionText);
        String installedVersion;
        try {
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            installedVersion = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
            // If the package cannot be found, the version text is left empty.
            installedVersion = "";
        }
        version.setText(installedVersion);

        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement LoginListener throws at once.
            listener = (LoginFragment.LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    private void showProgress(final boolean show) {
        // Both views fade over the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before fading, so either one can fade in. Whichever ends at
        // alpha 0 is set to GONE in onAnimationEnd.
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.animate().setDuration(shortAnimTime).alpha(show ? 1
                : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        loginForm.setVisibility(View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0
                : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    public interface LoginListener {
        void onLoginSuccess();
    }
}
