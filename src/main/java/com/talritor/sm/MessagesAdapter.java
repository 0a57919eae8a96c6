/*
 * A RecyclerView adapter for a list of SMMessage rows, used for both messages and purchases. A row
 * with type -1 is a loading row, and the rest are message rows. MessageViewHolder extends
 * SpinnerViewHolder, so onBindViewHolder calls bind on whichever holder onCreateViewHolder made.
 * Binding a loading row asks DataRepository for the entries after that row's messageId. When the
 * load finishes, the adapter replaces its whole list with the repository's list. Clicks on message
 * rows go to a listener held through a WeakReference.
 */
package com.talritor.sm;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talritor.sm.models.SMMessage;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.SpinnerViewHolder> {
    // The messages to display.
    private final ArrayList<SMMessage> messages = new ArrayList<>();

    // A weak reference to the message click listener, to pass click events up.
    private WeakReference<OnMessageClickListener> listenerRef;
    /**
     * The pattern puts two spaces between the date and the time.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");


    // A loading row; binding it requests the next page of messages or purchases.
    class SpinnerViewHolder extends RecyclerView.ViewHolder {

        public SpinnerViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final SMMessage message) {
            Log.i("com.talritor.sm", String.format("download next %s from %d",
                    message.is_purchase ? "purchases" : "messages", message.messageId));
            // Passes the row's messageId as the starting point and is_purchase to choose the list.
            // The callback is made with null for both arguments.
            DataRepository.getInstance().loadMessages(message.messageId, true,
                                                      message.is_purchase, false,
                            new ErrorDialogCallback(null, null) {
                                @Override
                                public void onEvent(int code, String msg) {
                                    super.onEvent(code, msg);
                                    List<SMMessage> items;
                                    // After the load, the adapter takes the repository's full
                                    // current list for the same kind, not just the new page.
                                    if (message.is_purchase)
                                        items = DataRepository.getInstance().getPurchases();
                                    else
                                        items = DataRepository.getInstance().getMessages();
                                    setMessages(items);
                                }
                            });
        }
    }

    // A view holder to display a single message.
    class MessageViewHolder extends SpinnerViewHolder {
        private final ImageView icon;
        private final TextView text;
        private final TextView received;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView);
            text = itemView.findViewById(R.id.message_text);
            received = itemView.findViewById(R.id.received);
        }

        @Override
        public void bind(final SMMessage message) {
            // Purchase rows hide the icon. Message types 1, 5 and 6 get their own drawables, and
            // any other type gets the default one.
            if (message.is_purchase)
                this.icon.setVisibility(View.GONE);
            else {
            int iconId;
                switch(message.type) {
                    case 1:
                        iconId = R.drawable.purse;
                        break;
                    case 5:
                        iconId = R.drawable.msg2;
                        break;
                    case 6:
                        iconId = R.drawable.bag;
                        break;
                    default:
                        iconId = R.drawable.sm;
                }
                this.icon.setImageResource(iconId);
            }
            this.text.setText(message.text);
            this.received.setText(dateFormat.format(message.received));

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is ignored if no listener was ever set, or if the weak reference
                    // has been cleared.
                    if (listenerRef == null) {
                        return;
                    }

                    final OnMessageClickListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onMessageClick(message);
                    }
                }
            });
        }
    }

    // OnMessageClickListener is used to pass click events to an observer.
    interface OnMessageClickListener {

        void onMessageClick(SMMessage message);
    }

    /**
     * With stable ids, RecyclerView can match rows across notifyDataSetChanged by getItemId.
     */
    public MessagesAdapter() {
        // Indicate this adapter has stable IDs.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        final SMMessage message = messages.get(position);
        // A loading row gets id -1, and each other row uses its messageId. A row with type 5 and
        // messageId 42 therefore has id 42.
        return message.type == -1 ? -1 : message.messageId;
    }

    @Override
    public int getItemViewType(int position) {
        // type -1 gives view type 0, the loading row, and every other type gives 1, a message row.
        if (messages.get(position).type == -1)
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull SpinnerViewHolder holder, int position) {
        final SMMessage message = messages.get(position);
        holder.bind(message);
    }

    @NonNull
    @Override
    public SpinnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        // View type 0 inflates spinner_row with a plain SpinnerViewHolder. Any other view type
        // inflates message_row with a MessageViewHolder.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.spinner_row, parent, false);
            return new SpinnerViewHolder(v);
        }
        else {
            v = inflater.inflate(R.layout.message_row, parent, false);
            return new MessagesAdapter.MessageViewHolder(v);
        }
    }


    // Pass in a click listener to be alerted when an item is clicked.
    public void setOnMessageClickListener(OnMessageClickListener listener) {
        // Each call replaces the previous listener. Only a weak reference is kept, so the adapter
        // does not keep the listener alive.
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * The list is copied into the adapter's own list, and the whole list is redrawn.
     */
    public void setMessages(List<SMMessage> m) {
        this.messages.clear();
        this.messages.addAll(m);
        notifyDataSetChanged();
    }


}
