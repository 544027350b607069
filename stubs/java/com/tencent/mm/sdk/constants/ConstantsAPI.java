// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): the command types a request or an answer carries.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    public static final int COMMAND_PAY_BY_WX = 5;

    /** The package of the WeChat app, which takes the requests and sends the answers. */
    public static final String WX_PACKAGE = "com.tencent.mm";
    /** The meta-data of the WeChat app that names the API level it supports. */
    public static final String WX_SUPPORT_API = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";

    private ConstantsAPI() {
    }
}
