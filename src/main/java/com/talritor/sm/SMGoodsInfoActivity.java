/*
 * Shows ordered goods in an OrderInfoFragment built from a list of sections taken from the
 * launching intent's extras.
 */
package com.talritor.sm;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.OrderInfoFragment;
import app.model.Floor;

import java.util.ArrayList;

public class SMGoodsInfoActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Заказанные товары");
        Bundle bundle = getIntent().getExtras();
        ArrayList sections;
        // An "order" extra already holds sections; otherwise the "purchases" extra holds floors
        // whose sections are concatenated in floor order.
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

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created and the screen view logged only when fm.findFragmentByTag("fragment") returns
        // null, "fragment" being the tag used when adding it.
        if (fm.findFragmentByTag("fragment") == null) {
            // On recreation the restored fragment is kept, so the view is neither added twice nor
            // logged twice.
            OrderInfoFragment fragment = OrderInfoFragment.newInstance(sections);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, fragment, "fragment");
            ft.commit();

            DataRepository.getInstance().logScreenView("Заказанные товары");
        }
    }
}
