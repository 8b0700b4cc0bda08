/*
 * Shared base for the app's Robolectric tests. Each test runs the app's activity against an HTTPS
 * catalogue server that it starts in-process. The helpers here steer that server and the network
 * state, and wait for the app's background work. host() runs before each test: it clears Loader's
 * launcher fields and points catalogue.host at a fixed address, which serve() later replaces with
 * the port it bound. waitFor() combines real sleeps with idling of the paused main looper, and
 * item() uses it to reach list rows once they are laid out.
 */
package com.zalterix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalterix.valentine.red.theme.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/** Starts the app as its host does, against a catalogue server that the test runs on 127.0.0.1 (HTTPS, stubs/tls). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * A fresh test instance, and so fresh field values, is made for each test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Saved at construction, before any test changes it, so online(true) puts back the network
     * that online(false) removed.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Null until serve() runs, which is why stopServer() and serve() check it before stopping.
     */
    private HttpsServer server;
    /** The catalogue server answers once this is released. */
    CountDownLatch held = new CountDownLatch(0);
    /** The status the catalogue server answers with. */
    int status = 200;

    @Before
    public void host() {
        // These Loader fields are static and outlive a test, so they are cleared here. A test can
        // then see them filled again by its own catalogue load.
        Loader.LAUNCHER_PACKAGE = "";
        Loader.APPLY_CLASS = "";
        // The app reads its catalogue address from this property; serve() overwrites it with the
        // port it actually bound.
        System.setProperty("catalogue.host", "127.0.0.1:1");
        // Creating the provider by hand gives Picasso its context before the activity loads any
        // images.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on held, so its thread does not stay blocked after
        // the test. stop(0) does not wait for open exchanges.
        held.countDown();
        if (server != null) server.stop(0);
    }

    static String catalogue() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/catalogue/items/items.txt")), StandardCharsets.UTF_8);
    }

    /**
     * Each call replaces the previous server. Port 0 lets the system pick a free port, which is
     * read back at the end; backlog 0 means the system default.
     */
    void serve(String catalogue) throws IOException, GeneralSecurityException {
        if (server != null) server.stop(0);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // TLS settings come from the JVM's default SSLContext, so its keys and trust are set
        // outside this class.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/items/items.txt", exchange -> {
            try {
                // Every request blocks here until held reaches zero. A test that sets held to a
                // count of 1 before serving keeps the app in its loading state.
                held.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = catalogue.getBytes(StandardCharsets.UTF_8);
            // The body is sent with whatever status is set, so a 500 still carries the given text.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("catalogue.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    void online(boolean online) {
        // A null active network is how the shadow reports that the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) {
        // Each round sleeps 25 ms of real time for background threads, then runs 25 ms of the
        // paused main looper so that posted callbacks run. The 200 rounds cap the sleeping at
        // about 5 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // The condition is checked once more after the loop, so the test fails if it never held.
        assertTrue(done.getAsBoolean());
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The view at this position of the list, once it is scrolled to and laid out. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The row exists only after layout, which runs on the main looper while waitFor idles it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View item(MainActivity activity, int position) {
        return item(list(activity), position);
    }
}
