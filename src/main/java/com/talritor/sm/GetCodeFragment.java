/*
 * Shows the account number and the current code held by DataRepository, and lets the user ask for
 * a new code, send both by SMS, or copy the code with a long press. The get-code button sets
 * loading, shows a modal spinner and disables itself, then calls DataRepository.loadCode. Its
 * callback's onFinished clears loading and re-enables the button, and onSuccess redraws the code
 * in whichever view is current. The loading flag and progressDialog field outlive a rebuilt view,
 * so onCreateView shows the spinner again while a request is pending. onAttach requires the host
 * activity to be a RefreshListener, and onDetach drops the listener and the dialog.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.NamedItem;
import app.api.RefreshListener;

public class GetCodeFragment extends Fragment implements NamedItem {
    /**
     * True from a get-code press until that request's onFinished runs. onCreateView reads it to
     * decide whether the spinner must be shown again.
     */
    private boolean loading;
    /**
     * The spinner for the pending request. It is replaced when the view is rebuilt and set to null
     * in onDetach.
     */
    private ProgressDialog progressDialog;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. It is passed to each
     * ErrorDialogCallback when a request starts.
     */
    private RefreshListener listener;
    private String name;

    /**
     * The arguments bundle is always empty; the fragment takes all of its data from
     * DataRepository.
     */
    public static GetCodeFragment newInstance() {
        GetCodeFragment fragment = new GetCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_get_code, container, false);
        ((TextView) root.findViewById(R.id.accountView)).setText(DataRepository.getInstance().getAccountNumber());
        final TextView codeView = root.findViewById(R.id.codeView);
        // The repository may hold no code yet; the check further down hides the SMS button in that
        // case.
        codeView.setText(DataRepository.getInstance().getCode());
        final Button sendSmsButton = root.findViewById(R.id.button_send_sms);
        // A long press on the code view opens the menu built in onCreateContextMenu.
        registerForContextMenu(codeView);
        Button button = root.findViewById(R.id.button_get_code);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is set before the request starts, so a view rebuilt while the request is
                // pending still knows to show the spinner.
                loading = true;
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("");
                progressDialog.setMessage("Загрузка");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                // The user cannot dismiss the spinner; only onFinished or onDetach removes it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The button stays disabled until onFinished, which blocks parallel code requests.
                root.findViewById(R.id.button_get_code).setEnabled(false);
                // getActivity() and listener are read now, when the request starts, not when the
                // callback runs.
                DataRepository.getInstance().loadCode(new ErrorDialogCallback(getActivity(), listener) {
                    @Override
                    public void onFinished(int code, String msg) {
                        // progressDialog is null after onDetach has run, so the dismiss is skipped then.
                        if (progressDialog != null) progressDialog.dismiss();
                        loading = false;
                        root.findViewById(R.id.button_get_code).setEnabled(true);
                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        // The view may have been rebuilt while the request was pending, so the
                        // current one is updated.
                        View view = getView();
                        if (view != null) {
                            ((TextView) view.findViewById(R.id.codeView)).setText(DataRepository.getInstance().getCode());
                            // The SMS button is hidden while the repository has no code, so it is
                            // shown as soon as one arrives.
                            view.findViewById(R.id.button_send_sms).setVisibility(View.VISIBLE);
                        }
                        DataRepository.getInstance().logSelectContent("получить код", "Запрос кода");
                    }
                });
            }
        });

        if (DataRepository.getInstance().getCode() == null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing moves
            // when it appears.
            sendSmsButton.setVisibility(View.INVISIBLE);
        }
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataRepository.getInstance().logSelectContent("послать код в sms", "Запрос кода");
                // The smsto: URI has no number, so the user picks the recipient in the messaging
                // app.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                // The body has three lines: a fixed header, then the account number, then the
                // code, both read from the repository at the moment of the press.
                String smsBody = String.format("shop.example\nЛС: %s\nКод: %s",
                        DataRepository.getInstance().getAccountNumber(),
                        DataRepository.getInstance().getCode());
                sendIntent.putExtra("sms_body", smsBody);
                // If no app can handle ACTION_SENDTO, the exception is caught and the press does
                // nothing.
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                }

            }
        });
        // The view was rebuilt while a request was still pending, so the spinner is shown again,
        // in place of one still up from the old view.
        if (loading) {
            // Any dialog still open from the previous view is dismissed first, so only one spinner
            // is ever shown.
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("");
            progressDialog.setMessage("Загрузка");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener means a request started later gets null. A callback already created
        // keeps the reference it was given.
        listener = null;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item id is the pressed view's id. onContextItemSelected copies the code text whichever item is chosen.
        menu.add(
                ContextMenu.NONE,  //Menu group to which the new item should be added
                v.getId(),      //Unique item ID
                Menu.NONE,     //The order position of the item
                "Скопировать");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            // The fragment fails fast if the host activity does not implement RefreshListener.
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the text on screen, not the repository value, so the user gets exactly the code
        // they can see.
        TextView code = getView().findViewById(R.id.codeView);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // This uses the deprecated android.text.ClipboardManager, which is why the method carries
        // @SuppressWarnings.
        clipboard.setText(code.getText());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
