/*
 * Shows details for one message in a fragment chosen from the launching intent's extras: a
 * purchase when "isPurchase" is set, otherwise by the numeric "type". It also listens for login
 * and refresh. A logout shows the login dialog again, and a successful login closes the screen.
 */
package com.talritor.sm;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.RefreshListener;

public class SMMessageInfoActivity extends androidx.appcompat.app.AppCompatActivity implements LoginFragment.LoginListener, RefreshListener {

    @Override
    public void onLoginSuccess() {
        // After a re-login the screen is closed rather than rebuilt.
        finish();
    }

    @Override
    public void onRefresh() {
        Log.i("com.talritor.sm", "logout completed");
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setCancelable(false);
        loginFragment.show(getSupportFragmentManager(), "login");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // No extras means nothing to show, so the activity closes at once.
            finish();
            return;
        }

        setContentView(R.layout.activity_message_info);

        FragmentManager fm = getSupportFragmentManager();
        // The tag check keeps a restored fragment when the activity is recreated.
        if (fm.findFragmentByTag("fragment") == null) {
            Fragment fragment;
            if (bundle.getBoolean("isPurchase", false)) {
                // "id" is parsed with no fallback here, unlike the default branch.
                fragment = PurchaseInfoFragment.newInstance(Long.parseLong(bundle.getString("id")));
                setTitle("Закупка");
            } else {
                String title = "";
                // Types 4 and 9 both open SupportFragment with the whole bundle, 101 opens a
                // purchase as isPurchase does, 6 a warehouse item; an absent type reads as 0 and
                // falls to default.
                switch (bundle.getInt("type")) {
                    case 4: {
                        fragment = SupportFragment.newInstance(bundle);
                        title = "Вопрос";
                        break;
                    }
                    case 6: {
                        fragment = WarehouseInfoFragment.newInstance();
                        title = "Товар на складе";
                        break;
                    }
                    case 9: {
                        fragment = SupportFragment.newInstance(bundle);
                        title = "Техподдержка";
                        break;
                    }
                    case 101: {
                        fragment = PurchaseInfoFragment.newInstance(Long.parseLong(bundle.getString("id")));
                        title = "Закупка";
                        break;
                    }
                    default: {
                        long id = 0;
                        // A missing or non-numeric id leaves 0, since Long.parseLong throws
                        // NumberFormatException for both.
                        try {id = Long.parseLong(bundle.getString("id"));} catch (NumberFormatException ignored) {}
                        fragment = OfferInfoFragment.newInstance(id);
                        title = "Оффер выставлен";
                        break;
                    }
                }
                setTitle(title);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, fragment, "fragment");
            ft.commit();
        }
    }

}
