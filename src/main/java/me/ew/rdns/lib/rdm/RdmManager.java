package me.ew.rdns.lib.rdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.Constants;
import me.ew.rdns.lib.RdnsConfig;
import me.ew.rdns.lib.rdm.provider.GistRdmProvider;
import me.ew.rdns.lib.rdm.provider.GitlabRdmProvider;
import me.ew.rdns.lib.rdm.provider.WebRdmProvider;
import me.ew.rdns.lib.util.AESUtils;
import me.ew.rdns.lib.util.GsonUtils;
import me.ew.rdns.lib.util.Utils;

import static me.ew.rdns.lib.Constants.TAG;

/**
 * Keeps the current rdm, loads it from an encrypted cache file, syncs once from the providers
 * after init and then on a timer.
 */
public class RdmManager {

    /**
     * Read each time the sync runs or is scheduled, so change it before init() for it to affect
     * the first check and the timer period.
     */
    public static long SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(60);

    private static final String KEY_REFRESH_TIME = "rdm_refresh_time";

    private static final String CACHE_FILE_NAME = "rdm_cache.dat";

    private SharedPreferences sp;

    /**
     * Volatile because the boot sync thread and the timer thread replace it while lookups read it
     * from other threads.
     */
    private volatile Rdm rdm;

    private long lastRefreshTime = 0;

    private RdnsConfig rdnsConfig;

    private String localRdmPath;

    private List<RdmProvider> rdmProviders;

    /**
     * 是否已完成本地rdm的加载
     */
    private boolean isLocalRdmLoaded = false;

    /**
     * 首次同步是否完成
     */
    private boolean isFirstSyncRun = false;

    public static RdmManager newInstance(Context context, RdnsConfig rdnsConfig) {
        return new RdmManager(context, rdnsConfig);
    }

    private RdmManager(Context context, RdnsConfig rdnsConfig) {
        this.rdnsConfig = rdnsConfig;
        this.localRdmPath = rdnsConfig.getLocalRdmPath();
        sp = context.getSharedPreferences("rdns_rdm", Context.MODE_PRIVATE);
        rdmProviders = new ArrayList<>();
        // Providers are asked in list order. Unknown types are logged and skipped. The gitlab type
        // ignores extra1 and key.
        for (RdnsConfig.ProviderConfig config : rdnsConfig.getProviderConfigList()) {
            switch (config.getType()) {
                case "gist":
                    rdmProviders.add(new GistRdmProvider(config.getExtra1(), config.getKey()));
                    break;
                case "web":
                    rdmProviders.add(new WebRdmProvider(config.getExtra1(), config.getKey()));
                    break;
                case "gitlab":
                    rdmProviders.add(new GitlabRdmProvider());
                    break;
                default:
                    Log.e(TAG, "unknown provider type: " + config.getType());
            }
        }

        // The cache directory must exist before saveLocalRdm opens the file for writing.
        ensureDir();
    }

