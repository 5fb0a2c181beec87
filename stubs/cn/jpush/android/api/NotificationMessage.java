// Stands in for JPush's NotificationMessage: a delivered notification and its extras (JSON text).
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{extras=" + notificationExtras + "}";
    }
}
