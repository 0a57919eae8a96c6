package app.api;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.model.Section;
import app.model.Shelf;

import com.talritor.sm.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OrderInfoFragment extends Fragment {
    private ArrayList<Section> purchases;

    /**
     * The list is stored under the key "purchases". onCreate reads the same key, so the two must stay
     * identical.
     */
    public static OrderInfoFragment newInstance(ArrayList<Section> purchases) {
        OrderInfoFragment fragment = new OrderInfoFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("purchases", purchases);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each call builds a new adapter over the purchases field, which only onCreate sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_info, container, false);
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        PurchaseAdapter adapter = new PurchaseAdapter(getActivity(), purchases);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            purchases = getArguments().getParcelableArrayList("purchases");
        }
    }

    private class PurchaseAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private final Context context;
        private final ArrayList<Section> purchases;

        public PurchaseAdapter(Context context, ArrayList<Section> purchases) {
            this.context = context;
            this.purchases = purchases;
        }

        /**
         * The header id is the hash code of the section code. Positions whose codes hash equal
         * share one id.
         */
        @Override
        public long getHeaderId(int position) {
            return purchases.get(position).code.hashCode();
        }

        /**
         * Inflates a new header row on every call and ignores contentView, so header views are
         * never reused.
         */
        @Override
        public View getHeaderView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.goods_header_row, parent, false);

            Section section = purchases.get(position);

            TextView title = rowView.findViewById(R.id.title);
            title.setText(section.code);

            return rowView;
        }

        @Override
        public int getCount() {
            return purchases.size();
        }

        @Override
        public Object getItem(int position) {
            return purchases.get(position);
        }

        /**
         * The id is just the position, so it changes whenever the list order changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each shelf adds one line to both names and codes, so the two columns line up row for
         * row. The four fixed labels then match the four formatted values. For example, codes "A"
         * and "B", quantity 3 and price 1.5 give "A\nB\n3\n1.50\n…". Numbers use the default
         * locale, so the decimal separator can be a comma.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.goods_row, parent, false);

            Section section = purchases.get(position);
            StringBuilder shelfNames = new StringBuilder();
            StringBuilder shelfCodes = new StringBuilder();

            for (int i = 0; i < section.shelves.size(); i++) {
                Shelf shelf = section.shelves.get(i);
                shelfNames.append(shelf.name);
                shelfNames.append("\n");

                shelfCodes.append(shelf.code);
                shelfCodes.append("\n");
            }

            TextView title = rowView.findViewById(R.id.title);
            title.setText(section.name);
            TextView propertyNames = rowView.findViewById(R.id.prop_names);
            propertyNames.setText(shelfNames
                    + "Количество\n"
                    + "Стоимость\n"
                    + "Оргсбор\n"
                    + "Итого");
            TextView propertyValues = rowView.findViewById(R.id.prop_values);
            propertyValues.setText(String.format("%s%d\n%1.2f\n%1.2f\n%1.2f",
                    shelfCodes, section.quantity, section.price,
                    section.comission, section.totalPrice)
            );

            return rowView;
        }
    }
}
