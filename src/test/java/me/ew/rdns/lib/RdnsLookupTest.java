package me.ew.rdns.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.A;
import org.minidns.record.Record;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lookups through every path, all on 127.0.0.1: MiniDNS asks a DNS responder on port 53 (the RDM's dns_server),
 * DoH and DNSPod are a MockWebServer, and the system resolver reads only src/test/resources/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class RdnsLookupTest {

    /** what the DNS responder knows; it answers NXDOMAIN for other names */
    private static final Map<String, String> DNS = Map.of(
            "target.test", "10.1.0.1", "dns-only.test", "10.1.0.2", "sysfirst.test", "10.1.0.3");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DatagramSocket dnsSocket;
    private final MockWebServer http = new MockWebServer();
    private final List<RdnsEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void startServers() throws Exception {
        // The RDM's dns_server has no port, so the responder has to listen on the standard port
        // 53.
        dnsSocket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        // This thread ends when stopServers closes the socket and receive throws.
        new Thread(this::answerDns).start();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/dns-query?name=doh.test&type=A":
                        return new MockResponse().setBody("{\"Status\":0,\"Answer\":[{\"name\":\"doh.test.\",\"type\":5,"
                                + "\"data\":\"cdn.test.\"},{\"name\":\"cdn.test.\",\"type\":1,\"data\":\"10.2.0.1\"}]}");
                    case "/d?dn=dnspod.test":
                        return new MockResponse().setBody("10.2.0.2;10.2.0.3");
                    default:
                        // Other DoH names get status 3 with no Answer. Other DNSPod names get an
                        // empty body.
                        return request.getPath().startsWith("/dns-query")
                                ? new MockResponse().setBody("{\"Status\":3}") : new MockResponse();
                }
            }
        });
        http.start(InetAddress.getByName("127.0.0.1"), 0);
        // These URLs are static and must be set before init. %s is replaced by the hostname.
        Rdns.DNS_OVER_HTTPS_URL = http.url("/dns-query") + "?name=%s&type=A";
        Rdns.DNS_OVER_DNSPOD_URL = http.url("/d") + "?dn=%s";
    }

    @After
    public void stopServers() throws Exception {
        dnsSocket.close();
        http.shutdown();
    }

    /** sets RA (MiniDNS skips a server without it) and answers every question */
    private void answerDns() {
        // 512 bytes is the classic UDP DNS message limit.
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                dnsSocket.receive(packet);
                DnsMessage query = new DnsMessage(Arrays.copyOf(buffer, packet.getLength()));
                Question question = query.getQuestion();
                // ace is the ASCII form of the asked name, which is how the map keys are written.
                String ip = DNS.get(question.name.ace);
                DnsMessage.Builder answer = query.getResponseBuilder(ip == null
                        ? DnsMessage.RESPONSE_CODE.NX_DOMAIN : DnsMessage.RESPONSE_CODE.NO_ERROR).setRecursionAvailable(true);
                if (ip != null) {
                    answer.addAnswer(new Record<>(question.name, Record.TYPE.A, Record.CLASS.IN, 60, new A(ip), false));
                }
                dnsSocket.send(answer.build().asDatagram(packet.getAddress(), packet.getPort()));
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private Rdns init(int systemFirst, RdnsConfig config) throws IOException {
        // two.test has two A records, alias.test is a CNAME to a name the responder knows, and
        // server.test is RPL only.
        TestRdm.writeCache(tmp.getRoot(), TestRdm.encrypted(1, systemFirst, "two.test A 10.0.0.1", "two.test A 10.0.0.2",
                "alias.test CNAME target.test", "server.test RPL rpl.test:8080"));
        Rdns.init(RuntimeEnvironment.getApplication(), config.setLocalRdmPath(tmp.getRoot().getPath()));
        return Rdns.getInstance();
    }

    private static List<String> lookup(Rdns rdns, String host) throws UnknownHostException {
        List<String> result = new ArrayList<>();
        for (InetAddress address : rdns.lookup(host)) {
            // Every returned address keeps the host name that was asked for.
            assertEquals(host, address.getHostName());
            result.add(address.getHostAddress());
        }
        return result;
    }

    @Test
    public void ipLiteralsAndRdmRecordsAnswerAsTheyAre() throws Exception {
        Rdns rdns = init(0, new RdnsConfig());

        // An IP literal comes back as is.
        assertEquals(List.of("10.9.9.9"), lookup(rdns, "10.9.9.9"));
        assertEquals(List.of("10.0.0.1", "10.0.0.2"), lookup(rdns, "two.test"));
        assertEquals("rpl.test:8080", rdns.lookupRpl("server.test"));
        // lookupRpl gives null for a host that has only A records.
        assertNull(rdns.lookupRpl("two.test"));
    }

    @Test
    public void miniDnsThenDohThenDnspodThenSystem() throws Exception {
        Rdns rdns = init(0, new RdnsConfig());

        // The CNAME is followed: target.test is asked of the DNS responder and gives 10.1.0.1.
        assertEquals(List.of("10.1.0.1"), lookup(rdns, "alias.test"));
        assertEquals(List.of("10.1.0.2"), lookup(rdns, "dns-only.test"));
        assertEquals(List.of("10.2.0.1"), lookup(rdns, "doh.test"));
        assertEquals(List.of("10.2.0.2", "10.2.0.3"), lookup(rdns, "dnspod.test"));
        // This answer comes only from src/test/resources/hosts, after every other path has missed.
        assertEquals(List.of("10.3.0.1"), lookup(rdns, "system.test"));
        try {
            rdns.lookup("unknown.test");
            fail();
        } catch (UnknownHostException expected) {
        }
    }

    @Test
    public void rdmSystemFirstOverridesConfig() throws Exception {
        Rdns rdns = init(1, new RdnsConfig().setSystemDnsFirst(false));

        assertEquals(List.of("10.3.0.2"), lookup(rdns, "sysfirst.test"));
    }

    @Test
    public void metricsReportEachLookupMethodUntilTurnedOff() throws Exception {
        Rdns rdns = init(0, new RdnsConfig().setMetricOn(true).setRdnsListener(new RdnsListener() {
            @Override
            public void onRdmUpdate() {
            }

            @Override
            public void onEvent(RdnsEvent e) {
                events.add(e);
            }
        }));

        lookup(rdns, "two.test");
        lookup(rdns, "alias.test");
        try {
            rdns.lookup("unknown.test");
        } catch (UnknownHostException expected) {
        }
        // There is one event per lookup: an RDM hit, an RDNS answer, and SYSTEM as the last try
        // even when it fails.
        assertEquals(3, events.size());
        String[][] expected = {{"RDM", "two.test"}, {"RDNS", "alias.test"}, {"SYSTEM", "unknown.test"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], events.get(i).getResolveMethod());
            assertEquals(expected[i][1], events.get(i).getHostname());
            assertTrue(events.get(i).getEndTime() > 0);
        }

        // Once metrics are off, lookups add no more events.
        rdns.updateConfig(rdns.getRdnsConfig().clone().setMetricOn(false));
        lookup(rdns, "two.test");
        assertEquals(3, events.size());
    }
}
