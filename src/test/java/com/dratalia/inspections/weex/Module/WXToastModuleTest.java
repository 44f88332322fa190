/*
 * Tests the toast module's loading and toast dialogs by advancing the paused main looper and
 * inspecting the latest dialog. Loading closes itself after 15 seconds and then answers its
 * callback with an empty string. A hide shows a closing message for its given seconds, and a toast
 * shows for its own seconds. Looper time accumulates within a test, so each wait is counted from
 * the previous one.
 */
package com.dratalia.inspections.weex.Module;

import android.app.ProgressDialog;

import com.dratalia.inspections.TestCallback;
import com.dratalia.inspections.weex.Utils.Pages;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXToastModuleTest {

    /**
     * Opens a fresh index page on each call, so one test can use separate pages.
     */
    private static WXSDKInstance page() throws Exception {
        return Pages.instance(Pages.open("index", Pages.FIRST_PAGE, null));
    }

    /**
     * Advances looper time by ms, asserts that the latest dialog shows the message, and reports
     * whether that dialog is still showing.
     */
    private static boolean showsAfter(long ms, String message) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog.isShowing();
    }

    @Test
    public void loadingHidesAfter15sAndAnswersUnlessHiddenByThePage() throws Exception {
        TestCallback shown = new TestCallback(), hidden = new TestCallback();
        page().callModule("toast", "showLoading", "Loading", shown);
        assertTrue(showsAfter(14900, "Loading"));
        assertTrue(shown.results.isEmpty());
        // 14900 plus 200 ms passes the 15-second limit: the dialog is closed and the callback gets
        // one empty string.
        assertFalse(showsAfter(200, "Loading"));
        assertEquals(Collections.singletonList(""), shown.results);

        WXSDKInstance page = page();
        page.callModule("toast", "showLoading", "Saving", hidden);
        // Hiding with 2 seconds replaces the message; it is still up at 1.9 s and gone afterwards,
        // and the hidden loading never answers its callback.
        page.callModule("toast", "hideLoading", "Saved", 2);
        assertTrue(showsAfter(1900, "Saved"));
        assertFalse(showsAfter(15000, "Saved"));
        assertTrue(hidden.results.isEmpty());
    }

    @Test
    public void eachLoadingAnswersItsOwnCallbackAndNoEarlierHideClosesALaterMessage() throws Exception {
        TestCallback first = new TestCallback(), second = new TestCallback();
        WXSDKInstance page = page();
        page.callModule("toast", "showLoading", "Saving", first);
        page.callModule("toast", "showToast", "Saved", 1);
        // The toast replaces the loading dialog and closes after 1 s, leaving the first loading's
        // callback unanswered.
        assertFalse(showsAfter(1100, "Saved"));
        page.callModule("toast", "hideLoading", "Bye", 1);
        page.callModule("toast", "showToast", "Done", 2);
        assertTrue(showsAfter(1900, "Done"));
        // Neither hide, each set for 1 s, closes the later Done toast or the next loading dialog,
        // which still lasts its full 15 s.
        page.callModule("toast", "hideLoading", "Bye", 1);
        page.callModule("toast", "showLoading", "Loading", second);
        assertTrue(showsAfter(14900, "Loading"));
        assertFalse(showsAfter(200, "Loading"));
        assertEquals(Collections.singletonList(""), second.results);
        assertTrue(first.results.isEmpty());
    }

    @Test
    public void toastHidesAfterItsSeconds() throws Exception {
        page().callModule("toast", "showToast", "Done", 3);
        assertTrue(showsAfter(2900, "Done"));
        assertFalse(showsAfter(200, "Done"));
    }
}
