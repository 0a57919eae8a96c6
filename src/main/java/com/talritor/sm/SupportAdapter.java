/*
 * Feeds a RecyclerView with a list of header items followed by one extra row that holds a details
 * button. Each item's HeaderType code is also its view type, so onCreateViewHolder inflates the
 * matching row layout and holder. onBindViewHolder passes the item to that holder's bind, which
 * fills its views only if the item is of the class it expects. A click on the details row is
 * forwarded to a listener that setListener stores behind a weak reference.
 */
package com.talritor.sm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.HeaderItem;
import app.api.HeaderType;
import app.api.ProductHeader;
import app.api.PurchaseHeader;
import app.api.QaHeader;

import com.talritor.sm.models.SupportResponse;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.BaseViewHolder> {
    /**
     * The adapter keeps its own list: setItems copies the elements in, so later changes to the
     * caller's list do not reach the adapter.
     */
    private final ArrayList<HeaderItem> items = new ArrayList<>();
    /**
     * Weak, so the adapter does not keep the listener alive. It is null until setListener is
     * called, and its referent may be cleared later, in which case a click does nothing.
     */
    private WeakReference<DetailsListener> listener;

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so the details row never appears on its own before any
        // data arrives.
        int count = items.size();
        if (count == 0) {
            return 0;
        }
        // one extra trailing row holds the details button
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the item list is the trailing row at index items.size(), which
        // maps to the details type; with three items, position 3 yields HeaderType.DETAILS.code.
        return position < items.size() ? items.get(position).getType().code : HeaderType.DETAILS.code;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The details row has no item behind it, and its holder is fully set up in its
        // constructor, so binding is skipped for that row.
        if (position < items.size()) {
            holder.bind(items.get(position));
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // Codes that fromCode does not recognise fall back to DETAILS, as does the default branch,
        // so an unknown view type gets the details row instead of failing.
        HeaderType type = HeaderType.fromCode(viewType).orElse(HeaderType.DETAILS);
        switch (type) {
            case SUPPORT:
                view = inflater.inflate(R.layout.row_support, parent, false);
                return new SupportViewHolder(view);
            case HEADER_PURCHASE:
                view = inflater.inflate(R.layout.row_header_purchase, parent, false);
                return new PurchaseViewHolder(view);
            case HEADER_PRODUCT:
                view = inflater.inflate(R.layout.row_header_product, parent, false);
                return new ProductViewHolder(view);
            case QA:
                view = inflater.inflate(R.layout.row_qa, parent, false);
                return new QuestionViewHolder(view);
            case DETAILS:
            default:
                view = inflater.inflate(R.layout.row_details, parent, false);
                return new DetailsViewHolder(view);
        }
    }

    public void setListener(DetailsListener listener) {
        // A second call replaces the earlier listener.
        this.listener = new WeakReference<>(listener);
    }

    public void setItems(List<? extends HeaderItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // The whole list is replaced, so every row is redrawn rather than individual changes being
        // animated.
        this.notifyDataSetChanged();
    }

    interface DetailsListener {
        void onDetailsClick();
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * This default does nothing. The item holders override it, and the details holder keeps it
         * because it shows no item data.
         */
        public void bind(HeaderItem item) {

        }
    }

    static class SupportViewHolder extends BaseViewHolder {
        private final TextView author;
        private final TextView title;
        private final TextView text;

        public SupportViewHolder(View itemView) {
            super(itemView);
            author = itemView.findViewById(R.id.question_author);
            title = itemView.findViewById(R.id.question_title);
            text = itemView.findViewById(R.id.question_text);
        }

        @Override
        public void bind(HeaderItem item) {
            // The type check guards the cast below. An item of another class leaves the views
            // showing whatever a previous bind put there; the other holders follow the same
            // pattern.
            if (!(item instanceof SupportResponse)) {
                return;
            }

            SupportResponse response = (SupportResponse) item;
            author.setText(response.username);
            title.setText(response.title);
            text.setText(response.text);
        }
    }

    static class PurchaseViewHolder extends BaseViewHolder {
        private final TextView title;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.purchase_title);
        }

        @Override
        public void bind(HeaderItem item) {
            if (!(item instanceof PurchaseHeader)) {
                return;
            }

            title.setText(((PurchaseHeader) item).title);
        }
    }

    static class ProductViewHolder extends BaseViewHolder {
        private final ImageView image;
        private final TextView title;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.product_image);
            title = itemView.findViewById(R.id.product_title);
        }

        @Override
        public void bind(HeaderItem item) {
            if (!(item instanceof ProductHeader)) {
                return;
            }

            ProductHeader response = (ProductHeader) item;
            title.setText(response.product.name);
            // Glide loads the image asynchronously and ties the request to this ImageView, so a
            // recycled row's earlier request is replaced by this one.
            Glide.with(image).load(response.product.image).into(image);
        }
    }

    static class QuestionViewHolder extends BaseViewHolder {
        private final ImageView image;
        private final TextView text;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.question_type_image);
            text = itemView.findViewById(R.id.question_text);
        }

        @Override
        public void bind(HeaderItem item) {
            if (!(item instanceof QaHeader)) {
                return;
            }

            QaHeader response = (QaHeader) item;
            text.setText(response.text);
            // Both branches set an icon, so a recycled row never keeps the icon of a previous
            // item.
            if (response.isAnswer) {
                image.setImageResource(R.drawable.ic_answer);
            } else {
                image.setImageResource(R.drawable.ic_question);
            }
        }
    }

    /**
     * Unlike the other holders, this one is not static, so it can read the adapter's listener
     * field.
     */
    class DetailsViewHolder extends BaseViewHolder {
        public DetailsViewHolder(View itemView) {
            super(itemView);
            Button detailsButton = itemView.findViewById(R.id.details_button);
            detailsButton.setOnClickListener(this::onDetailsClicked);
        }

        private void onDetailsClicked(View view) {
            // This is null when setListener was never called. The second check covers a listener
            // that has since been collected.
            if (listener == null) {
                return;
            }

            DetailsListener listener = SupportAdapter.this.listener.get();
            if (listener != null) {
                listener.onDetailsClick();
            }
        }
    }
}
