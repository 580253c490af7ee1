package me.ew.rdns.lib.rdm;

/**
 * rdm提供者
 */
public interface RdmProvider {

    /**
     * 获取比old版本更新的rdm
     *
     * @param old 旧的版本，可为空
     * @return 返回比old版本更新的rdm，如果返回的rdm版本比old版本低，则本次刷新无效
     */
    Rdm getLatest(Rdm old);

    /**
     * Identifies the provider. WebRdmProvider returns its configured key.
     */
    String getKey();

    /**
     * 是否在启动时刷新
     *
     * @return
     */
    boolean refreshOnBoot();

    /**
     * 是否通过刷新周期刷新
     *
     * @return
     */
    boolean refreshInterval();
}
