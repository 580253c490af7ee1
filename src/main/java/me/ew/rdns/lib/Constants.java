/*
 * Holds the log tag used across the library and fixed 16-byte AES key and IV arrays.
 */
package me.ew.rdns.lib;

public class Constants {

    public static final String TAG = "rdns";

    public static final byte[] AES_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] AES_IV = {14, -46, -8, 8, -114, 112, -67, 88, -74, 53, 85, 16, 50, 83, -20, -41};

}
