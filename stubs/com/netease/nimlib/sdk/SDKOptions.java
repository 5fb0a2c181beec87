// Stands in for NetEase IM's SDKOptions: the options given to NIMClient.init.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String appKey;
}
