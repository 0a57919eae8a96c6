/*
 * Opens SMMessageInfoActivity with an id and a type extra, and SMGoodsInfoActivity with parcelable
 * lists, against a fresh ShopApiServer with the test user signed in, and checks the texts, intents
 * and dialogs each screen shows. Helpers open screens, wait for a screen's scroller to become
 * visible, confirm alerts by message and check browser intents. Cases where a view or activity is
 * rebuilt, rotated or destroyed while a request is pending hold the server object's monitor around
 * those steps; answerWaiting then lets a held answer get queued without running it. Failed loads
 * come from stopping the server and restarting it on the saved port.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Floor;
import app.model.Section;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Detail screens: offer, purchase, warehouse, goods, support and question screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Assigned after startSignedIn, which resets this singleton's fields in place.
     */
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        AppHost.startSignedIn();
        repo = DataRepository.getInstance();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }


    /**
     * setup brings the activity to resumed; returning the controller lets tests later recreate,
     * pause, stop or destroy it.
     */
    private static ActivityController<SMMessageInfoActivity> start(String id, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMMessageInfoActivity.class)
                .putExtra("id", id).putExtra("type", type);
        return Robolectric.buildActivity(SMMessageInfoActivity.class, intent).setup();
    }

    private static SMMessageInfoActivity open(String id, int type, boolean waitShown) {
        SMMessageInfoActivity a = start(id, type).get();
        if (waitShown) shown(a);
        return a;
    }

    private static void shown(Activity a) {
        // The scroller becoming visible is the sign used throughout that a loaded screen has
        // filled in; the wait fails after ten seconds.
        AppHost.waitFor(() -> a.findViewById(R.id.scroller).getVisibility() == View.VISIBLE);
    }

    private static Fragment fragmentOf(SMMessageInfoActivity a) {
        // The content fragment is found by the tag "fragment"; rebuildView needs it to detach and
        // reattach.
        return a.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** Waits until an answer waits on the main looper, which runs nothing meanwhile. */
    private static void answerWaiting() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls isIdle without idling, so a queued answer stays unrun; the loop ends as soon as
        // anything is queued and fails after ten seconds, sleeping so the server's threads can
        // work meanwhile.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer");
            Thread.sleep(5);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void confirm(String message) {
        AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a kind of AlertDialog, so it is excluded in case a spinner is the
            // latest dialog.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        // Only the positive button is pressed; the one-shot waitFor after it idles the main looper
        // once so the click's effects run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
    }

    /** The next started activity is a browser opened with a fresh key for this user. */
    private static void assertBrowsed(Activity a, String type, String num) {
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals("100245", uri.getQueryParameter("user"));
        // Only the key's form is checked, 32 lowercase hexadecimal characters, not its value.
        assertTrue(uri.getQueryParameter("key").matches("[0-9a-f]{32}"));
        assertEquals(type, uri.getQueryParameter("type"));
        assertEquals(num, uri.getQueryParameter("num"));
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView rows(Activity a, int count) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == count);
        // Without a measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition gives null; 8000 px of height leaves room for every row
        // tested.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    @Test
    public void offerShowsShortfallOrAcceptsAndOrdersItems() {
        // Offer 5002 lacks 1890.00, so it shows no accept button; offer 5003 shows its accept date
        // and neither the button nor a shortfall.
        SMMessageInfoActivity a = open("5002", 5, true);
        assertEquals("Не хватает 1890.00 руб. для акцепта", text(a, R.id.not_enough_money));
        assertEquals(View.GONE, a.findViewById(R.id.accept_button).getVisibility());

        a = open("5003", 5, true);
        assertEquals("12.03.2024 18:40", text(a, R.id.accept_date));
        assertEquals(View.GONE, a.findViewById(R.id.accept_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.not_enough_money).getVisibility());

        // Opened before the accept below, so this screen still holds the offer as not yet
        // accepted.
        SMMessageInfoActivity stale = open("5001", 5, true);
        a = open("5001", 5, true);
        assertEquals("Оффер выставлен", a.getTitle().toString());
        assertEquals("Осенняя детская одежда", text(a, R.id.purchase_title));
        assertEquals("04.03.2024", text(a, R.id.offer_date));
        // 1390.00 plus a 208.50 fee, which is 15%, gives the 1598.50 total.
        assertEquals("Марина К. 1390.00 208.50 1598.50", text(a, R.id.org) + " " + text(a, R.id.price)
                + " " + text(a, R.id.comission) + " " + text(a, R.id.total_price));
        assertEquals(View.GONE, a.findViewById(R.id.not_enough_money).getVisibility());
        assertEquals("Заказанные товары: 2", text(a, R.id.order_button));
        a.findViewById(R.id.order_button).performClick();
        Intent goods = shadowOf(a).getNextStartedActivity();
        assertEquals(SMGoodsInfoActivity.class.getName(), goods.getComponent().getClassName());
        ArrayList<Section> order = goods.getParcelableArrayListExtra("order");
        assertEquals("Шапка вязаная", order.get(1).name);

        a.findViewById(R.id.accept_button).performClick();
        // The button is disabled as soon as it is pressed, before the answer comes.
        assertTrue(!a.findViewById(R.id.accept_button).isEnabled());
        confirm("Оффер акцептован");
        assertTrue(a.isFinishing());
        assertEquals(200, AppHost.await(repo::loadFinances));
        // 1850.00 − 1598.50 = 251.50 after the accept.
        assertEquals(251.50f, repo.getAccountBalance(), 0.001f);

        // A screen loaded before the accept is refused by the server and may try again.
        stale.findViewById(R.id.accept_button).performClick();
        confirm("Акцептовать не удалось");
        assertTrue(stale.findViewById(R.id.accept_button).isEnabled());
        assertTrue(!stale.isFinishing());
    }

    @Test
    public void offerScreenAfterAFailedLoadOrRebuiltOrRotatedWhileLoadingShowsItsOffer() throws Exception {
        AppHost.server.stop();
        // false because a failed load never shows the scroller; the error alert is waited for
        // instead.
        SMMessageInfoActivity failed = open("5003", 5, false);
        confirm(failed.getString(R.string.get_offer_error));
        AppHost.server.start(AppHost.port);
        AppHost.rebuildView(fragmentOf(failed));
        shown(failed);
        assertEquals("12.03.2024 18:40", text(failed, R.id.accept_date));

        ActivityController<SMMessageInfoActivity> rebuilt;
        // The view is rebuilt while the first request is held behind the server monitor; the new
        // view must still fill in, with no spinner left.
        synchronized (AppHost.server) {
            rebuilt = start("5001", 5);
            AppHost.rebuildView(fragmentOf(rebuilt.get()));
        }
        shown(rebuilt.get());
        assertEquals("Осенняя детская одежда", text(rebuilt.get(), R.id.purchase_title));
        assertFalse(AppHost.spinnerShowing());

        ActivityController<SMMessageInfoActivity> rotated;
        synchronized (AppHost.server) {
            // recreate builds a new activity while the first one's request is held; the new one
            // must show the offer.
            rotated = start("5002", 5).recreate();
        }
        shown(rotated.get());
        assertEquals("Не хватает 1890.00 руб. для акцепта", text(rotated.get(), R.id.not_enough_money));
        assertFalse(AppHost.spinnerShowing());

        // rotated while accepting, the accept goes through
        synchronized (AppHost.server) {
            // Accept is pressed and the activity recreated under the monitor; answerWaiting then
            // waits for the accept's answer to be queued, and the balance afterwards shows the
            // accept took effect.
            rebuilt.get().findViewById(R.id.accept_button).performClick();
            rebuilt.recreate();
        }
        answerWaiting();
        assertEquals(200, AppHost.await(repo::loadFinances));
        assertEquals(251.50f, repo.getAccountBalance(), 0.001f);
    }

    @Test
    public void withdrawnOfferShowsMessageAndCloses() {
        SMMessageInfoActivity a = open("5004", 5, false);
        // Offer 5004 is withdrawn: the screen shows this alert instead of the offer and finishes
        // after it is confirmed.
        confirm("Этот оффер больше не действует, возможно он был отменен или товара нет в наличии");
        assertTrue(a.isFinishing());

        ActivityController<SMMessageInfoActivity> rotated;
        synchronized (AppHost.server) {
            rotated = start("5004", 5).recreate();
        }
        confirm("Этот оффер больше не действует, возможно он был отменен или товара нет в наличии");
        assertTrue(rotated.get().isFinishing());
    }

    @Test
    public void purchaseOpensDiscussionAndOrderPage() {
        SMMessageInfoActivity a = open("301", 101, true);
        assertEquals("Осенняя детская одежда", text(a, R.id.title));
        assertEquals("Детская одежда 15% Марина К.", text(a, R.id.category) + " " + text(a, R.id.comission) + " " + text(a, R.id.org));
        a.findViewById(R.id.discuss_button).performClick();
        Intent discuss = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, discuss.getAction());
        assertEquals("https://forum.shop.example/viewtopic.php?t=301", discuss.getDataString());
        a.findViewById(R.id.order_button).performClick();
        // The purchase order page opens in a browser with type zakup and the purchase number.
        assertBrowsed(a, "zakup", "301");
    }

    @Test
    public void warehouseShowsAddressScheduleAndStock() {
        // left while loading
        synchronized (AppHost.server) {
            // The activity is paused, stopped and destroyed while its request is held; the
            // repository must still store the warehouse once the answer comes.
            start("1", 6).pause().stop().destroy();
        }
        AppHost.waitFor(() -> repo.getWarehouse() != null);

        SMMessageInfoActivity a = open("1", 6, true);
        assertEquals("г. Екатеринбург, ул. Малышева, 51", text(a, R.id.address));
        assertEquals("10:00—20:00", text(a, R.id.schedule1));
        assertEquals("11:00—16:00", text(a, R.id.schedule6));
        // A day with no schedule shows a dash.
        assertEquals("—", text(a, R.id.schedule7));
        assertEquals("Заказанные товары: 3", text(a, R.id.order_button));
        a.findViewById(R.id.order_button).performClick();
        Intent goods = shadowOf(a).getNextStartedActivity();
        assertEquals(SMGoodsInfoActivity.class.getName(), goods.getComponent().getClassName());
        ArrayList<Floor> floors = goods.getParcelableArrayListExtra("purchases");
        assertEquals("Чай и кофе развесные", floors.get(1).title);
        assertEquals(2, floors.get(1).sections.size());
    }

    @Test
    public void warehouseScreenAfterAFailedLoadOrRebuiltWhileLoadingShowsTheWarehouse() throws Exception {
        SMMessageInfoActivity failed;
        synchronized (AppHost.server) {
            // Opened under the monitor so its first request is held until the block ends.
            failed = open("1", 6, false);
        }
        // Waits until the stock answer is queued on the main looper, still unrun, before the
        // server is stopped.
        answerWaiting();
        AppHost.server.stop(); // so that the warehouse request after the stock one fails
        confirm(failed.getString(R.string.warehouse_info_error));
        AppHost.server.start(AppHost.port);
        // After the restart, rebuilding the view must load the warehouse again.
        AppHost.rebuildView(fragmentOf(failed));
        shown(failed);
        assertEquals("г. Екатеринбург, ул. Малышева, 51", text(failed, R.id.address));

        SMMessageInfoActivity rebuilt;
        synchronized (AppHost.server) {
            // A screen rebuilt while its first request is held must show the warehouse with no
            // spinner.
            rebuilt = open("1", 6, false);
            AppHost.rebuildView(fragmentOf(rebuilt));
        }
        shown(rebuilt);
        assertFalse(AppHost.spinnerShowing());
    }

    private static StickyListHeadersListView goods(String key, ArrayList<? extends android.os.Parcelable> list) {
        // Builds a goods screen from one parcelable list under the given extra key and returns its
        // sticky-header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMGoodsInfoActivity.class).putParcelableArrayListExtra(key, list);
        return Robolectric.buildActivity(SMGoodsInfoActivity.class, intent).setup().get().findViewById(R.id.list);
    }

    @Test
    public void goodsScreenGroupsItemsByPurchase() {
        assertEquals(200, AppHost.await(l -> repo.loadOfferInfo(5001, l)));
        StickyListHeadersListView list = goods("order", repo.getOfferInfo().sections);
        StickyListHeadersAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Осенняя детская одежда", text(adapter.getHeaderView(0, null, list), R.id.title));
        View row = adapter.getView(0, null, list);
        assertEquals("Комбинезон флисовый", text(row, R.id.title));
        assertEquals("Размер\nЦвет\nКоличество\nСтоимость\nОргсбор\nИтого", text(row, R.id.prop_names));
        // 890.00 plus a 133.50 fee gives 1023.50 for one item.
        assertEquals("98\nсиний\n1\n890.00\n133.50\n1023.50", text(row, R.id.prop_values));

        assertEquals(200, AppHost.await(repo::loadOrdersInStock));
        list = goods("purchases", repo.getWarehouseStock().floors);
        adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Кухонная посуда из Твери", text(adapter.getHeaderView(0, null, list), R.id.title));
        assertEquals("Чай и кофе развесные", text(adapter.getHeaderView(2, null, list), R.id.title));
        // Rows 1 and 2 share a purchase header and row 0 has its own, so three rows fall under two
        // headers.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        row = adapter.getView(1, null, list);
        assertEquals("Обжарка\nКоличество\nСтоимость\nОргсбор\nИтого", text(row, R.id.prop_names));
        // 2 × 310.00 = 620.00, plus a 49.60 fee gives 669.60; row 0 has no extra property, so its
        // names start with the quantity.
        assertEquals("средняя\n2\n310.00\n49.60\n669.60", text(row, R.id.prop_values));
        assertEquals("Количество\nСтоимость\nОргсбор\nИтого", text(adapter.getView(0, null, list), R.id.prop_names));
    }

    @Test
    public void supportThreadAndQuestionShowRowsAndOpenDetails() {
        SMMessageInfoActivity a = open("8001", 9, false);
        // Four rows: the question first, then replies, with the details button on the last one.
        RecyclerView list = rows(a, 4);
        assertEquals("Техподдержка", a.getTitle().toString());
        assertEquals("ivanova|Не пришёл код|Запросила код в приложении, но он не отображается.", text(row(list, 0), R.id.question_author)
                + "|" + text(row(list, 0), R.id.question_title) + "|" + text(row(list, 0), R.id.question_text));
        assertEquals("Поддержка", text(row(list, 1), R.id.question_author));
        row(list, 3).findViewById(R.id.details_button).performClick();
        assertBrowsed(a, "support", "8001");

        a = open("7001", 4, false);
        // Six rows: purchase, product, the question and two answers, then a details row.
        list = rows(a, 6);
        assertEquals("Вопрос", a.getTitle().toString());
        assertEquals("Осенняя детская одежда", text(row(list, 0), R.id.purchase_title));
        assertEquals("Комбинезон флисовый", text(row(list, 1), R.id.product_title));
        assertEquals("Какой размер комбинезона брать на рост 98 см?", text(row(list, 2), R.id.question_text));
        assertEquals("Организатор: по таблице размеров подойдёт 98.", text(row(list, 4), R.id.question_text));
        int[] icons = {R.drawable.ic_question, R.drawable.ic_answer, R.drawable.ic_answer};
        for (int i = 0; i < 3; i++) {
            ImageView icon = row(list, 2 + i).findViewById(R.id.question_type_image);
            // getCreatedFromResId tells which drawable resource the icon came from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        row(list, 5).findViewById(R.id.details_button).performClick();
        assertBrowsed(a, "questions", "7001");
    }

    @Test
    public void supportErrorsShowDialogs() {
        SMMessageInfoActivity a = open("7999", 4, false);
        // A failed answers load shows an alert but leaves the screen open.
        confirm("Ошибка загрузки ответов на вопрос");
        assertTrue(!a.isFinishing());

        // After the session is cleared, the next screen shows the session-expired alert and then
        // the login fragment.
        repo.clearSession();
        SMMessageInfoActivity expired = open("8001", 9, false);
        confirm(expired.getString(R.string.session_expired));
        AppHost.waitFor(() -> expired.getSupportFragmentManager().findFragmentByTag("login") != null);
    }
}
