/*
 * Calls DataRepository directly, without an activity, to check its loading rules. These rules are
 * one messages request in flight at a time, a 30 second window before the same list is fetched
 * again, paging below the smallest id, and what a sign-in as another account clears. Each test
 * calls init after putting any needed token in preferences, and it uses AppHost.await to block on
 * a request's result code.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talritor.sm.models.SMMessage;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoryRulesTest {
    private final DataRepository repo = DataRepository.getInstance();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        prefs = app.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }


    @Test
    public void loadMessagesKeepsOneRequestInFlightAndRefetchesOnlyAfterThirtySeconds() throws Exception {
        prefs.edit().putString("auth_token", "stale").commit();
        // init picks up the stale token from preferences, so the first load is rejected with 401
        // and the repository is not ready.
        repo.init(app, (SMApplication) app);
        assertEquals(401, AppHost.await(l -> repo.loadMessages(0, false, false, true, l)));
        assertFalse(repo.isReady());

        // The failure neither started the 30 s wait nor left the list's query in flight.
        assertEquals(200, AppHost.await(l -> repo.login("ivanova", "sunflower7", l)));
        int[] first = {0};
        int[] overlapping = {0};
        // The first call starts a request, and its listener has not run yet; the second call, made
        // while that request is in flight, is answered at once with 200.
        repo.loadMessages(0, false, false, true, (c, msg) -> first[0] = c);
        repo.loadMessages(0, false, false, false, (c, msg) -> overlapping[0] = c);
        assertEquals(0, first[0]);
        assertEquals(200, overlapping[0]);
        AppHost.waitFor(() -> first[0] == 200);
        List<SMMessage> messages = repo.getMessages();
        assertEquals(26, messages.size());
        // The last of the 26 entries has type -1 and carries id 10008, the id the next page is
        // requested below.
        assertEquals(-1, messages.get(25).type);
        assertEquals(10008, messages.get(25).messageId);

        // Purchases have a window of their own.
        assertEquals(200, AppHost.await(l -> repo.loadMessages(0, false, true, true, l)));
        assertEquals(26, repo.getPurchases().size());

        // A short page below the smallest id ends the list without a load-more row.
        assertEquals(200, AppHost.await(l -> repo.loadMessages(10008, true, false, false, l)));
        // The older page brings the list to 32, with 10001 now last.
        assertEquals(32, messages.size());
        assertEquals(10001, messages.get(31).messageId);

        // Reflection backdates the private messagesFetchedAt timestamp instead of waiting in real
        // time.
        Field fetchedAt = DataRepository.class.getDeclaredField("messagesFetchedAt");
        fetchedAt.setAccessible(true);
        fetchedAt.set(repo, new Date(System.currentTimeMillis() - 29000));
        int[] within = {0};
        // 29 s after the fetch, the call answers 200 at once, without a request.
        repo.loadMessages(0, false, false, true, (c, msg) -> within[0] = c);
        assertEquals(200, within[0]);
        fetchedAt.set(repo, new Date(System.currentTimeMillis() - 31000));
        // At 31 s it fetches again, and the list obtained earlier, still the one the repository
        // fills, is cut back from 32 to 26.
        assertEquals(200, AppHost.await(l -> repo.loadMessages(0, false, false, true, l)));
        assertEquals(26, messages.size());
    }

    @Test
    public void signInAsAnotherUserDropsTheCodeAndListsOfThePreviousOne() {
        repo.init(app, (SMApplication) app);
        assertEquals(200, AppHost.await(l -> repo.login("ivanova", "sunflower7", l)));
        assertEquals(200, AppHost.await(repo::loadCode));
        String code = repo.getCode();
        assertNotNull(code);
        assertEquals(200, AppHost.await(l -> repo.loadMessages(0, true, false, true, l)));
        assertEquals(200, AppHost.await(l -> repo.loadMessages(0, true, true, true, l)));

        assertEquals(200, AppHost.await(l -> repo.login("ivanova", "sunflower7", l)));
        // Signing in again as the same account keeps the code, its stored copy and the loaded
        // list.
        assertEquals(code, repo.getCode());
        assertEquals(code, prefs.getString("last_code", null));
        assertEquals(26, repo.getMessages().size());

        assertEquals(200, AppHost.await(l -> repo.login("petrov", "kedr2024", l)));
        // A different account clears the code, the last_code key and both lists, then loads only
        // its own eight messages.
        assertNull(repo.getCode());
        assertFalse(prefs.contains("last_code"));
        assertTrue(repo.getMessages().isEmpty());
        assertTrue(repo.getPurchases().isEmpty());
        assertEquals("petrov", prefs.getString("account_id", null));
        assertEquals(200, AppHost.await(l -> repo.loadMessages(0, false, false, true, l)));
        assertEquals(8, repo.getMessages().size());
    }
}
