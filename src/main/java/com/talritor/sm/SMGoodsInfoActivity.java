package com.talritor.sm;

import android.os.Bundle;

import androidx.fragment.app.n_2;
import androidx.fragment.app.x_2;

import app.api.OrderInfoFragment;
import app.model.Floor;

import java.util.ArrayList;

public class SMGoodsInfoActivity extends androidx.appcompat.app.c_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Заказанные товары");
        Bundle bundle = getIntent().getExtras();
        ArrayList sections;
        // Extras are required. "order" supplies the sections directly; otherwise each floor in
        // "purchases" is flattened into its sections.
        if (bundle.containsKey("order")) {
            sections = bundle.getParcelableArrayList("order");
        } else {
            ArrayList<Floor> floors = bundle.getParcelableArrayList("purchases");
            sections = new ArrayList<>();
            for (Floor floor:floors) {
                sections.addAll(floor.sections);
            }
        }

        setContentView(R.layout.activity_goods_info);

        n_2 fm = D();
        // The fragment is created and the screen view logged only when fm.i0("fragment") returns
        // null, "fragment" being the tag used when adding it.
        if (fm.i0("fragment") == null) {
            OrderInfoFragment fragment = OrderInfoFragment.newInstance(sections);
            x_2 ft = fm.m();
            ft.b(R.id.container, fragment, "fragment");
            ft.g();

            DataRepository.getInstance().logScreenView("Заказанные товары");
        }
    }
}
