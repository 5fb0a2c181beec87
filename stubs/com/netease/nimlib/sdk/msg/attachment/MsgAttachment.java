// Stands in for NetEase IM's MsgAttachment: what a message carries besides its text, as JSON.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    String toJson(boolean send);
}
