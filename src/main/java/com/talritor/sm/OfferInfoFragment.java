package com.talritor.sm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.RefreshListener;
import app.model.OfferInfo;

/**
 * Shows one offer from DataRepository. The loading and loaded fields outlive the view, so when the
 * view is recreated a pending request only gets its spinner back and is not sent again.
 */
public class OfferInfoFragment extends Fragment {

  private long offerId;

  private RefreshListener listener;

  private ProgressDialog progressDialog;

  /**
   * loading is true while a load or accept request is pending. loaded is set when the load request
   * succeeds, and kept in the saved state.
   */
  private boolean loading;
  private boolean loaded;

  public OfferInfoFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment
   *
   * @return A new instance of fragment OfferInfoFragment.
   */
  public static OfferInfoFragment newInstance(long offerId) {
    OfferInfoFragment fragment = new OfferInfoFragment();
    Bundle args = new Bundle();
    // This key must match the one read back in onCreate.
    args.putLong("offer_id", offerId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Reads the offer from DataRepository, not from the arguments, so this must only run once
   * loadOfferInfo has filled it in.
   */
  private void bindOffer(View view) {
    final OfferInfo offer = DataRepository.getInstance().getOfferInfo();
    TextView purchaseTitle = (TextView) view.findViewById(R.id.purchase_title);
    purchaseTitle.setText(offer.purchaseTitle);

    TextView offerDate = (TextView) view.findViewById(R.id.offer_date);
    offerDate.setText(offer.offerDate);

    // A non-null accept date means the offer is already accepted. Show the accept row and hide both
    // the shortfall text and the accept button.
    if (offer.acceptDate != null) {
      TextView acceptDate = (TextView) view.findViewById(R.id.accept_date);
      acceptDate.setText(offer.acceptDate);
      view.findViewById(R.id.not_enough_money).setVisibility(View.GONE);
      view.findViewById(R.id.accept_button).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.accept_row).setVisibility(View.GONE);
      // Shortfall is the total price minus balance. For example, 150.00 - 120.50 = 29.50 hides the
      // button and shows 29.50. Zero or less allows accepting.
      float deficiency = offer.totalPrice - DataRepository.getInstance().getAccountBalance();
      if (deficiency > 0) {
        view.findViewById(R.id.accept_button).setVisibility(View.GONE);
        TextView notEnoughMoney = (TextView) view.findViewById(R.id.not_enough_money);
        notEnoughMoney.setText(String.format(getString(R.string.not_enough_money), deficiency));
      } else {
        view.findViewById(R.id.not_enough_money).setVisibility(View.GONE);
        final Button acceptButton = (Button) view.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            loading = true;
            // Disabled so a second tap cannot send a second accept. It is re-enabled only when the
            // server refuses.
            acceptButton.setEnabled(false);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("");
            progressDialog.setMessage("Загрузка");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            DataRepository.getInstance().acceptOffer(offerId, new ErrorDialogCallback(getActivity(), listener) {
              public void onFinished(int code, String message) {
                loading = false;
                // Null after onDetach if the view went away while the request was pending.
                if (progressDialog != null) {
                  progressDialog.dismiss();
                }
              }

              public void onSuccess(int code, String message) {
                // A fragment detached meanwhile, as on a rotation, has no screen for the dialog.
                if (getActivity() == null) {
                  return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Code 200 only means the call went through. Acceptance is signalled by the
                // message "0", and any other message counts as refused.
                if (message.equals("0")) {
                  DataRepository.getInstance().logSelectContent("акцептовать оффер", "Оффер");
                  builder.setMessage("Оффер акцептован");
                  builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      getActivity().finish();
                    }
                  });
                } else {
                  builder.setMessage("Акцептовать не удалось");
                  builder.setPositiveButton(R.string.OK, null);
                  acceptButton.setEnabled(true);
                }
                builder.create().show();
              }
            });
          }
        });
      }
    }

    TextView text = (TextView) view.findViewById(R.id.org);
    text.setText(offer.org);

    text = (TextView) view.findViewById(R.id.price);
    text.setText(String.format("%1.2f", offer.price));

    text = (TextView) view.findViewById(R.id.comission);
    text.setText(String.format("%1.2f", offer.comission));

    text = (TextView) view.findViewById(R.id.total_price);
    text.setText(String.format("%1.2f", offer.totalPrice));

    // The order button gets a handler only when the offer has items. Otherwise it is left as the
    // layout has it.
    if (offer.sections != null && offer.sections.size() > 0) {
      final Button orderButton = (Button) view.findViewById(R.id.order_button);
      orderButton.setText(String.format(getString(R.string.ordered_items), offer.sections.size()));
      orderButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), SMGoodsInfoActivity.class);
          intent.putParcelableArrayListExtra("order", offer.sections);
          startActivity(intent);
        }
      });
    }
    view.findViewById(R.id.scroller).setVisibility(View.VISIBLE);
    DataRepository.getInstance().logScreenView("Оффер");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_offer_info, container, false);
    // Content stays hidden until bindOffer makes the scroller visible.
    view.findViewById(R.id.scroller).setVisibility(View.INVISIBLE);
    // With saved state from a loaded screen the repository data is bound directly and no request
    // is made.
    if (savedInstanceState != null && loaded) {
      bindOffer(view);
    } else {
      // A request from an earlier view is still pending, so only the spinner is shown again, in
      // place of one still up from the old view.
      if (loading) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("");
        progressDialog.setMessage("Загрузка");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
      } else {
        if (!loaded) {
          loading = true;
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setTitle("");
          progressDialog.setMessage("Загрузка");
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          progressDialog.show();
          DataRepository.getInstance().loadOfferInfo(offerId, new ErrorDialogCallback(getActivity(), listener) {
            public void onFinished(int code, String message) {
              // Set only on success, so a recreated view loads again after an error.
              loaded = code == 200;
              loading = false;
              if (progressDialog != null) {
                progressDialog.dismiss();
              }
            }

            public void showError(int code, String message) {
              // A fragment detached meanwhile, as on a rotation, has no screen for the dialog; the
              // screen that replaced it loads and reports on its own.
              if (getActivity() == null) {
                return;
              }
              // Code 900 closes the activity once OK is pressed. Other codes get the default error
              // dialog.
              if (code == 900) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                  }
                });
                builder.create().show();
              } else {
                super.showError(code, message);
              }
            }

            public void onSuccess(int code, String message) {
              // The view may have been recreated during the load, or be gone.
              if (getView() != null) {
                bindOffer(getView());
              }
            }
          });
        }
      }
      // Covers a load that finished before this view was created.
      if (loaded) {
        bindOffer(view);
      }
    }
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("loaded", loaded);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    // Dismissed here so the dialog does not outlive the view. It is nulled so pending callbacks
    // skip their dismiss.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // The host activity must implement RefreshListener. Error dialogs call it after clearing the
    // session.
    try {
      listener = (RefreshListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      offerId = getArguments().getLong("offer_id");
    }
    setHasOptionsMenu(true);
    // Every new instance starts with a fresh load, unless it restores a loaded screen.
    loading = false;
    loaded = savedInstanceState != null && savedInstanceState.getBoolean("loaded");
  }
}
