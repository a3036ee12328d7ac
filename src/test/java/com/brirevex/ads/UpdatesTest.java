/*
 * Tests the SDK's update checks against an HttpServer on this machine. setUp starts the server on
 * a free port and writes a config.json override that points UPDATE_JSON_URL at it, with no initial
 * delay. The handler records each request path with any If-None-Match value and serves from the
 * files map, answering 304 when the stored ETag matches. Tests move the main looper past
 * UPDATE_RETRY to trigger checks. They then poll the request log, shared preferences and
 * mMiniPythonEpoch, all of which other threads write.
 */
package com.brirevex.ads;

import static com.brirevex.ads.SdkHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Updates from a server on this machine, which a config override points UPDATE_JSON_URL at. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    HttpServer server;
    /** path -> {status, etag, body} */
    final Map<String, String[]> files = new ConcurrentHashMap<>();
    /**
     * Server threads add to this list while the test thread reads it, hence the copy-on-write
     * list; the concurrent map above is shared the same way.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    String base;

    @Before
    public void setUp() throws Exception {
        reset();
        // Port 0 lets the system pick a free port; base reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            // An entry looks like the path followed by the ETag when the client sent
            // If-None-Match. This lets tests tell a conditional request from a plain one with an
            // exact string match.
            requests.add(path + (ifNoneMatch == null ? "" : " " + ifNoneMatch));
            // Unknown paths get a 404 with no ETag and an empty body.
            String[] file = files.getOrDefault(path, new String[] {"404", null, ""});
            int status = Integer.parseInt(file[0]);
            // Only a 200 turns into a 304 on a matching ETag; a 500 entry is sent as it is.
            if (status == 200 && file[1] != null && file[1].equals(ifNoneMatch)) status = 304;
            if (file[1] != null) exchange.getResponseHeaders().add("ETag", file[1]);
            byte[] body = file[2].getBytes("UTF-8");
            // A length of -1 sends no body, as a 304 must have none; otherwise the exact byte
            // length is sent.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status != 304) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // INITIAL_UPDATE_DELAY 0 lets the first check run as soon as Ads starts, instead of after
        // the 120 seconds reset sets.
        write(new File(dataDir(), "config.json"),
                "{\"UPDATE_JSON_URL\": \"" + base + "/%(package)/%(filename)\", \"INITIAL_UPDATE_DELAY\": 0}");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String path(String filename) {
        // The first path segment is what %(package) expands to for this app.
        return "/com.dradavex.hamsterfree/" + filename;
    }

    void serve(String filename, String status, String etag, String body) {
        files.put(path(filename), new String[] {status, etag, body});
    }

    void awaitRequest(String request) throws Exception {
        await(() -> requests.contains(request));
    }

    void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    int lastCheck(String filename) {
        // Gives -1 while no check has stored a time. The second test waits for 0 after a server
        // error and for a value above 1 after a 404.
        return Ads.mSharedPreferences.getInt("brirevex." + filename + ".lastcheck", -1);
    }

    /** Waits until the worker has loaded the downloaded playback. */
    void awaitReload() throws Exception {
        // reset set the epoch to 0, so epoch 1 means the worker has loaded a downloaded playback
        // once. Taking and returning the lock then waits until that load has fully finished.
        await(() -> Ads.mMiniPythonEpoch == 1);
        Ads.mMPOutsideLock.acquire();
        Ads.mMPOutsideLock.release();
    }

    /** Makes both files' last checks look old, then lets the next check run. */
    void checkAgain(int lastCheck) {
        // A timestamp of 1 is long past, so both files are due. Idling one second past
        // UPDATE_RETRY runs the scheduled check.
        Ads.setJsonUpdateTimestamp("config.json", lastCheck);
        Ads.setJsonUpdateTimestamp("playback.jmp", lastCheck);
        idle(Duration.ofSeconds(Ads.UPDATE_RETRY + 1));
    }

    @Test
    public void newPlaybackIsFetchedAndReloadedAndItsDownloadsFetchedOnce() throws Exception {
        String media = base + "/media/jingle.mp3";
        serve("config.json", "200", "\"c1\"", "{\"UPDATE_JSON_URL\": \"" + base + "/%(package)/%(filename)\"}");
        serve("playback.jmp", "200", "\"p1\"",
                "import ads\ndef on_start(): pass\ndef on_get_downloads(): return ['" + media + "']\nfetched = True");
        files.put("/media/jingle.mp3", new String[] {"200", null, "mp3 bytes"});
        start();

        // awaitRequest matches whole entries, so these two waits show the first requests carried
        // no If-None-Match.
        awaitRequest(path("config.json"));
        awaitRequest(path("playback.jmp"));
        awaitReload();
        assertEquals(true, py("fetched"));
        assertEquals(1, py("ads.load_count()"));
        // The ETag is stored under the file's full URL; the next check sends it back as
        // If-None-Match.
        assertEquals("\"p1\"", Ads.mSharedPreferences.getString("brirevex.etag." + base + path("playback.jmp"), null));

        // Files from on_get_downloads are fetched after a further retry interval. A second
        // interval must not fetch the file again, and the 500 ms sleep gives a stray request time
        // to arrive before counting.
        idle(Duration.ofSeconds(Ads.UPDATE_RETRY + 1));
        awaitRequest("/media/jingle.mp3");
        await(() -> Boolean.TRUE.equals(py("ads.is_downloaded('" + media + "')")));
        idle(Duration.ofSeconds(Ads.UPDATE_RETRY + 1));
        Thread.sleep(500);
        assertEquals(1, requests.stream().filter(r -> r.equals("/media/jingle.mp3")).count());
    }

    @Test
    public void unchangedPlaybackStaysAndMissingFileIsDoneWhileErrorsRetry() throws Exception {
        serve("config.json", "200", "\"c1\"", "{\"UPDATE_JSON_URL\": \"" + base + "/%(package)/%(filename)\"}");
        serve("playback.jmp", "200", "\"p1\"", "import ads\ndef on_start(): pass");
        start();
        awaitReload();

        // Both ETags are unchanged, so the server answers 304 and the epoch staying at 1 shows
        // nothing was reloaded.
        checkAgain(1);
        awaitRequest(path("playback.jmp") + " \"p1\"");
        awaitRequest(path("config.json") + " \"c1\"");
        Thread.sleep(500);
        assertEquals(1, Ads.mMiniPythonEpoch);

        // config.json now gives 404 and playback.jmp gives 500. The 404 counts as a finished check
        // with a fresh timestamp. The 500 sets its timestamp to 0, so it is retried. The loaded
        // playback stays in both cases.
        files.remove(path("config.json"));
        serve("playback.jmp", "500", null, "");
        checkAgain(1);
        await(() -> lastCheck("playback.jmp") == 0);
        await(() -> lastCheck("config.json") > 1);
        assertEquals(1, Ads.mMiniPythonEpoch);
    }
}
