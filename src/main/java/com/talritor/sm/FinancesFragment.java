/*
 * Shows the account balance and the amount in open offers, both held by the DataRepository
 * singleton, plus any shortfall between them. The first onCreateView starts loadFinances unless a
 * load is already out or one has succeeded. Its callback clears loading, records success,
 * dismisses the spinner that setUserVisibleHint may have shown, and on success binds into the
 * current view. Pull-to-refresh goes through FinancesRefreshListener, which reloads and binds into
 * the root it captured. onAttach stores the host activity as the RefreshListener handed to the
 * error callbacks.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.NamedItem;
import app.api.RefreshListener;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class FinancesFragment extends Fragment implements NamedItem {

    /**
     * Host activity, cast in onAttach and cleared in onDetach; it is passed to each
     * ErrorDialogCallback, so a callback built after detach gets null.
     */
    RefreshListener listener;
    private String name;
    private boolean dataLoaded;
    /**
     * Created by setUserVisibleHint; dismissed by the load's onFinished or by onDetach, which also
     * drops it.
     */
    private ProgressDialog progressDialog;
    private boolean loading;

    public static FinancesFragment newInstance() {
        FinancesFragment fragment = new FinancesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes both repository amounts into root and sets each row's visibility both ways, so
     * repeated calls from the first load and from refreshes leave no stale rows. Amounts use two
     * decimals in the default locale.
     */
    final void bindAmounts(View root) {
        float amount_money = DataRepository.getInstance().getAccountBalance();
        float amount_offers = DataRepository.getInstance().getOffersAmount();
        ((TextView) root.findViewById(R.id.account_money_amount)).setText(String.format("%1.2f руб.", amount_money));
        ((TextView) root.findViewById(R.id.opened_offers_amount)).setText(String.format("%1.2f руб.", amount_offers));
        // Only an offers amount of exactly zero hides its row together with textView3.
        if (amount_offers == 0.0f) {
            root.findViewById(R.id.opened_offers_amount).setVisibility(View.GONE);
            root.findViewById(R.id.textView3).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.opened_offers_amount).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
        }
        // Shortfall row: with balance 120.00 and offers 200.00 it shows 80.00 руб.; with balance
        // 250.00 it is hidden.
        if (amount_offers > amount_money) {
            ((TextView) root.findViewById(R.id.needed_amount)).setText(String.format("%1.2f руб.", amount_offers - amount_money));
            root.findViewById(R.id.needed_amount).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
            return;
        }
        root.findViewById(R.id.needed_amount).setVisibility(View.GONE);
        root.findViewById(R.id.textView5).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_finances, container, false);
        PullToRefreshScrollView scroller = (PullToRefreshScrollView) root.findViewById(R.id.scroller);
        // The refresh listener keeps this root, so a pull binds into the view it was created for.
        scroller.setOnRefreshListener(new FinancesRefreshListener(this, scroller, root));
        // loading blocks a second request while one is out; dataLoaded skips loading once one has
        // succeeded.
        if (!loading && !dataLoaded) {
            loading = true;
            DataRepository.getInstance().loadFinances(new ErrorDialogCallback(getActivity(), listener) {
                @Override
                public void onFinished(int statusCode, String content) {
                    // Set only on success, so a later onCreateView binds from the repository instead
                    // of requesting again, and after a failure requests again.
                    FinancesFragment.this.loading = false;
                    FinancesFragment.this.dataLoaded = statusCode == 200;
                    if (FinancesFragment.this.progressDialog != null) {
                        FinancesFragment.this.progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.i("com.talritor.sm", "finance load done");
                    // Binds into the current view, which may have been recreated during the load.
                    if (getView() != null) {
                        FinancesFragment.this.bindAmounts(getView());
                    }
                }
            });
        }
        // With data already loaded the view is filled at once; a load started just above is bound
        // later by onSuccess.
        if (dataLoaded) {
            bindAmounts(root);
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // Dismissed so it does not outlive the host; nulling it lets a load that finishes later
        // skip the dismiss.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
        FragmentActivity activity = getActivity();
        // No spinner for a view whose load failed, since no request is out to dismiss it.
        if (isUserVisible && !dataLoaded && (loading || getView() == null) && activity != null) {
            // Shown when the page becomes visible and a request is out, or before the view exists,
            // since onCreateView will then start one.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("");
            progressDialog.setMessage("Загрузка");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a RefreshListener fails the cast, and the rethrown exception names
        // that activity.
        try {
            this.listener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both flags start false for each new instance, so its first onCreateView requests the
        // data.
        loading = false;
        dataLoaded = false;
    }
}
