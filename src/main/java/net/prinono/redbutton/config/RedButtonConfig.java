package net.prinono.redbutton.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from redbutton.properties on the class path: where the linkID and
 * scheduler servers are, RedButton's own linkID application, the channel and how long an
 * assertion is used.
 */
public class RedButtonConfig {

    private static final String TAG = RedButtonConfig.class.getSimpleName();

    private static final String PROPERTIES = "/redbutton.properties";

    private static RedButtonConfig instance;

    private final Properties properties = new Properties();

    private RedButtonConfig() {
        try {
            InputStream in = RedButtonConfig.class.getResourceAsStream(PROPERTIES);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + PROPERTIES + ": " + e);
        }
    }

    public static synchronized RedButtonConfig getInstance() {
        if (instance == null)
            instance = new RedButtonConfig();
        return instance;
    }

    public String getLinkidProto() {
        return properties.getProperty("linkid.proto");
    }

    public String getLinkIdHost() {
        return properties.getProperty("linkid.host");
    }

    public int getLinkidPort() {
        return Integer.parseInt(properties.getProperty("linkid.port"));
    }

    public String getLinkidAuthPath() {
        return properties.getProperty("linkid.authPath");
    }

    public String getLinkidConfigPath() {
        return properties.getProperty("linkid.configPath");
    }

    public String getLinkidRecoveryPath() {
        return properties.getProperty("linkid.recoveryPath");
    }

    public String getRedButtonLinkIDName() {
        return properties.getProperty("linkid.redbuttonName");
    }

    public String getSchedulerProto() {
        return properties.getProperty("scheduler.proto");
    }

    public String getSchedulerHost() {
        return properties.getProperty("scheduler.host");
    }

    public int getSchedulerPort() {
        return Integer.parseInt(properties.getProperty("scheduler.port"));
    }

    public String getSchedulerPath() {
        return properties.getProperty("scheduler.path");
    }

    public String getChannel() {
        return properties.getProperty("scheduler.channel");
    }

    /**
     * @return the lifetime of an assertion, in seconds
     */
    public long getAuthenticationExpirationTime() {
        return Long.parseLong(properties.getProperty("authentication.expirationTime"));
    }
}
