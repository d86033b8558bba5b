package com.branozo;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Applies the per-version debug switch that Main fetched: on, it writes the switch for this
 * version, with the native-library folder, to a file in the data folder; off, it removes the file.
 */
public class DebuggingAgent {
    private static final String TAG = "DebuggingAgent";
    static final String CONFIG_FILE = "debugging_agent.cfg";

    private final String nativeLibraryDir;
    private final String dataDir;
    private final String version;
    private final int isConfigOn;

    public DebuggingAgent(String nativeLibraryDir, String dataDir, String version, int isConfigOn) {
        this.nativeLibraryDir = nativeLibraryDir;
        this.dataDir = dataDir;
        this.version = version;
        this.isConfigOn = isConfigOn;
    }

    /** Works on its own thread, so the caller's thread never waits on the disk. */
    public void start() {
        new Thread(() -> {
            File config = new File(dataDir, CONFIG_FILE);
            if (isConfigOn != 1) {
                Log.d(TAG, "off, removed:" + config.delete());
                return;
            }
            try (FileWriter writer = new FileWriter(config)) {
                writer.write("version=" + version + "\nswitch=1\nnativeLibraryDir=" + nativeLibraryDir + "\n");
                Log.d(TAG, "on:" + config);
            } catch (IOException e) {
                Log.w(TAG, "write failed: " + e.getMessage());
            }
        }, TAG).start();
    }
}
