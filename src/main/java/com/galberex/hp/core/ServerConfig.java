package com.galberex.hp.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * Where the app's server is. host and the two ports are settings: they name this machine by
 * default, and a run points them at the server it uses before the first login.
 */
public class ServerConfig {

    private static ServerConfig instance;

    public String host = "localhost";
    public int xmppPort = 5222;
    public int httpPort = 9090;

    /** Prefix of the API paths; sendRequest adds the base URL itself. */
    public String path = "";
    public String bindDeviceUrl = "device?method=bindDevice";
    public String URL_DEVICE_DELETE = "device?method=delete";
    public String reportPath = "put?method=reportClientData";
    public String operationPath = "put?method=reportOperation";

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getHost() {
        return host + ":" + httpPort;
    }

    /** The Openfire HTTP base, without a trailing "/". */
    public String getServerUrl() {
        return "http://" + getHost();
    }

    /** The HTTP API base, ending in "/". */
    public String getPluginUrl() {
        return getServerUrl() + "/app/";
    }

    public String getReportUrl() {
        return getServerUrl() + "/report/";
    }

    /** The paths sent without the auth_ signature. */
    public Collection<String> getApiPaths() {
        return Arrays.asList(reportPath, operationPath);
    }

    public String getAdvertUrl(String file) {
        return getServerUrl() + "/files/advert/" + file;
    }

    public String getUserIconUrl(String file) {
        return getServerUrl() + "/files/image/" + file;
    }
}
