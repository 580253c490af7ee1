package me.ew.rdns.lib.rdm.provider;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.Constants;
import me.ew.rdns.lib.rdm.Rdm;
import me.ew.rdns.lib.rdm.RdmProvider;
import me.ew.rdns.lib.util.AESUtils;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static me.ew.rdns.lib.Constants.TAG;

/**
 * 从gist获取rdm，url为gist文件的raw地址
 */
public class GistRdmProvider implements RdmProvider {

    private String url;
    private String key;

    public GistRdmProvider(String url, String key) {
        this.url = url;
        this.key = key;
    }

    @Override
    public Rdm getLatest(Rdm old) {
        try {

            // A new client is built on every call. Connect and read each give up after 30 seconds,
            // so a stalled server can't hold a sync forever.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).build();

            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {

                // The body is base64 AES text. If decryption fails, the result is null and this
                // method returns null.
                String newRdmCrypt = response.body().string();
                String newRdmPlain = AESUtils.decryptToString(newRdmCrypt, Constants.AES_KEY, Constants.AES_IV);

                if (newRdmPlain == null) {
                    return null;
                }

                // Malformed JSON throws here, and the catch below turns that into null.
                Rdm newRdm = GsonUtils.getGson().fromJson(newRdmPlain, new TypeToken<Rdm>() {
                }.getType());

                // Only a strictly newer Rdm is returned. An equal or older one gives null, like
                // every failure does.
                if (newRdm.compareTo(old) > 0) {
                    return newRdm;
                }

            } else {
                Log.e(TAG, "sync rdm response from gist is failed" + response.code() + response.message());
                response.close();
            }

        } catch (Throwable e) {
            // A Throwable is caught, so network, decrypt and parse errors all end as null rather
            // than reaching the caller.
            Log.e(TAG, "error when sync gist provider " + key, e);
        }
        return null;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * This provider takes part in both the boot sync and the timed sync.
     */
    @Override
    public boolean refreshOnBoot() {
        return true;
    }

    @Override
    public boolean refreshInterval() {
        return true;
    }
}
