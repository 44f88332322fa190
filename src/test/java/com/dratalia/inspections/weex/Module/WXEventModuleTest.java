/*
 * Tests the event module's page navigation and code scanning against Robolectric activities and a
 * local JS file server. setUp serves two script files from a temporary folder and opens the index
 * page, whose activity is the caller for the module calls; tearDown stops the server. Opened pages
 * are checked through the intents the caller started for a result, and data sent between pages is
 * heard through Pages.listen. Pages.settle lets background downloads and lookups finish before
 * their results are read.
 */
package com.dratalia.inspections.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dratalia.inspections.R;
import com.dratalia.inspections.TestCallback;
import com.dratalia.inspections.weex.Utils.Pages;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;

import example.jsupdate.JSFileServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEventModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSFileServer server;
    private WXBaseActivity caller;
    private WXSDKInstance page;

    @Before
    public void setUp() throws Exception {
        // Serves the two named script files from the temporary folder for the update and lookup
        // paths below.
        server = Pages.updates(folder.getRoot(), "XC_index_2.js", "XC_detail_2.js");
        caller = Pages.open("index", Pages.FIRST_PAGE, null);
        page = Pages.instance(caller);
    }

    @After
    public void tearDown() throws Exception {
        Pages.stop(server);
    }

    @Test
    public void openURLOpensAPageInAssetsThenDownloadsItsNewerVersion() throws Exception {
        // Opens index, which the device already has in its assets, with data and both flags true.
        page.callModule("event", "openURL", "index", "{\"k\":1}", true, true);

        Intent opened = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals("index", opened.getStringExtra("router"));
        assertEquals(Pages.FIRST_PAGE, opened.getStringExtra("url"));
        assertEquals("{\"k\":1}", opened.getStringExtra("data"));
        // This extra makes the opened page ignore back presses, as the guarded activity below
        // shows.
        assertTrue(opened.getBooleanExtra(WXEventModule.DISABLE_BACK_PRESSED, false));
        assertTrue(caller.isFinishing());
        WXBaseActivity guarded = Robolectric.buildActivity(WXBaseActivity.class, opened).setup().get();
        guarded.onBackPressed();
        assertFalse(guarded.isFinishing());
        Pages.settle();
        String path = WXJSFileManager.getInstance().getFilePathWithPage("index");
        assertTrue(path, path.endsWith("/jsFile/XC_index_2.js") && new File(path.substring(7)).isFile());
    }

    @Test
    public void openURLOpensAPageNotOnTheDeviceOnlyWhenTheServerHasIt() throws Exception {
        // A page that neither the device nor the server has starts nothing.
        page.callModule("event", "openURL", "nowhere", "{}", false, false);
        Pages.settle();
        assertNull(shadowOf(caller).getNextStartedActivityForResult());

        // Passing LAUNCHFINISH as data finishes the caller even though both flags are false, and
        // that marker is not forwarded as data.
        page.callModule("event", "openURL", "detail", WXEventModule.LAUNCHFINISH, false, false);
        Pages.settle();
        Intent opened = shadowOf(caller).getNextStartedActivityForResult().intent;
        String url = opened.getStringExtra("url");
        // A page absent from the device is opened straight from the server's URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/XC_detail_2.js"));
        assertFalse(opened.hasExtra("data"));
        assertTrue(caller.isFinishing());

        // Filed under its router: backToPage reaches it.
        WXSDKInstance detail = Pages.instance(Robolectric.buildActivity(WXBaseActivity.class, opened).create().get());
        List<String> heard = Pages.listen(detail);
        // backToPage naming the detail page's own router delivers the data to that page as a
        // PageData event.
        detail.callModule("event", "backToPage", "detail", "{\"x\":1}");
        assertEquals(Collections.singletonList("PageData {x=1}"), heard);
    }

    @Test
    public void aPageResultWithPassDataFiresPageDataOnTheOpener() {
        List<String> heard = Pages.listen(page);
        // With both flags false the opened page is unguarded, so a back press finishes it.
        page.callModule("event", "openURL", "index", null, false, false);
        Intent opened = shadowOf(caller).getNextStartedActivityForResult().intent;
        WXBaseActivity unguarded = Robolectric.buildActivity(WXBaseActivity.class, opened).setup().get();
        unguarded.onBackPressed();
        assertTrue(unguarded.isFinishing());

        // The unparseable passData is dropped, and only the well-formed result fires PageData on
        // the opener.
        shadowOf(caller).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("passData", "{oops"));
        shadowOf(caller).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("passData", "{\"ok\":true}"));

        assertEquals(Collections.singletonList("PageData {ok=true}"), heard);
    }

    @Test
    public void backToPageFinishesThePagesAboveAndSendsTheRoutesPageItsData() {
        // Three pages are stacked: index at the bottom, then list, then detail on top; the upper
        // two are marked as not being the task root.
        WXBaseActivity list = Pages.open("list", Pages.FIRST_PAGE, null);
        WXBaseActivity top = Pages.open("detail", Pages.FIRST_PAGE, null);
        shadowOf(list).setIsTaskRoot(false);
        shadowOf(top).setIsTaskRoot(false);
        List<String> heard = Pages.listen(page);
        List<String> listHeard = Pages.listen(Pages.instance(list));

        Pages.instance(top).callModule("event", "backToPage", "index", "{\"a\":1}");
        // Going back to index from the top finishes both pages above it and unregisters them from
        // the EventBus, and only index hears the data.
        assertTrue(top.isFinishing() && list.isFinishing());
        assertFalse(EventBus.getDefault().isRegistered(top) || EventBus.getDefault().isRegistered(list));
        // An unknown route finishes nothing and sends nothing.
        page.callModule("event", "backToPage", "nowhere", "{\"b\":2}");
        assertFalse(caller.isFinishing());
        assertEquals(Collections.singletonList("PageData {a=1}"), heard);
        assertTrue(listHeard.isEmpty());

        // back simply finishes the calling page.
        page.callModule("event", "back");
        assertTrue(caller.isFinishing());
    }

    @Test
    public void scanCodeAsksForTheCameraThenReturnsTheTypedCode() {
        TestCallback callback = new TestCallback();
        page.callModule("event", "scanCode", callback);
        // Without the camera permission the call goes through Dexter's activity, which the test
        // answers with a denial.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(caller.getString(R.string.permission_camera_request), ShadowToast.getTextOfLatestToast());
        ComponentName scanner = new ComponentName(caller, CaptureActivity.class);
        // Drains every started activity to check that none of them was the scanner.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(scanner, started.intent.getComponent());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.callModule("event", "scanCode", callback);
        // Once the permission is granted, the scanner starts at once for a result.
        Intent scan = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(scanner, scan.getComponent());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture screen's first child holds a text field first and, second, a button that
        // returns what was typed.
        ViewGroup screen = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText("CAR-42");
        screen.getChildAt(1).performClick();
        // Hands the capture activity's result back to the caller, which answers the page callback
        // with the typed text.
        shadowOf(caller).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        assertEquals(Collections.singletonList("CAR-42"), callback.results);
    }
}
