package org.minidns.hla.rdns;

import org.minidns.AbstractDnsClient;
import org.minidns.DnsClient;
import org.minidns.cache.LruCache;
import org.minidns.hla.ResolverApi;

/**
 * rdns使用的ResolverApi：独立的DnsClient和缓存
 */
public class RdnsResolverApi extends ResolverApi {

    /**
     * This is null until init runs. Each init replaces it with a new client and an empty LRU
     * cache.
     */
    public static RdnsResolverApi INSTANCE;

    public RdnsResolverApi(AbstractDnsClient dnsClient) {
        super(dnsClient);
    }

    /**
     * maxTtl caps how long any cached record is kept, whatever its own TTL says.
     */
    public static void init(int cacheSize, long maxTtl) {
        INSTANCE = new RdnsResolverApi(new DnsClient(new LruCache(cacheSize, maxTtl)));
    }
}
