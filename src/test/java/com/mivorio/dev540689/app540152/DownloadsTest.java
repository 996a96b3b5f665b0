/*
 * Runs FileDownloader and AudioCacheService against a local HttpServer whose reply depends on the
 * request path. Paths ending in .html get a small HTML page, /missing paths get a 404, /long paths
 * get a body that stalls halfway until the release latch opens, and any other path gets the
 * bundled tone. Each test starts service intents on the application, then calls AudioRelay.pump to
 * run the main looper and deliver those intents until the expected local broadcasts arrive. It
 * then checks the files, broadcast extras and saved JSON maps that are left behind. setUp resets
 * the relay and fakes a Wi-Fi network, and tearDown opens the latch, stops the server and destroys
 * every running service.
 */
package com.mivorio.dev540689.app540152;

import static com.mivorio.dev540689.app540152.AudioRelay.actions;
import static com.mivorio.dev540689.app540152.AudioRelay.pump;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader and AudioCacheService downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Prefix of each extra name the services read and write; tests append the bare key, such as
     * FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.mivorio.dev540689.app540152.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each /long response halfway; counting it down lets the handler send the rest, and
     * tearDown counts it down too so a handler still waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Bytes of the bundled ls_01.wav, served for ordinary paths and compared with what the
     * services write to disk.
     */
    private byte[] tone;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AudioRelay.reset();
        tone = Files.readAllBytes(Paths.get("src/main/assets/audio/ls_01.wav"));
        // Port 0 lets the system choose a free port; base then records the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, /page.html gets the HTML body, /long.wav gets a zeroed 3 MiB array (3
            // << 20 = 3,145,728 bytes), and /tones/tone.wav gets the tone bytes.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : path.startsWith("/long") ? new byte[3 << 20] : tone;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            // A length of -1 tells HttpServer there is no body, so for /missing paths nothing is
            // written after the 404 headers.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/long")) {
                    // Writes the first 5 << 19 = 2,621,440 bytes and flushes them so the client
                    // sees progress, then blocks for up to 10 seconds before writing the remaining
                    // 524,288 bytes.
                    out.write(body, 0, 5 << 19);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 5 << 19, body.length - (5 << 19));
                } else if (!path.startsWith("/missing")) {
                    out.write(body);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gives the active network a Wi-Fi transport through the shadow ConnectivityManager; the
        // cache test later swaps in capabilities with no transport.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        // Opens the latch first so that a /long handler still blocked in await returns before the
        // server stops; destroyAll then ends the services and their threads.
        release.countDown();
        server.stop(0);
        AudioRelay.destroyAll();
    }

    /**
     * Builds a FileDownloader intent for base plus path that refuses text/html replies; to may be
     * a folder, in which case the first test expects the file name to come from the URL.
     */
    private Intent download(String path, File to) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void fileDownloaderWritesTheFileAndReportsEachStage() throws Exception {
        List<Intent> heard = AudioRelay.listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        app.startService(download("/tones/tone.wav", folder));
        // Waits until DOWNLOADED is the last action heard; the exact sequence is checked next, so
        // any extra PROGRESS broadcast would fail the equals.
        assertTrue(pump(() -> actions(heard).endsWith("DOWNLOADED"), 5000));
        assertEquals("FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS, FileDownloader.broadcast.DOWNLOADED", actions(heard));
        // Index 1 is the single PROGRESS broadcast, and both its total and its progress equal the
        // tone length, so one report covers the whole file.
        assertEquals(tone.length, heard.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(tone.length, heard.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // TO_PATH named the folder, so the written file takes the URL's last segment, tone.wav.
        File file = new File(folder, "tone.wav");
        assertEquals(file.getPath(), heard.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        heard.clear();
        // Both failing downloads are queued together, and pump waits for four broadcasts: a
        // DOWNLOADING and an ERROR for each one, in start order.
        app.startService(download("/missing.wav", new File(folder, "missing.wav")));
        app.startService(download("/page.html", new File(folder, "page.wav")));
        assertTrue(pump(() -> heard.size() == 4, 5000));
        assertEquals("FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.ERROR, FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.ERROR", actions(heard));
        // The 404 becomes an ERROR whose message carries the status line; the HTML reply is
        // refused because text/html is in the list built by download.
        assertEquals("HTTP 404 Not Found", heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Refused MIME type text/html", heard.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Neither failure leaves a file behind.
        assertFalse(new File(folder, "missing.wav").exists() || new File(folder, "page.wav").exists());

        heard.clear();
        File big = new File(folder, "long.wav");
        app.startService(download("/long.wav", big));
        // PROGRESS arrives once the first 2.5 MiB are flushed while the handler still holds back
        // the rest, so the download is mid-transfer at this point.
        assertTrue(pump(() -> actions(heard).endsWith("PROGRESS"), 5000));
        // The CANCEL names the same FROM_URI as the running download.
        app.startService(new Intent("com.mivorio.dev540689.app540152.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/long.wav"));
        // relay delivers the CANCEL to the running instance before destroy ends it, and only then
        // does the latch let the server finish; the actions heard must end with two CANCELLED
        // broadcasts.
        AudioRelay.relay();
        AudioRelay.destroy(FileDownloader.class);
        release.countDown();
        assertTrue(pump(() -> actions(heard).endsWith("CANCELLED, FileDownloader.broadcast.CANCELLED"), 5000));
        // The cancelled download leaves no partial long.wav.
        assertFalse(big.exists());
    }

    @Test
    public void cancelForAnotherDownloadIsNoJobAndABareCancelStopsTheRunningOne() throws Exception {
        List<Intent> heard = AudioRelay.listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        Intent cancel = new Intent("com.mivorio.dev540689.app540152.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // A CANCEL for /other.wav is queued ahead of the real download, yet the tone download
        // still completes with only DOWNLOADING and DOWNLOADED, so that cancel stopped nothing.
        app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", base + "/other.wav"));
        app.startService(download("/tones/tone.wav", folder));
        assertTrue(pump(() -> actions(heard).endsWith("DOWNLOADED"), 5000));
        assertEquals("FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.DOWNLOADED", actions(heard));

        heard.clear();
        app.startService(download("/long.wav", new File(folder, "long.wav")));
        // Waits only for DOWNLOADING, because the latch holds the /long reply at 2.5 MiB and keeps
        // the download running.
        assertTrue(pump(() -> actions(heard).endsWith("DOWNLOADING"), 5000));
        // This cancel carries no FROM_URI, yet it stops the running download; the resulting
        // CANCELLED, heard.get(1), names /long.wav.
        app.startService(cancel);
        assertTrue(pump(() -> actions(heard).endsWith("CANCELLED"), 5000));
        assertEquals(base + "/long.wav", heard.get(1).getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Builds an AudioCacheService intent whose action is the cache action prefix plus the given
     * name, such as DOWNLOAD or SAVE_CACHE.
     */
    private static Intent cache(String action) {
        return new Intent("com.mivorio.dev540689.app540152.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    @Test
    public void cacheServiceDownloadsDeletesAndSavesItsMap() throws Exception {
        List<Intent> heard = AudioRelay.listen("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR");
        String url = base + "/tones/tone.wav";
        app.startService(cache("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertTrue(pump(() -> actions(heard).endsWith("AudioCache.broadcast.DOWNLOADED"), 5000));
        // start returns the instance that relay already created, since AudioRelay keeps one
        // controller per class; the null intent is used only when no instance exists.
        AudioCacheService service = AudioRelay.start(AudioCacheService.class, null);
        List<String> states = new ArrayList<>();
        // Collects the STATUS extra of each STATUS_CHANGE in order; the download must pass through
        // QUEUED, DOWNLOADING and DOWNLOADED.
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        // getFilePath maps the URL to a file directly inside getCacheDirectory, and that file
        // holds the tone bytes.
        File cached = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), cached.getParentFile());
        assertArrayEquals(tone, Files.readAllBytes(cached.toPath()));
        assertTrue(service.hasCachedFile(url));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        heard.clear();
        // Asking again for a URL that is already cached answers ALREADY_IN_CACHE and leaves the
        // service out of the foreground.
        app.startService(cache("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertTrue(pump(() -> actions(heard).endsWith("ALREADY_IN_CACHE"), 5000));
        assertTrue(shadowOf(service).isForegroundStopped());

        // SAVE_CACHE writes the map as JSON keyed by URL into the app's files directory; the entry
        // is pinned, and its file field is the cached file's bare name.
        app.startService(cache("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        assertTrue(pump(() -> actions(heard).endsWith("AudioCache.broadcast.SAVED"), 5000));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(saved.getJSONObject(url).getBoolean("pinned"));
        assertEquals(cached.getName(), saved.getJSONObject(url).getString("file"));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Swaps in capabilities with no transport before the DELETE; deletion still removes both
        // the file and the map entry.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        app.startService(cache("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertTrue(pump(() -> actions(heard).endsWith("DELETED"), 5000));
        assertFalse(cached.exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void boundCacheLoadsASavedFileMergesAnotherAndReportsAMissingOne() throws Exception {
        List<Intent> heard = AudioRelay.listen("AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR");
        // Two maps are written in advance: audio_cache.dat holds a.wav marked as in cache, and
        // Audio99631_cache.dat holds b.wav in DOWNLOADED state.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setFileName("http://example.invalid/a.wav", "a.wav");
        map.setInCache("http://example.invalid/a.wav", true);
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setState("http://example.invalid/b.wav", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio99631_cache.dat", map);

        // Reaches the service through its binder: onBind returns a ServiceBinder whose
        // serviceReference points back at the running instance.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) AudioRelay.start(AudioCacheService.class,
                new Intent(app, AudioCacheService.class)).onBind(null)).serviceReference.get();
        // Selecting a file that does not exist yields exactly one ERROR broadcast and nothing
        // else.
        service.selectFile("missing.dat", false);
        assertTrue(pump(() -> actions(heard).equals("AudioCache.broadcast.ERROR"), 5000));

        service.selectFile("audio_cache.dat", false);
        assertTrue(pump(() -> actions(heard).endsWith("LOADED"), 5000));
        assertTrue(service.hasCachedFile("http://example.invalid/a.wav"));

        // AudioCacheLoader with MERGE_AND_DELETE folds the second map into the selected one; pump
        // waits for the third broadcast and for that file to be gone.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio99631_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(pump(() -> heard.size() == 3 && !app.getFileStreamPath("Audio99631_cache.dat").exists(), 5000));
        // After the merge the service holds both b.wav, in DOWNLOADED state, and a.wav, and
        // isMarkedNotFound now reports the deleted file.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("http://example.invalid/b.wav").state);
        assertTrue(service.hasCachedFile("http://example.invalid/a.wav"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio99631_cache.dat"));
    }

    @Test
    public void downloadEndingAfterItsCacheFileChangedIsRecordedThereByTheUpdater() throws Exception {
        List<Intent> heard = AudioRelay.listen("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED");
        AudioCacheService service = AudioRelay.start(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The download starts while first.dat is selected and is held at 2.5 MiB; switching to
        // second.dat before opening the latch makes the download finish under a different map.
        service.selectFile("first.dat", false);
        String url = base + "/long.wav";
        assertTrue(service.download(url));
        assertTrue(pump(() -> actions(heard).equals("AudioCache.broadcast.DOWNLOADING"), 5000));
        service.selectFile("second.dat", false);
        release.countDown();
        assertTrue(pump(() -> actions(heard).endsWith("AudioCache.broadcast.DOWNLOADED"), 10000));
        // The result reaches first.dat through an AudioCacheUpdater SET_DOWNLOADED intent, which
        // relay records in delivered as the short class name followed by the action.
        assertTrue(AudioRelay.delivered.toString().contains(".AudioCacheUpdater com.mivorio.dev540689.app540152.AudioCacheUpdater.action.SET_DOWNLOADED"));
        // first.dat now records the URL as DOWNLOADED and pinned, while the service, now on
        // second.dat, has no cached file for it.
        JSONObject first = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("first.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals("DOWNLOADED", first.getJSONObject(url).getString("state"));
        assertTrue(first.getJSONObject(url).getBoolean("pinned"));
        assertFalse(service.hasCachedFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailingAfterItsCacheFileChangedTakesTheNotificationDown() {
        List<Intent> heard = AudioRelay.listen("FileDownloader.broadcast.ERROR");
        AudioCacheService service = AudioRelay.start(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        service.selectFile("first.dat", false);
        String url = base + "/missing.wav";
        // relay delivers the intents that download started while first.dat is still selected; the
        // selection then changes before the 404 error comes back.
        assertTrue(service.download(url));
        AudioRelay.relay();
        service.selectFile("second.dat", false);
        // Even after the selection has changed, the error takes the service out of the foreground
        // and clears the URL's downloading state.
        assertTrue(pump(() -> heard.size() == 1, 5000));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isDownloading(url));
    }
}
