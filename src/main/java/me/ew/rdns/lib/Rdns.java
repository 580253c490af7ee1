/*
 * Resolves hostnames to address lists behind one process-wide instance created by init. A lookup
 * first checks the record store from RdmManager for A or CNAME records. It then tries the platform
 * resolver and a MiniDNS resolver, in an order set by the config; the MiniDNS server list comes
 * from the store or a built-in fallback set. MiniDNS failures fall through to a JSON
 * DNS-over-HTTPS query and then to the DNSPod HTTP endpoint. Each lookup of a non-literal name
 * reports its source and outcome through an event, and the shared config is read on every lookup.
 */
package me.ew.rdns.lib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.rdm.RdmManager;
import me.ew.rdns.lib.rdm.RdmRecord;
import me.ew.rdns.lib.rdns.DnsOverHttpsDo;
import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.minidns.DnsClient;
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.dnsserverlookup.AndroidUsingExec;
import org.minidns.dnsserverlookup.AndroidUsingReflection;
import org.minidns.dnsserverlookup.UnixUsingEtcResolvConf;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.hla.rdns.RdnsResolverApi;
import org.minidns.record.A;
import org.minidns.util.InetAddressUtil;

import static me.ew.rdns.lib.Constants.TAG;

public class Rdns {

    /**
     * Set by init, which replaces any earlier instance; getInstance throws until then.
     */
    private static Rdns sInstance;

    /**
     * Format string whose single %s receives the hostname; the reply is parsed as JSON because the
     * request sends the dns-json accept header. It is public and non-final, so callers can change
     * it before lookups.
     */
    public static String DNS_OVER_HTTPS_URL = "https://1.1.1.1/dns-query?name=%s&type=A";
    /**
     * Format string for the last-resort lookup; %s takes the hostname, and the reply is read as
     * semicolon-separated IPv4 addresses.
     */
    public static String DNS_OVER_DNSPOD_URL = "http://119.29.29.29/d?dn=%s";

    private RdmManager rdmManager;
    private RdnsConfig rdnsConfig;
    /**
     * Filled once at construction and handed by reference to MiniDNS through the lookup mechanism
     * registered in initMiniDns.
     */
    private List<String> dnsServers;
    private ResolverApi resolverApi;

    public static void init(Context context, RdnsConfig config) {
        sInstance = new Rdns(context, config);
    }

