/*
 * Collects app-wide constants for user permission groups, the Wi-Fi module setup commands and
 * replies, the TCP and UDP ports, and request and result codes. It also has helpers that read the
 * installed app's version from PackageManager. When the package lookup fails, those helpers fall
 * back to an empty name or a zero code instead of throwing.
 */
package com.zalrinor.android.powerinsight.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class PublicClass {

    public static final String USER_PERMISSION_ENGINEER = "engineer";

    public static final String USER_PERMISSION_SERVICE = "service";

    public static final String USER_PERMISSION_AGENT = "agent";

    public static final String USER_PERMISSION_SPECIAL = "special";

    public static final String USER_PERMISSION_GENERAL = "general";

    public static final String USER_PERMISSION_ENGINEER_SERVICE = "engineer|service";

    public static final String[] USER_GROUP = new String[]{USER_PERMISSION_ENGINEER,
            USER_PERMISSION_SERVICE, USER_PERMISSION_AGENT, USER_PERMISSION_SPECIAL,
            USER_PERMISSION_GENERAL};

    /**
     * Arrays.asList gives a fixed-size view backed by USER_GROUP, so add or remove throws
     * UnsupportedOperationException, and the list and the array stay in step.
     */
    public static final List<String> USER_GROUP_LIST = Arrays.asList(USER_GROUP);

    /**
     * Parses the binary text 00001 to the integer 1.
     */
    public static final int USER_PERMISSION_DEFAULT = Integer.parseInt("00001", 2);

    public static String getVersionName(Context context) {
        // Stays empty if the lookup fails, so callers get an empty string instead of an exception.
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getCurrentVersion(Context context) {
        // Stays 0 when the lookup throws NameNotFoundException; the stack trace is printed and the
        // method still returns.
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Compares the two strings after removing every double quote from both, so a quoted Home and a
     * bare Home are equal; a null argument throws NullPointerException.
     */
    public static boolean replaceisequal(String para1, String para2) {
        return para1.replace("\"", "").equals(para2.replace("\"", ""));
    }

    public static final int[] STATE_NONE = new int[]{};

    public static final String UPDATE_XML = "http://update.example/xml/ShineSmart.xml";

    public static final int TCP_PORT = 8899;//TCP Port

    public static final int UDP_PORT = 58899;//UDP Socket Port

    public static final String PEER_ADDRESS = "192.168.10.255";//force send to this address to get broadcast response

    public static final String CMD_ENTER_CMD = "+ok";  //进入设置命令行模式的命令。每次重新启动模块开始设置步骤后第一个发送成功的命令为此命令，或者没收到返回，的时候发送的第一次发送此命令。

    public static final String CMD_QUERY_WSSSID = "SOCAAT+WSSSID";//查询路由器名称

    /**
     * %s is a format placeholder that takes the network name.
     */
    public static final String CMD_SET_WSSSID = "SOCAAT+WSSSID=%s";//设置路由器名称

    public static final String CMD_SET_WSKEY = "SOCAAT+WSKEY=%s";//设置路由器密钥

    public static final String CMD_QUERY_WANN = "SOCAAT+WANN";   //查询是否设置路由器ip设置 后面需要加入的参数为“”即可，也就是设置自动

    public static final String CMD_RESET_MODULE = "SOCAAT+Z";

    public static final String CMD_SCAN_MODULE = "SOCAEybond-WiFiKit"; //扫描wifi设备命令

    public static final String CMD_QUERY_STATE = "SOCAAT+STATE";//查询模块当前状态

    public static final String CMD_EXIT_CMD = "SOCAAT+Q"; //退出设置命令行模式的命令。

    /**
     * Same text as CMD_ENTER_CMD, so a reply equal to this constant can't be told apart from that
     * command by its content alone.
     */
    public static final String RESPONSE_SET_OK = "+ok";//设置成功返回值

    public static final String RESPONSE_SET_ERR = "+ERR";//设置失败返回值

    public static final String RESPONSE_SCAN_MODULE = "192.168.10.";//扫描wifi设备返回

    public static final String RSRPONSE_STATE = "+state=";//状态返回

    /**
     * Differs from RESPONSE_SET_OK only by the trailing equals sign, which comes before a returned
     * value; a startsWith check on +ok would match both.
     */
    public static final String RESPONSE_QUERY_OK = "+ok=";

    public static final String DEFAULT_WIFIPWD = "12345678";//默认密钥

    /**
     * Numeric security kinds 0 to 3; the SECURITY_ strings below are a separate set, and no
     * mapping between the two is defined here.
     */
    public static final int SECID_NONE = 0;

    public static final int SECID_WEP = 1;

    public static final int SECID_PSK = 2;

    public static final int SECID_EAP = 3;

    public static final String SECURITY_OPEN_NONE = "OPEN_NONE";

    public static final String SECURITY_OPEN_WEP_H = "OPEN_WEPH";

    public static final String SECURITY_OPEN_WEP_A = "OPEN_WEPA";

    public static final String SECURITY_SHARED_WEP_H = "SHARED_WEPH";

    public static final String SECURITY_SHARED_WEP_A = "SHARED_WEPA";

    public static final String SECURITY_WEP = "WEP";

    public static final String SECURITY_WPAPSK_TKIP = "WPAPSK_TKIP";

    public static final String SECURITY_WPAPSK_AES = "WPAPSK_AES";

    public static final String SECURITY_WPA2PSK_TKIP = "WPA2PSK_TKIP";

    public static final String SECURITY_WPA2PSK_AES = "WPA2PSK_AES";

    public static final String START_ROUTER = "ROUTER";

    public static final String START_WIFI = "WIFI";

    public enum DownloadStage {
        DownloadStart, Downloading, DownloadFinish,
    }

    public enum SelectMethod {
        Auto, Smart, System, Invalid
    }

    /**
     * The declared order puts each Start stage before its End stage; ordinal values follow this
     * order, so inserting a constant renumbers every constant after it.
     */
    public enum ProcessStage {
        TimerStart, WifiScaning, WifiFreshed, WifiLinking, WifiLinked, StartScanModule, EndScanModule, StartQuerySSID, EndQuerySSID,
        StartQueryStatus, EndQueryStatus, StartSetSSID, EndSetSSID, StartSetPwd, EndSetPwd, StartResetModule, EndResetModule, Complete, TimerClose
    }

    public enum Result {
        Success, Fail
    }

    public static final int LINKRESULT_PASS = 0;//连接成功

    public static final int LINKRESULT_FAIL = 1;//连接失败

    public static final int LINKRESULT_SYSTEM = 2;//连接到系统设置

    /**
     * The result codes below follow a pattern on the tens digit: request 0 pairs with 10 and 11,
     * and request 1 with 20 and 21, where a units digit of 0 means success and 1 means failure.
     */
    public static final int REQ_SELECT_WIFI = 0;//请求连接wifi

    public static final int RES_SELECT_WIFI_OK = 10;//请求连接wifi成功

    public static final int RES_SELECT_WIFI_FAIL = 11;//请求连接wifi失败

    public static final int REQ_SELECT_ROUTER = 1;//请求连接路由器

    public static final int RES_SELECT_ROUTER_OK = 20;//连接路由器成功

    public static final int RES_SELECT_ROUTER_FAIL = 21;//连接路由器失败
}
