/*
 * Drives the main activity's code and finances pages against a fresh ShopApiServer with the test
 * user signed in, checking texts, intents, the clipboard and dialogs. Each test builds its own
 * activity through page, which also stores it in the activity field that later steps read for
 * intents and resources. Answers arrive on other threads and are run on the main looper by
 * AppHost.waitFor and AppHost.await, so every check on loaded text comes after such a wait. Some
 * tests hold the server object's monitor around a click or a view rebuild, and stop and restart
 * the server on its saved port to force a failed load.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The code tab and the finances tab, signed in as ivanova. */
@RunWith(RobolectricTestRunner.class)
public class CodeAndFinancesTest {
    /**
     * The same singleton that AppHost resets and signs in before each test; resetStatics copies
     * fresh field values into that instance rather than replacing it, so this reference stays
     * current.
     */
    private final DataRepository repo = DataRepository.getInstance();
    private SMMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startSignedIn();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Opens the main activity on the given page and returns that page's view. */
    private View page(int position) {
        // setup takes the activity through create, start and resume; each call makes a new
        // activity and overwrites the field.
        activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        activity.pager.setCurrentItem(position);
        // The pager creates the fragment's view later on the main looper, so the wait runs the
        // looper until the view exists.
        AppHost.waitFor(() -> activity.adapter.getItem(position).getView() != null);
        return activity.adapter.getItem(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Compares through String.valueOf because the shadow gives a CharSequence; the wait fails
     * after ten seconds if no showing alert has this message.
     */
    private static void waitForError(String message) {
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void codeTabShowsRequestsSendsAndCopiesTheCode() {
        // Loads a code through the repository first so the page's initial text is known and a
        // click must replace it.
        assertEquals(200, AppHost.await(repo::loadCode));
        String last = repo.getCode();
        View root = page(2);
        assertEquals("100245", text(root, R.id.accountView));
        assertEquals(last, text(root, R.id.codeView));

        root.findViewById(R.id.button_get_code).performClick();
        // Waits for a different text rather than a non-empty one, since the page starts out
        // showing the previous code.
        AppHost.waitFor(() -> !text(root, R.id.codeView).equals(last));
        String code = text(root, R.id.codeView);
        assertTrue(code.matches("\\d{6}"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.button_send_sms).getVisibility());
        assertTrue(root.findViewById(R.id.button_get_code).isEnabled());

        root.findViewById(R.id.button_send_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The smsto URI has no recipient; the body carries the account number and the new code.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("shop.example\nЛС: 100245\nКод: " + code, sms.getStringExtra("sms_body"));

        root.findViewById(R.id.codeView).performLongClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the long-click menu is the copy action, as the clipboard check shows.
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void codeTabRebuiltWhileRequestingShowsTheNewCode() {
        View old = page(2);
        Fragment code = activity.adapter.getItem(2);
        // The click and the rebuild run while this thread holds the server object's monitor, so
        // any server work that synchronizes on it waits until the fragment has its new view; that
        // view must still show the code and no spinner.
        synchronized (AppHost.server) {
            old.findViewById(R.id.button_get_code).performClick();
            AppHost.rebuildView(code);
        }
        AppHost.waitFor(() -> !text(code.getView(), R.id.codeView).isEmpty());
        assertEquals(repo.getCode(), text(code.getView(), R.id.codeView));
        assertEquals(View.VISIBLE, code.getView().findViewById(R.id.button_send_sms).getVisibility());
        assertFalse(AppHost.spinnerShowing());
    }

    @Test
    public void financesTabRebuiltDuringOrAfterAFailedLoadShowsTheAmounts() throws Exception {
        // With the server stopped the finances request fails and the page shows the finances error
        // alert.
        AppHost.server.stop();
        page(3);
        Fragment failed = activity.adapter.getItem(3);
        waitForError(activity.getString(R.string.finances_error));
        // Leaving the page and coming back must not bring up a spinner for the failed load.
        activity.pager.setCurrentItem(2);
        activity.pager.setCurrentItem(3);
        assertFalse(AppHost.spinnerShowing());
        // Restarts on the saved port, since the API URL in preferences was written with it and is
        // not changed here.
        AppHost.server.start(AppHost.port);
        AppHost.rebuildView(failed);
        AppHost.waitFor(() -> "1850.00 руб.".equals(text(failed.getView(), R.id.account_money_amount)));

        // A second activity whose finances view is rebuilt while the server monitor is held must
        // still end up with the amounts.
        Fragment finances;
        synchronized (AppHost.server) {
            page(3);
            finances = activity.adapter.getItem(3);
            AppHost.rebuildView(finances);
        }
        AppHost.waitFor(() -> "1850.00 руб.".equals(text(finances.getView(), R.id.account_money_amount)));
    }

    @Test
    public void financesTabShowsShortfallAndReloadsOnPull() {
        View root = page(3);
        AppHost.waitFor(() -> !text(root, R.id.account_money_amount).isEmpty());
        assertEquals("1850.00 руб.", text(root, R.id.account_money_amount));
        assertEquals("5338.50 руб.", text(root, R.id.opened_offers_amount));
        // 3488.50 is the shortfall: 5338.50 in open offers less the 1850.00 balance.
        assertEquals("3488.50 руб.", text(root, R.id.needed_amount));
        assertEquals(View.VISIBLE, root.findViewById(R.id.needed_amount).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.textView5).getVisibility());

        String[] result = {null};
        // Accepting offer 5001 takes its 1598.50 total out of both amounts; the listener's message
        // "0" is what the test waits for.
        repo.acceptOffer(5001, (c, m) -> result[0] = m);
        AppHost.waitFor(() -> "0".equals(result[0]));
        PullToRefreshScrollView scroller = root.findViewById(R.id.scroller);
        // 60dp in pixels, for example 60 at density 1 or 120 at density 2.
        float step = 60 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down at y 10, then move and up at y 10 plus step, one millisecond apart: a downward
            // pull of one step, after which the refresh must be running.
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], 50, 10 + (i == 0 ? 0 : step), 0);
            scroller.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(scroller.isRefreshing());
        AppHost.waitFor(() -> !scroller.isRefreshing());
        // 1850.00 − 1598.50 = 251.50 and 5338.50 − 1598.50 = 3740.00 once the pull reload has
        // ended.
        assertEquals("251.50 руб.", text(root, R.id.account_money_amount));
        assertEquals("3740.00 руб.", text(root, R.id.opened_offers_amount));
    }
}
