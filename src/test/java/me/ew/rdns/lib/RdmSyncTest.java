package me.ew.rdns.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.ew.rdns.lib.rdm.RdmManager;
import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.rdns.RdnsListener;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RDM's path: providers on 127.0.0.1, first sync, cache file, listener, timer. */
@RunWith(RobolectricTestRunner.class)
public class RdmSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer web = new MockWebServer();
    private final MockWebServer gist = new MockWebServer();
    /** request path to the encrypted RDM served there; other paths get 404 */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Counts onRdmUpdate calls, which means the number of times a newer RDM was taken.
     */
    private final AtomicInteger updates = new AtomicInteger();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = served.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        };
        web.setDispatcher(dispatcher);
        gist.setDispatcher(dispatcher);
        // WebRdmProvider resolves its host before it downloads: no port can go in the host
        web.start(InetAddress.getByName("127.0.0.1"), 80);
        // Any free port works here because the gist provider takes a full URL, port included.
        gist.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServers() throws Exception {
        web.shutdown();
        gist.shutdown();
        // Puts the static sync interval back to 60 minutes, so a short interval from one test
        // doesn't carry into the next.
        RdmManager.SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(60);
    }

    private RdnsConfig config(String provider) {
        return new RdnsConfig().setLocalRdmPath(tmp.getRoot().getPath()).setProvider(provider)
                .setRdnsListener(new RdnsListener() {
                    @Override
                    public void onRdmUpdate() {
                        updates.incrementAndGet();
                    }

                    @Override
                    public void onEvent(RdnsEvent e) {
                    }
                });
    }

    /**
     * Items are separated by commas, and each is type|extra|key. Web takes a bare host and gist a
     * raw URL.
     */
    private String bothProviders() {
        return "web|127.0.0.1|k1,gist|" + gist.url("/gist") + "|k2";
    }

    /**
     * This becomes non-zero once a sync round has stored its time, and 0 means no sync has
     * finished yet.
     */
    private long refreshTime() {
        return context.getSharedPreferences("rdns_rdm", Context.MODE_PRIVATE).getLong("rdm_refresh_time", 0);
    }

    private String lookup(String host) throws Exception {
        return Rdns.getInstance().lookup(host).get(0).getHostAddress();
    }

    /**
     * The cache holds version 1, web serves 2 and gist serves 3. Only the highest is kept, exactly
     * one update fires, and a restart reads it back from the cache.
     */
    @Test
    public void firstSyncKeepsHighestVersionAndRestartReadsItFromCache() throws Exception {
        TestRdm.writeCache(tmp.getRoot(), TestRdm.encrypted(1, 0, "sync.test A 10.0.0.1"));
        served.put("/rdns/k1/rdns.txt", TestRdm.encrypted(2, 0, "sync.test A 10.0.0.2"));
        served.put("/gist", TestRdm.encrypted(3, 0, "sync.test A 10.0.0.3"));

        Rdns.init(context, config(bothProviders()));
        TestRdm.await("refresh time", () -> refreshTime() > 0);
        assertEquals(1, updates.get());
        // The web provider fetches /rdns/<key>/rdns.txt from its host.
        assertEquals("/rdns/k1/rdns.txt", web.takeRequest().getPath());
        assertEquals("10.0.0.3", lookup("sync.test"));

        // With both servers down, the second init can only get version 3 from the cache file.
        web.shutdown();
        gist.shutdown();
        Rdns.init(context, config(bothProviders()));
        assertEquals("10.0.0.3", lookup("sync.test"));
    }

    /**
     * Web's text fails to decrypt and gist's version 1 is older than the cached 2. So there is no
     * update, the cache file is unchanged byte for byte, and the cached record still answers.
     */
    @Test
    public void garbageOrOlderRdmChangesNothing() throws Exception {
        String cached = TestRdm.encrypted(2, 0, "keep.test A 10.0.0.4");
        File cache = TestRdm.writeCache(tmp.getRoot(), cached);
        served.put("/rdns/k1/rdns.txt", "not an encrypted rdm");
        served.put("/gist", TestRdm.encrypted(1, 0, "keep.test A 10.0.0.5"));

        Rdns.init(context, config(bothProviders()));
        TestRdm.await("refresh time", () -> refreshTime() > 0);
        assertEquals(0, updates.get());
        assertArrayEquals(cached.getBytes(), Files.readAllBytes(cache.toPath()));
        assertEquals("10.0.0.4", lookup("keep.test"));
    }

    @Test
    public void timerBringsNewerRdmWithoutNewInit() throws Exception {
        TestRdm.writeCache(tmp.getRoot(), TestRdm.encrypted(1, 0, "timer.test A 10.0.0.6"));

        // A 200 ms interval lets the timer run several times inside the await limit.
        Rdns.init(context, config("gist|" + gist.url("/gist") + "|k2").setRdmSyncInterval(200));
        TestRdm.await("first sync", () -> refreshTime() > 0);
        // This is served only after the first sync, so only a timer run can pick up version 2.
        served.put("/gist", TestRdm.encrypted(2, 0, "timer.test A 10.0.0.7"));
        TestRdm.await("timer sync", () -> updates.get() == 1);
        assertEquals("10.0.0.7", lookup("timer.test"));
    }
}
