/*
 * Shows either a support conversation or a purchase/product question thread, chosen by the integer
 * type argument: 9 selects messages, any other value the question. onCreate reads the arguments,
 * builds the adapter, shows a spinner and subscribes to SupportViewModel. The first non-null data
 * or error from the model dismisses the spinner and then either fills the adapter or raises a
 * dialog. onCreateView only attaches the adapter that onCreate built. The adapter's details row
 * calls onDetailsClick, which fetches an authorisation key and opens the matching page in a
 * browser.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.HeaderItem;
import app.api.ProductHeader;
import app.api.PurchaseHeader;
import app.api.QaHeader;
import app.api.RefreshListener;
import viewmodel.SupportViewModel;

import com.talritor.sm.models.QuestionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportFragment extends Fragment
    implements SupportAdapter.DetailsListener
{
    /**
     * The host activity, set in onAttach and cleared in onDetach, so callbacks that arrive later
     * must check it for null.
     */
    private RefreshListener listener;
    private ProgressDialog progressDialog;
    private SupportAdapter adapter;

    /**
     * Both values come from the arguments in onCreate; type 9 means support messages, and any
     * other value means a question.
     */
    private int type;
    private int orderId;

    /**
     * Nulling the field makes repeated calls harmless, since the data, error, details-request and
     * detach paths may each call this method.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void onMessagesLoaded(List<? extends HeaderItem> messages) {
        // A null value from the observer is ignored and leaves the spinner up.
        if (messages == null) {
            return;
        }
        dismissProgress();
        adapter.setItems(messages);
    }

    private void onQuestionLoaded(QuestionResponse question) {
        if (question == null) {
            return;
        }
        dismissProgress();
        List<HeaderItem> headerItems = new ArrayList<>();
        // Rows run in this order: purchase header, the optional product, the question, then each
        // answer in list order. A question with a product and two answers gives five items, plus
        // the details row, six rows in all.
        headerItems.add(new PurchaseHeader(question.purchase_name));
        if (question.product != null) {
            headerItems.add(new ProductHeader(question.product));
        }
        headerItems.add(new QaHeader(false, question.question));
        for (QuestionResponse.AnswerResponse response: question.answers) {
            headerItems.add(new QaHeader(true, response.text));
        }
        adapter.setItems(headerItems);
    }

    private void onSessionExpiredConfirmed(DialogInterface dialog, int which) {
        DataRepository.getInstance().clearSession();
        if (listener != null) {
            listener.onRefresh();
        }
    }
    /**
     * Same steps as the session-expired handler: clear the session, then ask the activity to
     * refresh if one is still attached.
     */
    private void onApiDeprecatedConfirmed(DialogInterface dialog, int which) {
        DataRepository.getInstance().clearSession();
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void onError(SupportViewModel.ApiError error) {
        if (error == null) {
            return;
        }

        dismissProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener positiveClick = null;

        // Code 401, and codes 426 or 501, get fixed messages and an OK action that clears the
        // session. Any other code shows the server's message, and OK only closes the dialog
        // because its click listener is null.
        switch (error.code) {
            case 401:
                builder.setMessage(R.string.session_expired);
                positiveClick = this::onSessionExpiredConfirmed;
                break;
            case 426:
            case 501:
                builder.setMessage(R.string.API_version_deprecated);
                positiveClick = this::onApiDeprecatedConfirmed;
                break;
            default:
                builder.setMessage(error.message);
                break;
        }

        builder.setPositiveButton(R.string.OK, positiveClick);
        builder.create().show();

        Log.w("com.talritor.sm", "Error getting messages: " + error.message);
    }

    public static SupportFragment newInstance(Bundle args) {
        SupportFragment f = new SupportFragment();
        f.setArguments(args);
        return f;
    }

    private void showProgress() {
        // Each call creates a new non-cancelable spinner and overwrites the field, so
        // dismissProgress reaches only the latest one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("");
        progressDialog.setMessage("Загрузка");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter already exists because onCreate runs first, so rows loaded before the view
        // was created show as soon as it is attached.
        recyclerView.setAdapter(adapter);

        // The analytics screen name follows the same type 9 split that chooses what to load.
        if (type == 9) {
            DataRepository.getInstance().logScreenView("Техподдержка");
        } else {
            DataRepository.getInstance().logScreenView("Вопрос по закупке/товару");
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Dismissing here keeps the spinner from outliving the activity it was created for.
        dismissProgress();
    }

    @Override
    public void onDetailsClick() {
        // The spinner covers the key request; onFinished dismisses it.
        showProgress();

        Log.w("com.talritor.sm", "open store site for " + orderId);

        DataRepository.getInstance().loadAuthorisationKey(new ErrorDialogCallback(getActivity(), listener) {
            @Override
            public void onFinished(int resultCode, String message) {
                dismissProgress();
            }

            @Override
            public void onSuccess(int resultCode, final String key) {
                // Both branches build the same query from the account number, the fresh key, a
                // section name and orderId. Only the section ("support" for type 9, otherwise
                // "questions") and the analytics label differ.
                String url;
                if (type == 9) {
                    String event = "посмотреть подробности тп или вопроса";
                    String item = "Техподдержка";
                    DataRepository.getInstance().logSelectContent(event, item);
                    url = String.format(
                            Locale.getDefault(),
                            "https://crm.store.example/gotoma.php?user=%s&key=%s&type=%s&num=%d",
                            DataRepository.getInstance().getAccountNumber(),
                            key,
                            "support",
                            orderId
                    );
                } else {
                    String event = "посмотреть подробности тп или вопроса";
                    String item = "Вопрос по закупке/товару";
                    DataRepository.getInstance().logSelectContent(event, item);
                    url = String.format(
                            Locale.getDefault(),
                            "https://crm.store.example/gotoma.php?user=%s&key=%s&type=%s&num=%d",
                            DataRepository.getInstance().getAccountNumber(),
                            key,
                            "questions",
                            orderId
                    );
                }
                Uri address = Uri.parse(url);
                // the query carries the authorisation key, so it is left out of the log
                Log.i("com.talritor.sm", address.buildUpon().clearQuery().build().toString());
                Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openBrowserIntent);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The id arrives as a string and is parsed; it defaults to "0", and a non-numeric id
            // makes parseInt throw NumberFormatException. Without arguments both fields stay 0, so
            // the question branch loads id 0.
            orderId = Integer.parseInt(getArguments().getString("id", "0"));
            type = getArguments().getInt("type");
        }

        adapter = new SupportAdapter();
        adapter.setListener(this);
        showProgress();

        // The model is scoped to this fragment, and the observers are tied to its lifecycle. After
        // recreation they receive the latest value again, which dismisses the spinner shown above
        // and fills the new adapter.
        SupportViewModel model = new ViewModelProvider(this).get(SupportViewModel.class);
        if (type == 9) {
            model.getMessages(orderId).observe(this, this::onMessagesLoaded);
        } else {
            model.getQuestion(orderId).observe(this, this::onQuestionLoaded);
        }
        // Errors are observed for both branches.
        model.getErrors().observe(this, this::onError);
    }
}
