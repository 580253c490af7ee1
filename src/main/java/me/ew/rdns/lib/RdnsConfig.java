/*
 * Holds the settings Rdns reads: a local path for the record store, whether the platform resolver
 * runs before MiniDNS, a metric switch and listener, a store sync interval and a list of provider
 * entries. Setters return this for chaining. The fields are package-private, so Rdns reads and
 * writes them directly.
 */
package me.ew.rdns.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.rdns.RdnsListener;

import static me.ew.rdns.lib.Constants.TAG;

public class RdnsConfig {

    String localRdmPath;
    /**
     * False by default, so MiniDNS and its HTTP fallbacks run before the platform resolver.
     */
    boolean isSystemDnsFirst;
    boolean isMetricOn = false;
    RdnsListener rdnsListener;
    /**
     * The default of -1 keeps RdmManager's own interval; only values above zero replace it.
     */
    long rdmSyncInterval = -1;
    List<ProviderConfig> providerConfigList = new ArrayList<>();

    public String getLocalRdmPath() {
        return localRdmPath;
    }

    public RdnsConfig setLocalRdmPath(String localRdmPath) {
        this.localRdmPath = localRdmPath;
        return this;
    }

    public boolean isSystemDnsFirst() {
        return isSystemDnsFirst;
    }

    public RdnsConfig setSystemDnsFirst(boolean systemDnsFirst) {
        isSystemDnsFirst = systemDnsFirst;
        return this;
    }

    public boolean isMetricOn() {
        return isMetricOn;
    }

    public RdnsConfig setMetricOn(boolean metricOn) {
        isMetricOn = metricOn;
        return this;
    }

    public RdnsListener getRdnsListener() {
        return rdnsListener;
    }

    public RdnsConfig setRdnsListener(RdnsListener rdnsListener) {
        this.rdnsListener = rdnsListener;
        return this;
    }

    public long getRdmSyncInterval() {
        return rdmSyncInterval;
    }

    public RdnsConfig setRdmSyncInterval(long rdmSyncInterval) {
        this.rdmSyncInterval = rdmSyncInterval;
        return this;
    }

    public RdnsConfig addProviderConfig(ProviderConfig providerConfig) {
        providerConfigList.add(providerConfig);
        return this;
    }

    public List<ProviderConfig> getProviderConfigList() {
        return providerConfigList;
    }

    /**
     * Parses comma-separated entries of the form type|extra1|key and only logs errors. An entry is
     * skipped if it has fewer than three parts or any of its first three parts is empty, and parts
     * past the third are ignored. For example, "a|b|c,d|e" adds one provider with type a, extra1 b
     * and key c.
     */
    public RdnsConfig setProvider(String provider) {
        try {
            if (!isEmpty(provider)) {
                final String[] providers = provider.split(",");
                for (String providerStr : providers) {
                    try {
                        final String[] providerItems = providerStr.split("\\|");
                        if (providerItems.length >= 3) {
                            if (!isEmpty(providerItems[0]) && !isEmpty(providerItems[1]) && !isEmpty(providerItems[2])) {
                                addProviderConfig(new ProviderConfig(providerItems[0], providerItems[1], providerItems[2]));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error when parse provider item: " + providerStr, e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error when parse provider: " + provider, e);
        }
        return this;
    }

    private boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Copies every field into a new object without calling super.clone; the provider list is new,
     * but its entries and the listener are shared with the original.
     */
    @Override
    public RdnsConfig clone() {
        RdnsConfig rdnsConfig = new RdnsConfig();
        rdnsConfig.localRdmPath = this.localRdmPath;
        rdnsConfig.isSystemDnsFirst = this.isSystemDnsFirst;
        rdnsConfig.isMetricOn = this.isMetricOn;
        rdnsConfig.rdnsListener = this.rdnsListener;
        rdnsConfig.rdmSyncInterval = this.rdmSyncInterval;
        rdnsConfig.providerConfigList.addAll(this.providerConfigList);
        return rdnsConfig;
    }

    public static class ProviderConfig {
        private String type, key, extra1;

        /**
         * The arguments come in the order type, extra1, key, which differs from the field order;
         * setProvider passes them in this order.
         */
        public ProviderConfig(String type, String extra1, String key) {
            this.type = type;
            this.key = key;
            this.extra1 = extra1;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getExtra1() {
            return extra1;
        }

        public void setExtra1(String extra1) {
            this.extra1 = extra1;
        }
    }

}
