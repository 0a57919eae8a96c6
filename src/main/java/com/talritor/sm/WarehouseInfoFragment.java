/*
 * Shows the warehouse address, a seven-day schedule and a button for the ordered items. It gets
 * them from two loads that run one after the other: orders in stock first, whose result supplies
 * the warehouse id for the second. The isLoading and isLoaded flags live on the fragment instance,
 * so a view recreated mid-load only shows the spinner again. A view created after success is bound
 * straight from repository data. bindWarehouseInfo reads that cached data and depends on both
 * loads having succeeded.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.RefreshListener;
import app.model.Building;
import com.talritor.sm.models.WarehouseResponse;

public class WarehouseInfoFragment extends Fragment {
    private RefreshListener listener;
    private ProgressDialog progressDialog;
    /**
     * True from the start of the first request until either request ends. It stops a second load
     * chain from starting when the view is recreated.
     */
    private boolean isLoading;
    /**
     * Set only when the warehouse request ends with result code 200.
     */
    private boolean isLoaded;

    /**
     * Splits a minute count into whole hours and remaining minutes: 545 gives hour 9 and minute 5,
     * so "09:05". Zero returns an empty string, which leaves that side of the schedule range
     * blank.
     */
    private String formatTime(int minutes) {
        if (minutes == 0) {
            return "";
        }
        int hour = (int) Math.floor(minutes / 60);
        int minute = minutes - hour * 60;
        return String.format("%02d:%02d", hour, minute);
    }
    public static WarehouseInfoFragment newInstance() {
        return new WarehouseInfoFragment();
    }

    private void bindWarehouseInfo(View root) {
        // Relies on the repository holding the results of both loads started in onCreateView.
        final Building building = DataRepository.getInstance().getWarehouseStock();
        WarehouseResponse warehouse = DataRepository.getInstance().getWarehouse();
        Button orderButton = root.findViewById(R.id.order_button);
        orderButton.setText(String.format(getString(R.string.ordered_items), building.countSections()));
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SMGoodsInfoActivity.class);
                // The building's floors are passed to the goods screen as a parcelable list under
                // the key "purchases".
                intent.putParcelableArrayListExtra("purchases", building.floors);
                startActivity(intent);
            }
        });
        ((TextView) root.findViewById(R.id.address)).setText(warehouse.address);
        ((TextView) root.findViewById(R.id.address_comment)).setText(warehouse.addressComment);
        ((TextView) root.findViewById(R.id.schedule1)).setText(String.format("%s—%s", formatTime(warehouse.day1Start), formatTime(warehouse.day1End)));
        ((TextView) root.findViewById(R.id.schedule2)).setText(String.format("%s—%s", formatTime(warehouse.day2Start), formatTime(warehouse.day2End)));
        ((TextView) root.findViewById(R.id.schedule3)).setText(String.format("%s—%s", formatTime(warehouse.day3Start), formatTime(warehouse.day3End)));
        ((TextView) root.findViewById(R.id.schedule4)).setText(String.format("%s—%s", formatTime(warehouse.day4Start), formatTime(warehouse.day4End)));
        ((TextView) root.findViewById(R.id.schedule5)).setText(String.format("%s—%s", formatTime(warehouse.day5Start), formatTime(warehouse.day5End)));
        ((TextView) root.findViewById(R.id.schedule6)).setText(String.format("%s—%s", formatTime(warehouse.day6Start), formatTime(warehouse.day6End)));
        ((TextView) root.findViewById(R.id.schedule7)).setText(String.format("%s—%s", formatTime(warehouse.day7Start), formatTime(warehouse.day7End)));
        ((TextView) root.findViewById(R.id.schedule_comment)).setText(warehouse.scheduleComment);
        // The content was hidden in onCreateView and is shown only here, once every field has been
        // filled.
        root.findViewById(R.id.scroller).setVisibility(View.VISIBLE);
        DataRepository.getInstance().logScreenView("О складе");
    }

    private void showProgress() {
        // A spinner still up from an earlier view is replaced, not left behind.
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
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_warehouse_info, container, false);
        // Hidden until bindWarehouseInfo runs, so an unfilled layout is not shown while loading or
        // after an error.
        view.findViewById(R.id.scroller).setVisibility(View.INVISIBLE);
        // A load already running for an earlier view only gets a new spinner. Its callbacks bind
        // whichever view is current when it finishes.
        if (isLoading) {
            showProgress();
        } else if (!isLoaded) {
            isLoading = true;
            showProgress();
            DataRepository.getInstance().loadOrdersInStock(new ErrorDialogCallback(getActivity(), listener) {
                @Override
                public void showError(int resultCode, String message) {
                    // A failed first request ends the chain here. Resetting isLoading lets the
                    // next view that is created start over.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    isLoading = false;
                    super.showError(resultCode, message);
                }

                @Override
                public void onSuccess(int resultCode, String message) {
                    // now load warehouse info
                    DataRepository.getInstance().loadWarehouse(DataRepository.getInstance().getWarehouseStock().id, new ErrorDialogCallback(WarehouseInfoFragment.this.getActivity(), WarehouseInfoFragment.this.listener) {
                        @Override
                        public void onFinished(int resultCode, String message) {
                            // Loading is marked done only on success, so a recreated view loads
                            // again after an error; the data is bound in onSuccess.
                            isLoading = false;
                            isLoaded = resultCode == 200;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onSuccess(int resultCode, String message) {
                            // Binds to the current view rather than the one from creation, since
                            // the view may have been recreated during the load, or be gone.
                            if (getView() != null) {
                                bindWarehouseInfo(getView());
                            }
                        }
                    });
                }
            });
        }
        // After a completed load, a new view is filled from the cached repository data with no new
        // request.
        if (isLoaded) {
            bindWarehouseInfo(view);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The dialog is dismissed only if it is showing, and the reference is then dropped so
        // later null checks in callbacks skip it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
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
        setHasOptionsMenu(true);
        // Both flags start cleared for each new instance, so its first onCreateView starts the
        // load chain.
        isLoading = false;
        isLoaded = false;
    }
}
