/*
 * Checks that WXJSFileManager's first getInstance picks the higher-numbered of two "XC_index_"
 * files already in the app's jsFile folder for page "index" and deletes the other. It then checks
 * that fetchAllUpdate fetches a higher-numbered file from a local JSFileServer and switches the
 * page to it. The fetch must be finished when fetchAllUpdate returns, because the server is
 * stopped before the checks.
 */
package com.dratalia.inspections.weex.Utils;

import android.content.Context;

import example.jsupdate.JSFileServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXJSFileManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initIndexesTheNewestFilesAndFetchAllUpdateDownloadsNewerOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File downloaded = new File(app.getFilesDir(), "jsFile");
        // mkdirs gives false when jsFile already exists, so the test fails instead of running on
        // leftover files.
        assertTrue(downloaded.mkdirs() && new File(downloaded, "XC_index_1722470400000.js").createNewFile()
                && new File(downloaded, "XC_index_1722470400001.js").createNewFile());
        JSFileServer server = Pages.updates(folder.getRoot(), "XC_index_1722470400002.js");
        WXJSFileManager files = WXJSFileManager.getInstance();

        assertEquals("file://" + new File(downloaded, "XC_index_1722470400001.js").getPath(), files.getFilePathWithPage("index"));
        assertFalse(new File(downloaded, "XC_index_1722470400000.js").exists());

        files.fetchAllUpdate(RuntimeEnvironment.getApplication());
        Pages.stop(server);
        assertEquals("file://" + new File(downloaded, "XC_index_1722470400002.js").getPath(), files.getFilePathWithPage("index"));
        assertTrue(new File(downloaded, "XC_index_1722470400002.js").isFile());
    }
}
