package com.brirevex.ads;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean same = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            int status = path.equals("/missing") ? 404 : same ? 304 : 200;
            byte[] body = path.equals("/big") ? new byte[2000] : "hello".getBytes();
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // Chunked, so the size limit is met while reading, not from Content-Length.
            exchange.sendResponseHeaders(status, status == 200 ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsOnTheSlowThreadAndReportsTheEtag() throws Exception {
        File file = new File(folder.getRoot(), "config.json");
        CompletableFuture<String> done = new CompletableFuture<>();
        Downloader.download(base + "/config.json", file, 100, new Downloader.Finished() {
            @Override
            public void complete(String etag) {
                done.complete(etag);
            }

            @Override
            public void error(Exception e) {
                done.completeExceptionally(e);
            }
        }, null);
        assertEquals("\"v1\"", done.get(10, TimeUnit.SECONDS));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void notModifiedKeepsFileAndMissingIsFileNotFound() throws Exception {
        File file = new File(folder.getRoot(), "playback.jmp");
        Files.write(file.toPath(), "old".getBytes());
        assertEquals("\"v1\"", Downloader.fetch(base + "/playback.jmp", file, 100, "\"v1\""));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        try {
            Downloader.fetch(base + "/missing", file, 100, null);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void bodyOverTheLimitLeavesNoFile() throws Exception {
        File file = new File(folder.getRoot(), "media");
        try {
            Downloader.fetch(base + "/big", file, 1000, null);
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
        }
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }
}
