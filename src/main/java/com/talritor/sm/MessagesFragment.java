/*
 * Shows either the message list or the purchase list, chosen by the purchases argument, in a
 * RecyclerView with pull-to-refresh. onCreate reads the argument and builds the adapter with this
 * fragment as its click listener. onCreateView first shows the data the repository already has,
 * then starts a load with the refresh spinner on. A pull starts the same kind of load again. Each
 * load callback stops the spinner and cancels the app's notifications, and if the repository is
 * ready it calls the base handler and reloads the adapter from the repository. Clicks on certain
 * message types open SMMessageInfoActivity.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talritor.sm.models.SMMessage;

import app.api.NamedItem;
import app.api.RefreshListener;

public class MessagesFragment extends Fragment implements NamedItem, MessagesAdapter.OnMessageClickListener {

    /**
     * false shows messages, and true shows purchases. It is read in onCreate and used for every
     * load and click.
     */
    private boolean purchases;
    private MessagesAdapter adapter;
    private String name;
    /**
     * The host activity, cast in onAttach and passed to each ErrorDialogCallback.
     */
    private RefreshListener listener;

    public static MessagesFragment newInstance(boolean purchases) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        // Read back in onCreate. When there are no arguments, purchases stays false.
        args.putBoolean("purchases", purchases);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        SwipeRefreshLayout refresher = view.findViewById(R.id.refresher);
        // The adapter is created in onCreate and starts with the data already held by the repository.
        recyclerView.setAdapter(adapter);
        // Rows are stacked vertically.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        if (purchases)
            adapter.setMessages(DataRepository.getInstance().getPurchases());
        else
            adapter.setMessages(DataRepository.getInstance().getMessages());
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull uses Integer.MAX_VALUE as the starting id and true as the second flag.
                // The first load further down passes false there.
                DataRepository.getInstance().loadMessages(Integer.MAX_VALUE, true, purchases, true,
                        new ErrorDialogCallback(getActivity(), listener){
                    @Override
                    public void onEvent(int code, String msg) {
                        // The spinner is stopped before anything else, so it also stops when the
                        // repository is not ready.
                        refresher.setRefreshing(false);
                        // Notifications are cleared only while the fragment is attached to an
                        // activity.
                        if (getActivity() != null) {
                            NotificationManager notificationManager =
                                    (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                        }
                        // When the repository is not ready, the method returns before the base
                        // handler runs and the list is left as it was.
                        if (!DataRepository.getInstance().isReady()) return;
                        super.onEvent(code, msg);
                        if (purchases)
                            adapter.setMessages(DataRepository.getInstance().getPurchases());
                        else
                            adapter.setMessages(DataRepository.getInstance().getMessages());
                    }});
            }
        });
        // The spinner is shown while the first load runs.
        refresher.setRefreshing(true);
        DataRepository.getInstance().loadMessages(Integer.MAX_VALUE,false, purchases, true,
                new ErrorDialogCallback(getActivity(), listener){
            @Override
            public void onEvent(int code, String msg) {
                refresher.setRefreshing(false);
                Activity context = getActivity();
                if (context != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
                if (!DataRepository.getInstance().isReady()) return;
                super.onEvent(code, msg);
                if (purchases)
                    adapter.setMessages(DataRepository.getInstance().getPurchases());
                else
                    adapter.setMessages(DataRepository.getInstance().getMessages());
            }});

        return view;
    }

    // Callback handler for a MessagesAdapter item being clicked. Opens the details screen
    // for the message types that have one.
    @Override
    public void onMessageClick(SMMessage message) {
        int type = message.type;
        // Only types 4, 5, 6, 9 and 101 open the details screen. A click on any other type does
        // nothing.
        if (type == 4 || type == 6 || type == 5 || type == 101 || type == 9) {
            Intent intent = new Intent(getActivity(), SMMessageInfoActivity.class);
            // The details screen gets the message's linkId as id, along with its type and whether
            // the list holds purchases.
            intent.putExtra("id", message.linkId);
            intent.putExtra("type", type);
            intent.putExtra("isPurchase", purchases);
            startActivity(intent);
        }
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement RefreshListener, or attaching throws.
            listener = (RefreshListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an arguments bundle, purchases stays false and the fragment shows messages.
        if (getArguments() != null)
            purchases = getArguments().getBoolean("purchases");
        // The adapter is built once per fragment instance and reused by each view made in
        // onCreateView.
        adapter = new MessagesAdapter();
        adapter.setOnMessageClickListener(this);
    }
}
