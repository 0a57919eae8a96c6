/*
 * Exercises the purchases and messages tabs of SMMainActivity with a signed-in session: list
 * contents, paging when the last row is bound, pull-to-refresh, row icons and the detail screen
 * each row opens. setUp marks the push dialog as already answered, so no alert covers the
 * activity. Each test reads the RecyclerView inside a tab fragment's view.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talritor.sm.models.SMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private SMMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startSignedIn();
        DataRepository.getInstance().setPushDialog(true);
        activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Takes the list from the tab fragment at page and waits until its adapter reports rows items,
     * since loading does not finish on the test thread.
     */
    private RecyclerView list(int page, int rows) {
        RecyclerView list = activity.adapter.getItem(page).getView().findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** Scrolls the row into view and lays the list out, which binds it. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // An exact 480 by 800 measure and layout make the RecyclerView create and bind holders for
        // the visible rows; without them findViewHolderForAdapterPosition has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void purchasesTabPagesRefreshesAndOpensPurchaseDetails() throws Exception {
        RecyclerView list = list(0, 26);
        assertEquals(0, list.getAdapter().getItemViewType(25));
        // Binding row 25, the last of 26, requests the next page; the list grows to 30, and its
        // last purchase has id 30001.
        row(list, 25);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertEquals(30001, DataRepository.getInstance().getPurchases().get(29).messageId);
        for (SMMessage m : DataRepository.getInstance().getPurchases()) assertEquals(101, m.type);

        row(list, 0);
        SwipeRefreshLayout refresher = activity.adapter.getItem(0).getView().findViewById(R.id.refresher);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field and calls it as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // A refresh replaces the paged rows, so the count drops back from 30 to 26, and the
        // spinner must be stopped.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 26);
        assertFalse(refresher.isRefreshing());

        View first = row(list, 0);
        assertEquals(View.GONE, first.findViewById(R.id.imageView).getVisibility());
        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMMessageInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("306", intent.getStringExtra("id"));
        assertEquals(101, intent.getIntExtra("type", 0));
        assertTrue(intent.getBooleanExtra("isPurchase", false));
    }

    @Test
    public void messagesTabShowsIconByTypeOpensDetailsOfLinkedTypesAndPages() {
        RecyclerView list = list(1, 26);
        // The newest rows have types 5, 1, 4, 9, 6.
        int[] icons = {R.drawable.msg2, R.drawable.purse, R.drawable.sm, R.drawable.sm, R.drawable.bag};
        // Index 1 is the type-1 row, which opens nothing; its null id makes the loop only check
        // that no activity started, so its type entry is never read.
        int[] types = {5, 0, 4, 9, 6};
        String[] ids = {"5001", null, "7002", "8002", "1"};
        for (int i = 0; i < icons.length; i++) {
            View row = row(list, i);
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
            row.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (ids[i] == null) {
                assertNull(intent);
                continue;
            }
            assertEquals(SMMessageInfoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(ids[i], intent.getStringExtra("id"));
            assertEquals(types[i], intent.getIntExtra("type", 0));
            assertFalse(intent.getBooleanExtra("isPurchase", true));
        }

        row(list, 25);
        // Paging the messages tab takes it from 26 to 32 rows, and the last of them has id 10001.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 32);
        assertEquals(10001, DataRepository.getInstance().getMessages().get(31).messageId);
    }
}
