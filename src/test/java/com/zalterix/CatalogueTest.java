/*
 * Checks how the catalogue is fetched, filtered and kept, both through Loader.loadAll with a
 * recording listener and through the list the activity shows. load() clears the last result and
 * waits for either callback, so each assertion reads values from that call. The server's body
 * comes from the catalogue text file, sometimes edited, and its answer can be held back, failed or
 * missing.
 */
package com.zalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalterix.valentine.red.theme.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CatalogueTest extends AppTest {
    private long downloads;
    private List<String> names;
    private String error;

    /**
     * Records each model as name plus link, so a whole list can be compared in one assertion.
     */
    private final Loader.LoadListener listener = new Loader.LoadListener() {
        @Override
        public void onSuccess(long count, List<Loader.Model> list) {
            downloads = count;
            names = new ArrayList<>();
            for (Loader.Model model : list) names.add(model.name + " " + model.link);
        }

        @Override
        public void onError(String msg) {
            error = msg;
        }
    };

    private void load() {
        // Both are cleared first so that waitFor cannot see a previous result.
        names = null;
        error = null;
        Loader.loadAll(app, listener);
        waitFor(() -> names != null || error != null);
    }

    @Test
    public void listShowsOtherThemesByTimeAndDownloads() throws Exception {
        // The server holds its answer, so row 1 is still the loading spinner. Releasing the latch
        // lets the list fill to the header plus three themes.
        held = new CountDownLatch(1);
        serve(catalogue());
        MainActivity activity = start();
        assertTrue(item(activity, 1) instanceof ProgressBar);
        held.countDown();

        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);
        assertEquals("12000+", ((TextView) item(activity, 0).findViewById(R.id.tv_downloads)).getText().toString());
        String[] expected = {"Forest Green", "Night Purple", "Ocean Blue"};
        for (int i = 1; i <= 3; i++)
            assertEquals(expected[i - 1], ((TextView) item(activity, i).findViewById(R.id.tv_name)).getText().toString());
        // A successful load also fills Loader's static launcher fields from the catalogue.
        assertEquals("com.example.launcher", Loader.LAUNCHER_PACKAGE);
        assertEquals("com.example.launcher.ApplyThemeActivity", Loader.APPLY_CLASS);
    }

    @Test
    public void ownEntryGivesDownloadsAndInstalledThemesAreLeftOut() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.theme.night";
        // The shadow package manager now reports this theme as installed, and its entry is missing
        // from the loaded list.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Editing the number shows that the downloads come from the app's own catalogue entry: 777
        // here, and 12000 with the file unchanged.
        serve(catalogue().replace("12000", "777"));
        load();
        assertEquals(777, downloads);
        assertEquals(List.of("Forest Green https://127.0.0.1:8765/apk/forest.apk",
                "Ocean Blue https://play.google.com/store/apps/details?id=com.example.theme.ocean"), names);
    }

    @Test
    public void savedCopyIsReadWhenDownloadFailsOrOffline() throws Exception {
        serve(catalogue());
        load();
        List<String> online = names;
        // After one good load, a stopped server, a 500 answer and no network each still give the
        // same list, and no error.
        stopServer();
        load();
        assertEquals(online, names);

        status = 500;
        serve("<html>Internal Server Error</html>");
        load();
        assertEquals(online, names);

        online(false);
        load();
        assertEquals(online, names);
        assertNull(error);
    }

    @Test
    public void noDataGivesEmptyItemThatLoadsAgain() throws Exception {
        // With no server served and no earlier load in this test, row 1 ends as a TextView, and a
        // direct load reports "No Data".
        MainActivity activity = start();
        waitFor(() -> item(activity, 1) instanceof TextView);
        load();
        assertEquals("No Data", error);

        serve(catalogue());
        // Clicking that row starts a new load, which now reaches the server.
        item(activity, 1).performClick();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);
    }
}
