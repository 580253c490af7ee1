package me.ew.rdns.lib.rdm;

import com.google.gson.annotations.SerializedName;

/**
 * rdm中的一条记录
 */
public class RdmRecord {

    /**
     * Gson matches the JSON type string to these constant names exactly, and an unknown name
     * leaves type null.
     */
    public enum TYPE {
        A, CNAME, RPL
    }

    @SerializedName("hostname")
    private String hostname;

    @SerializedName("type")
    private TYPE type;

    /**
     * A记录为ip，CNAME记录为目标域名，RPL记录为替换值
     */
    @SerializedName("payload")
    private String payload;

    public String getHostname() {
        return hostname;
    }

    public TYPE getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
