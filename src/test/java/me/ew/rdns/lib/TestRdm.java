package me.ew.rdns.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import me.ew.rdns.lib.util.AESUtils;

/**
 * Test helper: an RDM encrypted as providers serve it and the cache file keeps it. Its dns_server is always
 * 127.0.0.1: the first Rdns.init in a JVM fixes MiniDNS's servers for every later one.
 */
final class TestRdm {

    /** @param records each "hostname TYPE payload" */
    static String encrypted(int version, int systemFirst, String... records) {
        StringBuilder json = new StringBuilder();
        for (String record : records) {
            // Records are split on single spaces, so none of the three parts may contain a space.
            String[] parts = record.split(" ");
            // A comma goes before every record except the first.
            json.append(json.length() == 0 ? "" : ",").append(String.format(
                    "{\"hostname\":\"%s\",\"type\":\"%s\",\"payload\":\"%s\"}", parts[0], parts[1], parts[2]));
        }
        // version decides which RDM wins in a sync. system_first 1 sends lookups to the system
        // resolver first.
        return AESUtils.encryptToBase64(String.format("{\"version\":%d,\"dns_server\":\"127.0.0.1\","
                + "\"system_first\":%d,\"records\":[%s]}", version, systemFirst, json), Constants.AES_KEY, Constants.AES_IV);
    }

    static File writeCache(File dir, String encrypted) throws IOException {
        // The name must match the cache file that Rdns reads from the local RDM path.
        File cache = new File(dir, "rdm_cache.dat");
        Files.write(cache.toPath(), encrypted.getBytes());
        return cache;
    }

    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }
}
