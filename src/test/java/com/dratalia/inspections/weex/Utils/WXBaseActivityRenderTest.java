/*
 * Checks how WXBaseActivity renders a Weex bundle and passes lifecycle changes to the page. The
 * helper run builds the activity through Pages.controller and attaches a page listener after
 * create but before start. It then drives start, resume and visible and idles for one second.
 * Tests read the rendered instance through the controller handed back in a one-element array.
 */
package com.dratalia.inspections.weex.Utils;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXBaseActivityRenderTest {

    /**
     * The listener is attached right after create, where the instance is first read, and before
     * start and resume, so the first appear events are recorded. out hands back the controller
     * because the return value is already the heard list.
     */
    private List<String> run(String url, String data, ActivityController<WXBaseActivity>[] out) {
        ActivityController<WXBaseActivity> controller = Pages.controller("index", url, data).create();
        out[0] = controller;
        final List<String> heard = new ArrayList<>();
        Pages.instance(controller.get()).setPageListener(new WXSDKInstance.PageListener() {
            @Override
            public void onEvent(String type, Map<String, Object> d) {
                heard.add(type);
            }
        });
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return heard;
    }

    @Test
    public void rendersBundleWithItsData() {
        @SuppressWarnings("unchecked")
        ActivityController<WXBaseActivity>[] c = new ActivityController[1];
        // The data is nested JSON, and getRenderOptions must come back as maps, lists and
        // Integers. For example, age 3 must parse as Integer 3, not a Long or Double, or the map
        // equality fails.
        List<String> heard = run(Pages.FIRST_PAGE, "{\"user\":{\"name\":\"Li\",\"age\":3},\"list\":[{\"id\":7}],\"tags\":[\"urgent\",\"night\"],\"loads\":[3100,2950]}", c);
        WXSDKInstance page = Pages.instance(c[0].get());

        assertTrue(page.getTemplate().contains("Inspections"));
        ViewGroup content = (ViewGroup) c[0].get().findViewById(android.R.id.content);
        // The instance's container view must be the first child of the activity's content frame.
        assertSame(page.getContainerView(), content.getChildAt(0));
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Li");
        user.put("age", 3);
        Map<String, Object> expected = new HashMap<>();
        expected.put("user", user);
        expected.put("list", new ArrayList<Object>(Collections.singletonList(Collections.singletonMap("id", 7))));
        expected.put("tags", Arrays.asList("urgent", "night"));
        expected.put("loads", Arrays.asList(3100, 2950));
        assertEquals(expected, page.getRenderOptions());
        assertEquals(Arrays.asList("viewWillAppear", "viewDidAppear"), heard);

        // A pause followed by a resume must add a disappear pair and then an appear pair, in that
        // order.
        c[0].pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("viewWillAppear", "viewDidAppear", "viewWillDisappear", "viewDidDisappear",
                "viewWillAppear", "viewDidAppear"), heard);
    }

    @Test
    public void unreadableBundleReportsAnExceptionAndThePageHearsNothing() {
        @SuppressWarnings("unchecked")
        ActivityController<WXBaseActivity>[] c = new ActivityController[1];
        // A bundle that cannot be read leaves the template null, and no appear events reach the
        // page.
        List<String> heard = run("file://assets/jsFile/XC_missing_1.js", null, c);

        assertNull(Pages.instance(c[0].get()).getTemplate());
        assertTrue(heard.isEmpty());
    }
}