    public static Rdns getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("please init Rdns before use");
        }
        return sInstance;
    }

    /**
     * The record store is built before MiniDNS because initMiniDns reads the store's server list
     * and its system-first value.
     */
    private Rdns(Context context, RdnsConfig config) {
        this.rdnsConfig = config;
        initRdm(context);
        initMiniDns();
    }

    private void initRdm(Context context) {
        try {
            // Only a positive interval overrides the static RdmManager default, so the config's -1
            // default leaves it unchanged; it is set before the manager is created.
            if (rdnsConfig.rdmSyncInterval > 0) {
                RdmManager.SYNC_INTERVAL = rdnsConfig.rdmSyncInterval;
            }
            rdmManager = RdmManager.newInstance(context, rdnsConfig);
            rdmManager.init();
        } catch (Exception e) {
            Log.e(TAG, "init rdm error", e);
        }
    }

    private void initMiniDns() {
        try {
            RdnsResolverApi.init(512, 120);
            resolverApi = RdnsResolverApi.INSTANCE;

            dnsServers = new ArrayList<>();
            // Servers from the store are used when it returns a non-empty list; otherwise the six
            // public resolvers below are used in this order.
            final List<String> rdmDnsServers = rdmManager == null ? null : rdmManager.getDnsServers();
            if (rdmDnsServers != null && !rdmDnsServers.isEmpty()) {
                Log.i(TAG, "dns servers set from rdm");
                dnsServers.addAll(rdmDnsServers);
            } else {
                dnsServers.add("1.1.1.1");
                dnsServers.add("8.8.8.8");
                dnsServers.add("8.8.4.4");
                dnsServers.add("208.67.222.222");
                dnsServers.add("200.221.11.100");
                dnsServers.add("223.5.5.5");
            }

            // A value of -1 means there is no store, and any negative value leaves the config
            // unchanged; 0 puts the platform resolver second and any positive value puts it first.
            // The result is written into the config object passed to init.
            final int rdmSystemFirstProp = rdmManager == null ? -1 : rdmManager.getSystemDnsFirst();
            if (rdmSystemFirstProp >= 0) {
                Log.i(TAG, "system first property set from rdm:" + rdmSystemFirstProp);
                if (rdmSystemFirstProp == 0)
                    rdnsConfig.isSystemDnsFirst = false;
                else
                    rdnsConfig.isSystemDnsFirst = true;
            }

            // 先删除默认的三个NS
            DnsClient.removeDNSServerLookupMechanism(AndroidUsingExec.INSTANCE);
            DnsClient.removeDNSServerLookupMechanism(AndroidUsingReflection.INSTANCE);
            DnsClient.removeDNSServerLookupMechanism(UnixUsingEtcResolvConf.INSTANCE);
            // 添加自定义的dns server
            DnsClient.addDnsServerLookupMechanism(new AbstractDnsServerLookupMechanism("rdns", 9999) {
                @Override
                public List<String> getDnsServerAddresses() {
                    return dnsServers;
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "init mini dns error", e);
        }
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else if (!(isValidIp(hostname) || isValidIpV6(hostname))) {
            RdnsEvent event = new RdnsEvent();
            event.setHostname(hostname);
            try {
                List<RdmRecord> aRecords = new ArrayList<>();
                RdmRecord cnameRecord = null;

                if (rdmManager != null) {
                    List<RdmRecord> records = rdmManager.getRdm(hostname);

                    // Only A records whose payload is valid IPv4 text are kept; if there are
                    // several CNAME records, the last one seen is used.
                    for (RdmRecord record : records) {
                        if (record.getType() == RdmRecord.TYPE.A && isValidIp(record.getPayload())) {
                            aRecords.add(record);
                        }
                        if (record.getType() == RdmRecord.TYPE.CNAME) {
                            cnameRecord = record;
                        }
                    }
                }
                if (!aRecords.isEmpty()) {
                    Log.w(TAG, "rdm has a records");
                    List<InetAddress> addressList = new ArrayList<>();
                    for (RdmRecord record : aRecords) {
                        addressList.add(InetAddress.getByAddress(hostname, InetAddress.getByName(record.getPayload()).getAddress()));
                    }
                    fireRdnsEvent(event, "RDM", true);
                    return addressList;
                } else {
                    // 没有a记录，判断是否有cname记录
                    String cname = null;
                    if (cnameRecord != null && cnameRecord.getPayload() != null) {
                        Log.d(TAG, "------>" + "cname = " + cnameRecord.getPayload());
                        cname = cnameRecord.getPayload();
                    }

                    // 有cname记录，先获取cname的ip
                    List<InetAddress> dnsResult = new ArrayList<>();

                    if (cname != null) {
                        // This resolves the alias, not the requested name; an empty answer leaves
                        // dnsResult empty, which throws below and reaches the platform fallback.
                        List<InetAddress> cnameAddress = lookupStart(cname);
                        if (cnameAddress != null && !cnameAddress.isEmpty()) {
                            Log.d(TAG, "------>" + "oh yes");
                            // 需要把返回的InetAddress的域名改为原始的，不能使用cname
                            for (InetAddress inetAddress : cnameAddress) {
                                Log.d(TAG, "------>" + "hostname = " + (hostname));
                                Log.d(TAG, "------>" + "InetAddress.getByAddress(..) = " + (InetAddress.getByAddress(hostname, inetAddress.getAddress())));
                                dnsResult.add(InetAddress.getByAddress(hostname, inetAddress.getAddress()));
                            }
                        }
                    } else {
                        Log.d(TAG, "------>" + "oh no, lookupStart(" + (hostname) + ")");
                        dnsResult = lookupStart(hostname);
                    }

                    // The exception thrown here is caught by the outer handler, so an empty result
                    // leads to the platform lookup.
                    if (dnsResult.isEmpty()) {
                        throw new UnknownHostException("unknown host " + hostname);
                    } else {
                        fireRdnsEvent(event, "RDNS", true);
                        return dnsResult;
                    }
                }
            } catch (Throwable e) {
                // Catches Throwable, so failures from the store, address parsing or the resolver
                // chain all end in one platform attempt reported as SYSTEM.
                Log.e(TAG, "system default dns resolver error, try rdns");
                try {
                    List<InetAddress> systemResult = Arrays.asList(InetAddress.getAllByName(hostname));
                    fireRdnsEvent(event, "SYSTEM", true);
                    return systemResult;
                } catch (UnknownHostException e2) {
                    fireRdnsEvent(event, "SYSTEM", false);
                    throw e2;
                }
            }
        } else {
            // IPv4 and IPv6 literals need no query, so getByName only parses them.
            return Collections.singletonList(InetAddress.getByName(hostname));
        }
    }

    /**
     * The current config decides which resolver runs first; the other runs only if the first
     * throws, and a failure of the second propagates to lookup.
     */
    private List<InetAddress> lookupStart(String hostname) throws UnknownHostException {
        if (rdnsConfig.isSystemDnsFirst) {
            try {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            } catch (Exception e) {
                Log.w(TAG, "system dns error, try mini dns");
                return lookupByMiniDns(hostname);
            }
        } else {
            try {
                return lookupByMiniDns(hostname);
            } catch (Exception e) {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            }
        }
    }

    /**
     * Queries A records through MiniDNS and turns an unsuccessful or empty answer into an
     * exception. The catch then tries DNS-over-HTTPS, and if that also fails, the DNSPod lookup,
     * whose UnknownHostException becomes the final error.
     */
    private List<InetAddress> lookupByMiniDns(String hostname) throws UnknownHostException {
        try {
            ResolverResult<A> resolverResult = resolverApi.resolve(hostname, A.class);
            if (!resolverResult.wasSuccessful()) {
                throw new RuntimeException("mini dns not successful");
            }
            List<InetAddress> result = new ArrayList<>();
            final Set<A> answers = resolverResult.getAnswers();
            for (A a : answers) {
                // Each answer is relabelled with the queried name in place of the name carried in
                // the record.
                result.add(InetAddress.getByAddress(hostname, a.getInetAddress().getAddress()));
            }
            if (result.isEmpty()) {
                throw new RuntimeException("mini dns return empty");
            }
            Log.i(TAG, "mini dns success");
            return result;
        } catch (Exception e) {
            Log.e(TAG, "mini dns error, try doh", e);
            try {
                return dnsOverHttps(hostname);
            } catch (Exception e2) {
                return dnsOverDnsPod(hostname);
            }
        }
    }

    private List<InetAddress> dnsOverHttps(String hostname) throws UnknownHostException {
        try {
            // A new client with 15-second connect and read timeouts is built on every call.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(String.format(DNS_OVER_HTTPS_URL, hostname))
                    .header("accept", "application/dns-json")
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            // The response is closed before throwing; the exception is caught below like any other
            // failure.
            if (!response.isSuccessful()) {
                response.close();
                throw new RuntimeException("doh error: " + response.code() + response.message());
            }
            String dnsMsgStr = response.body().string();
            DnsOverHttpsDo dnsOverHttpsDo = GsonUtils.getGson().fromJson(dnsMsgStr, DnsOverHttpsDo.class);
            List<InetAddress> ipList = new ArrayList<>();
            // Only answers of type 1 with valid IPv4 data are used, so CNAME and other answer
            // types in the reply are skipped.
            if (dnsOverHttpsDo != null && dnsOverHttpsDo.getAnswers() != null && !dnsOverHttpsDo.getAnswers().isEmpty()) {
                for (DnsOverHttpsDo.Answer answer : dnsOverHttpsDo.getAnswers()) {
                    // 1 for A
                    if (answer.getType() == 1 && isValidIp(answer.getData())) {
                        ipList.add(InetAddress.getByAddress(hostname, InetAddress.getByName(answer.getData()).getAddress()));
                    }
                }
            }
            if (ipList.isEmpty()) {
                throw new UnknownHostException("doh result has no valid data for " + hostname);
            }
            Log.i(TAG, "doh success");
            return ipList;
        } catch (Exception e) {
            Log.e(TAG, "doh error", e);
        }
        throw new UnknownHostException("doh error");
    }

    private List<InetAddress> dnsOverDnsPod(String hostname) throws UnknownHostException {
        try {
            // Timeouts here are 10 seconds, shorter than on the DNS-over-HTTPS path.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(String.format(DNS_OVER_DNSPOD_URL, hostname))
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new RuntimeException("dns over dnsprod error: " + response.code() + response.message());
            }
            final String result = response.body().string();
            Log.i(TAG, String.format("dns over dnsprod for [%s] is [%s]", hostname, result));
            if (TextUtils.isEmpty(result)) {
                Log.e(TAG, String.format("dns over dnsprod for [%s] return empty", hostname));
                throw new UnknownHostException("dns over dnsprod get empty for " + hostname);
            }
            String[] ips = result.split(";");
            List<InetAddress> ipList = new ArrayList<>();
            for (String ip : ips) {
                if (isValidIp(ip)) {
                    ipList.add(InetAddress.getByAddress(hostname, InetAddress.getByName(ip).getAddress()));
                }
            }
            if (ipList.isEmpty()) {
                Log.e(TAG, String.format("dns over dnsprod for [%s] invalid ip is empty", hostname));
                throw new UnknownHostException("dns over dnsprod invalid ip is empty for " + hostname);
            }
            Log.i(TAG, "dns over dnsprod success");
            return ipList;
        } catch (Exception e) {
            Log.w(TAG, String.format("dns over dnsprod error for %s", hostname), e);
            // Every failure leaves as an UnknownHostException; a ConnectException gets a fixed
            // message, and other exceptions keep their own message.
            if (e instanceof ConnectException) {
                throw new UnknownHostException("dns over dnsprod error for " + hostname + " error message: DNS parsing failed");
            } else {
                throw new UnknownHostException("dns over dnsprod error for " + hostname + " error message: " + e.getMessage());
            }
        }
    }

    /**
     * Accepts IPv4 text only, checked by MiniDNS; used both to skip resolution for literals and to
     * filter record and reply payloads.
     */
    private boolean isValidIp(String ip) {
        return InetAddressUtil.isIpV4Address(ip);
    }

    private boolean isValidIpV6(String ip) {
        return InetAddressUtil.isIpV6Address(ip);
    }

    /**
     * Replaces the config read by lookupStart and fireRdnsEvent; the server list and the store are
     * not rebuilt, and the store's system-first value is not applied to the new object.
     */
    public void updateConfig(RdnsConfig config) {
        this.rdnsConfig = config;
    }

    public RdnsConfig getRdnsConfig() {
        return rdnsConfig;
    }

    /**
     * Records the end time, the source label (RDM, RDNS or SYSTEM) and the outcome; the event
     * reaches the listener only when metrics are on and a listener is set.
     */
    private void fireRdnsEvent(RdnsEvent event, String method, boolean isSuccess) {
        event.setEndTime(System.currentTimeMillis());
        event.setResolveMethod(method);
        event.setSuccess(isSuccess);
        if (rdnsConfig.isMetricOn && rdnsConfig.rdnsListener != null) {
            rdnsConfig.rdnsListener.onEvent(event);
        }
    }

    /**
     * Returns the payload of the first RPL record the store holds for server, or null when there
     * is no store, no record or any error.
     */
    public String lookupRpl(String server) {
        try {
            if (rdmManager == null) {
                return null;
            }
            List<RdmRecord> rplRecords = rdmManager.getRdm(server, RdmRecord.TYPE.RPL);
            if (rplRecords == null || rplRecords.isEmpty()) {
                return null;
            }
            return rplRecords.get(0).getPayload();
        } catch (Throwable e) {
            Log.e(TAG, "lookup rpl error", e);
        }
        return null;
    }

}
