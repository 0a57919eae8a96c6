/*
 * Runs one launch of the main activity against a chosen API server, following each step with
 * settle so answers and animations finish before the screen is read. Sign-in goes through the
 * login fragment's dialog only when that dialog is present and a login property is given, and the
 * tab is switched only when the pager exists. Every visible text of the window and of each showing
 * dialog is then printed, and all of them are drawn into one bitmap written as a PNG file.
 */
package com.talritor.sm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Launches the app as a device does, against the API stand-in at -Dapi (default
 * http://127.0.0.1:8080/): signs in with -Dlogin and -Dpassword, selects -Dtab when given, prints
 * the texts on the screen and saves the window to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        // start(apiUrl) only writes the URL to preferences and starts no server; one must already
        // answer at that address.
        AppHost.start(System.getProperty("api", "http://127.0.0.1:8080/"));
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        settle();
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        if (login != null && login.getDialog() != null && System.getProperty("login") != null) {
            AppHost.signIn(login, System.getProperty("login"), System.getProperty("password", ""));
            settle();
        }
        if (System.getProperty("tab") != null && activity.pager != null) {
            // Integer.parseInt throws on a tab value that is not a number.
            activity.getSupportActionBar().setSelectedNavigationItem(Integer.parseInt(System.getProperty("tab")));
            settle();
        }
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view after layout; NATIVE graphics mode makes draw fill real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== " + activity.getTitle());
        print(decor);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(dialogView);
            canvas.save();
            // Centers each dialog on the window: a 300 px wide dialog on a 400 px window moves 50
            // px right.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png);
    }

    /** Lets the answers to what the screen asked for arrive and its animations end. */
    private static void settle() {
        long until = System.currentTimeMillis() + 2000;
        // Two seconds of wall time spent idling the main looper lets answers from the server's
        // threads arrive; idleFor then moves the looper clock on a second so animations end.
        AppHost.waitFor(() -> System.currentTimeMillis() > until);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree; texts print depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
