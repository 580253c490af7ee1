package me.ew.rdns.lib.rdns;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * dns over https (json) 的返回结果
 */
public class DnsOverHttpsDo {

    /**
     * This is absent when the reply has no records (for example {"Status":3}), so getAnswers can
     * return null.
     */
    @SerializedName("Answer")
    private List<Answer> answers;

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * One reply may mix types, such as a CNAME (type 5) before the A record (type 1) it points to.
     */
    public static class Answer {

        /**
         * 记录类型，1为A记录
         */
        @SerializedName("type")
        private int type;

        @SerializedName("data")
        private String data;

        public int getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }
}
