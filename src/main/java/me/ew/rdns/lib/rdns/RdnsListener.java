/*
 * Callback contract for receiving resolution events and a no-argument update notice.
 */
package me.ew.rdns.lib.rdns;

public interface RdnsListener {
    void onRdmUpdate();
    void onEvent(RdnsEvent e);
}
