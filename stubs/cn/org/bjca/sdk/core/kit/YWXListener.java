// Stand-in for the BJCA cloud-certificate kit's answer listener: one JSON string, "status" "0" = done.
package cn.org.bjca.sdk.core.kit;

public interface YWXListener {
    void callback(String s);
}
