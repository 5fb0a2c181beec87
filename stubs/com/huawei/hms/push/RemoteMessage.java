// Stands in for Huawei push's RemoteMessage: a push message with its data as a map.
package com.huawei.hms.push;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> dataOfMap;

    public RemoteMessage(Map<String, String> dataOfMap) {
        this.dataOfMap = dataOfMap;
    }

    public Map<String, String> getDataOfMap() {
        return dataOfMap;
    }
}