    /**
     * 初始化
     */
    public void init() {
        // The stored refresh time and the local cache must both be loaded before the thread
        // starts. syncRdm refuses to run until the cache has loaded, and it compares against the
        // cached rdm.
        try {
            //读取rdm更新时间
            lastRefreshTime = sp.getLong(KEY_REFRESH_TIME, 0);

            //读取本地的rdm
            loadLocalRdm();

            //进行一次同步
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncRdm();
                }
            }).start();

        } catch (Throwable e) {
            Log.e(TAG, "rdm manager init error", e);
        }
    }

    public void syncRdm() {
        if (!isLocalRdmLoaded) {
            Log.e(TAG, "you must call sync after local cache loaded");
            return;
        }

        // Runs only once because its finally block schedules syncRdmTask, and a TimerTask can be
        // scheduled only once.
        if (isFirstSyncRun) {
            Log.e(TAG, "you must call only one time for sync rdm");
            return;
        }


        boolean shouldUpdateRefreshTime = false;
        try {

            //未到指定刷新周期，且本地rdm有效，只进行启动时的provider刷新
            boolean refreshTimeReach;
            // With a cached rdm refreshed less than SYNC_INTERVAL ago, only refreshOnBoot
            // providers are asked. With no rdm, every provider is asked whatever the time.
            if (rdm != null && lastRefreshTime + SYNC_INTERVAL > System.currentTimeMillis()) {
                Log.i(TAG, "refresh time not reach, only refresh on boot providers");
                refreshTimeReach = false;
            } else {
                refreshTimeReach = true;
            }

            Rdm newRdm = null;
            for (RdmProvider provider : rdmProviders) {
                if (!provider.refreshOnBoot() && !refreshTimeReach) {
                    continue;
                }

                // The refresh time is stamped once any provider is asked, even if none returns a
                // usable rdm.
                shouldUpdateRefreshTime = true;
                Rdm tmpRdm = provider.getLatest(rdm);
                // newRdm starts null, and compareTo(null) is 1, so the first valid result is
                // taken. Later results replace it only with a strictly higher version, so on equal
                // versions the earlier provider wins.
                if (isValidRdm(tmpRdm) && tmpRdm.compareTo(newRdm) > 0) {
                    newRdm = tmpRdm;
                }
            }


            // Not compared with the current rdm here. Each provider is given the current rdm and
            // is expected to return only a newer one.
            if (isValidRdm(newRdm)) {
                rdm = newRdm;
                notifyUpdateEvent();
                Log.i(TAG, "new rdm from server: " + rdm.getVersion());
                saveLocalRdm(); // 只有拿到的rdm非空时才进行本地缓存
            }

        } catch (Throwable e) {
            Log.e(TAG, "error when sync rdm", e);
        } finally {
            // Runs even after an exception, so the refresh time, the once-only flag and the timer
            // are always set up.
            updateRefreshTime(shouldUpdateRefreshTime);
            isFirstSyncRun = true;
            startSyncInterval();
        }
    }

    /**
     * 初始化，读取本地存储rdm
     */
    public void loadLocalRdm() {
        try {
            File localRdmFile = new File(localRdmPath, CACHE_FILE_NAME);
            if (!localRdmFile.exists() || !localRdmFile.isFile()) {
                Log.i(TAG, "local rdm cache file does not exists");
                return;
            }

            FileReader fileReader = new FileReader(localRdmFile);
            char[] buffer = new char[1024];
            StringBuilder sBuilder = new StringBuilder();
            int len;
            try {
                while ((len = fileReader.read(buffer)) > 0) {
                    sBuilder.append(buffer, 0, len);
                }
            } finally {
                fileReader.close();
            }

            String cryptContent = sBuilder.toString();
            // The file holds Base64 AES ciphertext with the same key and IV the providers decrypt
            // with.
            String plainContent = AESUtils.decryptToString(cryptContent, Constants.AES_KEY, Constants.AES_IV);

            Rdm rdmTmp = GsonUtils.getGson().fromJson(plainContent, new TypeToken<Rdm>() {
            }.getType());
            // A parsed rdm with an empty record list counts as no cache, and rdm stays null.
            if (isValidRdm(rdmTmp)) {
                rdm = rdmTmp;
                Log.i(TAG, "init local rdm finished");
            } else {
                Log.i(TAG, "init local rdm with null");
            }
        } catch (Throwable e) {
            Log.e(TAG, "error when load local rdm cache", e);
        } finally {
            // Set even on failure, so a missing or broken cache still lets syncRdm proceed.
            isLocalRdmLoaded = true;
        }
    }

    /**
     * 将rdm保存到本地缓存文件
     */
    private synchronized void saveLocalRdm() {
        try {
            String plainContent = GsonUtils.getGson().toJson(rdm, new TypeToken<Rdm>() {
            }.getType());
            String cryptContent = AESUtils.encryptToBase64(plainContent, Constants.AES_KEY, Constants.AES_IV);

            // An empty encryption result leaves any existing cache file untouched.
            if (cryptContent == null || cryptContent.isEmpty()) {
                return;
            }

            // Overwrites the whole cache file with the new ciphertext.
            FileOutputStream outputStream = new FileOutputStream(new File(localRdmPath, CACHE_FILE_NAME));
            outputStream.write(cryptContent.getBytes());
            outputStream.flush();
            outputStream.close();

        } catch (Throwable e) {
            Log.e(TAG, "save local rdm error", e);
        }
    }

    /**
     * 验证rdm是否有效
     *
     * @param r
     * @return
     */
    private boolean isValidRdm(Rdm r) {
        // An rdm is usable only if it has at least one record. Version, hash and dns_server are
        // not checked.
        return r != null && r.getRecords() != null && r.getRecords().size() > 0;
    }

    private void ensureDir() {
        try {
            File localRdmDir = new File(localRdmPath);
            if (!localRdmDir.exists()) {
                localRdmDir.mkdirs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "ensure rdm dir error", e);
        }
    }


    /**
     * Runs on the Timer thread. Only refreshInterval providers are asked, with no check of the
     * refresh time.
     */
    private TimerTask syncRdmTask = new TimerTask() {
        @Override
        public void run() {
            synchronized (RdmManager.class) {
                try {

                    Rdm newRdm = null;
                    for (RdmProvider provider : rdmProviders) {
                        if (!provider.refreshInterval()) {
                            continue;
                        }
                        Rdm tmpRdm = provider.getLatest(rdm);
                        if (isValidRdm(tmpRdm) && tmpRdm.compareTo(newRdm) > 0) {
                            newRdm = tmpRdm;
                        }
                    }


                    if (isValidRdm(newRdm)) {
                        rdm = newRdm;
                        notifyUpdateEvent();
                        Log.i(TAG, "new rdm from server: " + rdm.getVersion());
                        saveLocalRdm(); // 只有拿到的rdm非空时才进行本地缓存
                    }


                } catch (Throwable e) {
                    Log.e(TAG, "sync rdm interval error", e);
                } finally {
                    // Stamps the refresh time on every tick, even when no provider was asked or
                    // all of them failed.
                    updateRefreshTime(true);
                }
            }

        }
    };

    /**
     * 刷新rdm后，通知监听器
     */
    private void notifyUpdateEvent() {
        if (rdnsConfig == null || rdnsConfig.getRdnsListener() == null) return;
        rdnsConfig.getRdnsListener().onRdmUpdate();
    }

    private void startSyncInterval() {
        // Example: interval 60 min, last refresh 20 min ago, so the first tick comes in 40 min. An
        // overdue refresh gives 0.
        long delay = 0;
        if (rdm != null) {
            delay = Math.max(lastRefreshTime + SYNC_INTERVAL - System.currentTimeMillis(), 0);
        } else {
            // Without an rdm, syncRdm has just asked every provider, so the first tick waits a
            // full interval.
            delay = SYNC_INTERVAL;
        }
        new Timer().schedule(syncRdmTask, delay, SYNC_INTERVAL);
    }

    public List<RdmRecord> getRdm(String hostname, RdmRecord.TYPE type) {
        // Returns null when there is no data, unlike the other overload, which returns an empty
        // list.
        if (rdm == null || rdm.getRecords() == null || rdm.getRecords().isEmpty()) {
            return null;
        }

        List<RdmRecord> result = new ArrayList<>();
        // Only the query is lowercased. Record hostnames are compared as stored. A null hostname
        // throws.
        String target = hostname.toLowerCase();
        for (RdmRecord record : rdm.getRecords()) {
            if (record.getType() != type) {
                continue;
            }
            if (target.equals(record.getHostname())) {
                result.add(record);
            }
        }
        return result;
    }

    public List<RdmRecord> getRdm(String hostname) {
        if (rdm == null || rdm.getRecords() == null || rdm.getRecords().isEmpty()) {
            return Collections.emptyList();
        }

        List<RdmRecord> result = new ArrayList<>();
        String target = hostname.toLowerCase();
        for (RdmRecord record : rdm.getRecords()) {
            if (target.equals(record.getHostname())) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * 获取自取dns服务器地址列表
     *
     * @return
     */
    public List<String> getDnsServers() {
        List<String> servers = new ArrayList<>();
        try {

            // Null when no servers are configured. An empty list when none of the comma-separated
            // entries passes the IPv4 check.
            if (rdm == null || rdm.getDnsServer() == null || rdm.getDnsServer().isEmpty()) {
                return null;
            }

            String[] ips = rdm.getDnsServer().split(",");
            for (String ip : ips) {
                if (Utils.isIpV4(ip)) {
                    servers.add(ip);
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "error when get dns servers", e);
        }

        return servers;
    }

    /**
     * 获取系统dns和自取dns的优先级
     *
     * @return
     */
    public int getSystemDnsFirst() {
        // -1 when there is no rdm, or when the rdm does not set system_first.
        return rdm == null ? -1 : rdm.getSystemFirst();
    }

    private void updateRefreshTime(boolean update) {
        if (!update) return;
        try {
            lastRefreshTime = System.currentTimeMillis();
            // apply() writes the preferences asynchronously. The in-memory value is updated first.
            sp.edit().putLong(KEY_REFRESH_TIME, lastRefreshTime).apply();
        } catch (Throwable e) {
            Log.e(TAG, "update refresh time error", e);
        }
    }


}
