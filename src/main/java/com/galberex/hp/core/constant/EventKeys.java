/*
 * Holds string keys for events in client setup, socket readiness, Wi-Fi and network connection,
 * internet testing, device adding and failure reporting.
 */
package com.galberex.hp.core.constant;

public class EventKeys {

    /**
     * Each value repeats its field's own name, so code that compares the strings sees the same
     * text as the field name.
     */
    public static String SETUP_CLIENT_FAIL = "SETUP_CLIENT_FAIL";
    public static String SETUP_CLIENT_SUCCESS = "SETUP_CLIENT_SUCCESS";
    public static String SOCKET_SERVER_READY = "SOCKET_SERVER_READY";
    public static String SOCKET_CLIENT_READY = "SOCKET_CLIENT_READY";
    public static String START_WIFI_SETTING = "START_WIFI_SETTING";

    public static String CONNECT_NETWORK_END = "CONNECT_NETWORK_END";
    public static String CONNECT_NETWORK_SUCCESS = "CONNECT_NETWORK_SUCCESS";
    public static String TEST_INTERNET_START = "TEST_INTERNET_START";
    public static String ENTRY_KEY = "ENTRY_KEY";
    public static String ADDING_DEVICE_START = "ADDING_DEVICE_START";
    public static String ADDING_DEVICE_SUCCESS = "ADDING_DEVICE_SUCCESS";
    public static String ADDING_DEVICE_FAIL = "ADDING_DEVICE_FAIL";


    /**
     * Failure keys run from here to the end of the class, one per failed stage: access point
     * connect or search, network test, network or Wi-Fi connect, account service connect, and
     * reconnecting the access point after a network failure.
     */
    public static String CONNECT_FAIL_ITEM = "CONNECT_FAIL_ITEM";
    public static String AP_CONNECT_FAIL =  "AP_CONNECT_FAIL";
    public static String AP_SEARCH_FAIL =  "AP_SEARCH_FAIL";
    public static String TEST_NETWORK_FAIL =  "TEST_NETWORK_FAIL";
    public static String NETWORK_CONNECT_FAIL = "NETWORK_CONNECT_FAIL";
    public static String WIFI_CONNECT_FAIL = "WIFI_CONNECT_FAIL";
    public static String ACCOUNT_SERVICE_CONNECT_FAIL =  "ACCOUNT_SERVICE_CONNECT_FAIL";
    public static String RECONNECT_AP_RESULT_IF_NETWORK_FAIL =  "RECONNECT_AP_RESULT_IF_NETWORK_FAIL";


}
