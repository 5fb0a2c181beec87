// Stands in for NetEase IM's IMMessage: one chat message as one account's store in the in-memory cloud holds it.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;
import java.util.UUID;

public class IMMessage implements Serializable, Cloneable {
    private final String uuid = UUID.randomUUID().toString();
    private String sessionId;
    private final SessionTypeEnum sessionType;
    private final MsgTypeEnum msgType;
    private String content;
    private final MsgAttachment attachment;
    private String fromAccount;
    private MsgDirectionEnum direct = MsgDirectionEnum.Out;
    private MsgStatusEnum status = MsgStatusEnum.fail;
    private long time;

    public IMMessage(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content, MsgAttachment attachment) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public String getAttachStr() {
        return attachment == null ? null : attachment.toJson(false);
    }

    public String getFromAccount() {
        return fromAccount;
    }

    /** 1: every client in this cloud is the Android app. */
    public int getFromClientType() {
        return 1;
    }

    public MsgDirectionEnum getDirect() {
        return direct;
    }

    public MsgStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    /** The cloud stamps a message when it accepts it from its sender. */
    public void stamp(String fromAccount, long time, MsgStatusEnum status) {
        this.fromAccount = fromAccount;
        this.time = time;
        this.status = status;
    }

    /** The copy a receiver keeps: filed under sessionId, incoming and unread. */
    @SuppressWarnings("unchecked")
    public <T extends IMMessage> T receivedCopy(String sessionId) {
        try {
            // The clone is shallow, so the copy keeps the sender's uuid and shares its attachment
            // object; neither this nor stamp exists on NetEase IM's IMMessage, which is an
            // interface.
            IMMessage copy = (IMMessage) clone();
            copy.sessionId = sessionId;
            copy.direct = MsgDirectionEnum.In;
            copy.status = MsgStatusEnum.unread;
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return msgType + " " + fromAccount + "->" + sessionId + " " + direct + " " + status + ": " + content;
    }
}
