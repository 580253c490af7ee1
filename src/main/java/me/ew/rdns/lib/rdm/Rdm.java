package me.ew.rdns.lib.rdm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * rdm条目
 */
public class Rdm {

    @SerializedName("version")
    private int version;

    @SerializedName("updateTime")
    private String updateTime;

    /**
     * 域名列表
     */
    @SerializedName("records")
    private List<RdmRecord> records;

    /**
     * 校验值
     */
    @SerializedName("hash")
    private String hash;

    @SerializedName("lastRefreshTime")
    private long lastRefreshTime;

    /**
     * 自取dns服务器，多个用逗号分隔
     */
    @SerializedName("dns_server")
    private String dnsServer;

    /**
     * 系统dns和自取dns的优先级
     * -1: 未定义
     */
    @SerializedName("system_first")
    private int systemFirst = -1;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public List<RdmRecord> getRecords() {
        return records;
    }

    public void setRecords(List<RdmRecord> records) {
        this.records = records;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    /**
     * Gson builds Rdm through its no-arg constructor, so a missing system_first keeps the -1
     * default.
     */
    public int getSystemFirst() {
        return systemFirst;
    }

    public void setSystemFirst(int systemFirst) {
        this.systemFirst = systemFirst;
    }

    /**
     * 版本号比较
     *
     * @param other
     * @return other为空时返回1，否则返回两者版本号之差
     */
    public int compareTo(Rdm other) {
        // A null other counts as older, so any rdm wins over "none yet". Callers rely on this when
        // they start with a null best candidate.
        if (other == null) return 1;
        // Only the sign matters. For example, version 7 against 5 gives 2, meaning newer.
        return version - other.version;
    }
}
