/*
 * Shows one purchase, loaded through the shared data repository, and lets the user open its
 * discussion link or place an order with ACTION_VIEW. onCreateView starts the load unless one is
 * pending or done. The loading and loaded flags live on the instance, so a view recreated while
 * the fragment survives either shows the spinner again or binds at once. Binding reads the
 * purchase from the repository rather than from the callback. The order button first fetches an
 * authorisation key, then builds a URI from the account number, that key and the purchase id.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.RefreshListener;
import app.model.Floor;

public class PurchaseInfoFragment extends Fragment {

  private long purchaseId;

  private RefreshListener listener;

  /**
   * Replaced by each showProgress call and cleared on detach, so callbacks check it for null
   * before dismissing.
   */
  private ProgressDialog progressDialog;

  /**
   * loading is true while a load or key request is pending; loaded is set when the load request
   * finishes. Both are reset in onCreate.
   */
  private boolean loading;
  private boolean loaded;

  public PurchaseInfoFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment
   *
   * @return A new instance of fragment PurchaseInfoFragment.
   */
  public static PurchaseInfoFragment newInstance(long purchaseId) {
    PurchaseInfoFragment fragment = new PurchaseInfoFragment();
    Bundle args = new Bundle();
    // This key must match the one read back in onCreate.
    args.putLong("purchase_id", purchaseId);
    fragment.setArguments(args);
    return fragment;
  }

  private void bindPurchase(View view) {
    // Reads the purchase the repository holds after loadPurchaseInfo; it is bound only once that
    // load has finished.
    final Floor purchase = DataRepository.getInstance().getPurchaseInfo();
    TextView text = (TextView) view.findViewById(R.id.title);
    text.setText(purchase.title);
    text = (TextView) view.findViewById(R.id.category);
    text.setText(purchase.category);
    text = (TextView) view.findViewById(R.id.opened);
    text.setText(purchase.opened);
    text = (TextView) view.findViewById(R.id.stop);
    text.setText(purchase.stop);
    text = (TextView) view.findViewById(R.id.org);
    text.setText(purchase.org);
    text = (TextView) view.findViewById(R.id.comission);
    // comission is formatted as an integer percent, e.g. 15 shows as 15%.
    text.setText(String.format("%d%%", purchase.comission));
    text = (TextView) view.findViewById(R.id.description);
    text.setText(purchase.description);

    Button discussOrder = (Button) view.findViewById(R.id.discuss_button);
    discussOrder.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        DataRepository.getInstance().logSelectContent("обсудить закупку", "Закупка");
        // discussionLink is read from the repository at click time, not when the view is bound.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataRepository.getInstance().getPurchaseInfo().discussionLink));
        startActivity(intent);
      }
    });

    Button makeOrder = (Button) view.findViewById(R.id.order_button);
    makeOrder.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // The button stays disabled until the key request finishes, so repeated taps start no
        // second request.
        v.setEnabled(false);
        loading = true;
        showProgress();
        // On success, the message handed to onSuccess is the key itself and goes into the URI.
        DataRepository.getInstance().loadAuthorisationKey(new ErrorDialogCallback(getActivity(), listener) {
          public void onFinished(int code, String message) {
            loading = false;
            v.setEnabled(true);
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          public void onSuccess(int code, String message) {
            DataRepository.getInstance().logSelectContent("сделать заказ", "Закупка");
            // For example, account 1234 and purchase 56 give user=1234, type=zakup and num=56,
            // with the key in key.
            Uri uri = Uri.parse(String.format("https://crm.example/gotoma.php?user=%s&key=%s&type=%s&num=%d",
                    DataRepository.getInstance().getAccountNumber(),
                    message,
                    "zakup",
                    purchaseId));
            // the query carries the authorisation key, so it is left out of the log
            Log.i("com.talritor.sm", uri.buildUpon().clearQuery().build().toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
          }
        });
      }
    });

    view.findViewById(R.id.scroller).setVisibility(View.VISIBLE);
    DataRepository.getInstance().logScreenView("Закупка");
  }

  /**
   * Each call makes and shows a new non-cancelable spinner and overwrites progressDialog; any
   * dialog held before is not dismissed here.
   */
  private void showProgress() {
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
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_purchase_info, container, false);
    view.findViewById(R.id.scroller).setVisibility(View.INVISIBLE);
    // A request from an earlier view is still pending, so only the spinner is shown again, and
    // that request's callback ends it.
    if (loading) {
      showProgress();
    } else {
      if (!loaded) {
        loading = true;
        showProgress();
        // onFinished runs before onSuccess, so loaded is already true when the view is bound.
        DataRepository.getInstance().loadPurchaseInfo(purchaseId, new ErrorDialogCallback(getActivity(), listener) {
          public void onFinished(int code, String message) {
            loading = false;
            loaded = true;
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          public void onSuccess(int code, String message) {
            // Binds the view inflated by this call, as captured by the anonymous callback.
            bindPurchase(view);
          }
        });
      }
    }
    // Binds at once when a load finished before this view was created.
    if (loaded) {
      bindPurchase(view);
    }
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    try {
      // The host activity must implement RefreshListener; it is passed to the error dialogs as
      // their refresh target.
      listener = (RefreshListener) context;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString()
              + " must implement NoticeDialogListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      purchaseId = getArguments().getLong("purchase_id");
    }
    setHasOptionsMenu(true);
    // Each new instance starts with nothing loaded, so its first view always issues a fresh load.
    loading = false;
    loaded = false;
  }
}
