package com.misarel.everisk.checkers.crash.store;

import com.misarel.everisk.util.CoreBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONObject;

/**
 * Holds the two crash-log files that the core writes in the plug-in home folder,
 * "crash_primary.json" and "crash_secondary.json", and the JSON object each one holds.
 */
public final class CrashLogStore
{
    private static final CrashLogStore instance = new CrashLogStore();

    public String primaryLogPath = "";
    public String secondaryLogPath = "";
    private JSONObject primaryLog = new JSONObject();
    private JSONObject secondaryLog = new JSONObject();

    private CrashLogStore()
    {
    }

    public static CrashLogStore getInstance()
    {
        return instance;
    }

    /**
     * Recomputes both paths from the plug-in home folder and rereads both files.
     */
    public synchronized void refresh()
    {
        String home = CoreBridge.getPluginHomeDir();
        // Without a home folder there are no files: both paths are empty and both logs empty.
        this.primaryLogPath = (home == null) ? "" : new File(home, "crash_primary.json").getPath();
        this.secondaryLogPath = (home == null) ? "" : new File(home, "crash_secondary.json").getPath();
        this.primaryLog = readJson(this.primaryLogPath);
        this.secondaryLog = readJson(this.secondaryLogPath);
    }

    public synchronized JSONObject getPrimaryLog()
    {
        return this.primaryLog;
    }

    public synchronized JSONObject getSecondaryLog()
    {
        return this.secondaryLog;
    }

    /**
     * The file's JSON object, or an empty object when the file is absent or unreadable.
     */
    private static JSONObject readJson(String path)
    {
        File file = new File(path);
        if ((path.length() == 0) || (!file.isFile()))
            return new JSONObject();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
        {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) > 0)
                text.append(buffer, 0, len);
            return new JSONObject(text.toString());
        }
        catch (Exception localException)
        {
            new StringBuilder("CrashLogStore read Exception ").append(localException.toString());
        }
        return new JSONObject();
    }
}
