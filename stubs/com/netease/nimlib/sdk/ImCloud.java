// Stands in for NetEase IM's cloud: an in-memory IM server for every account, behind the NIM SDK stand-in's services.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.event.CanceledInviteEvent;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCloseEvent;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;
import com.netease.nimlib.sdk.avsignalling.event.ControlEvent;
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.friend.model.AddFriendNotify;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SystemMessageStatus;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's client is logged in as {@link #account()}; the services act for it. Every other account acts through the
 * public methods here that take the acting account first, so a test or a run plays the other side of each exchange.
 * Only the logged-in account's observers are told of events; what reaches other accounts is kept and can be read back.
 * Events are delivered at once on the caller's thread; request callbacks and login status are posted to the main looper.
 */
public final class ImCloud {
    private static ImCloud instance = new ImCloud();

    public static ImCloud get() {
        return instance;
    }

    /** Starts over with an empty cloud. */
    public static void reset() {
        instance = new ImCloud();
    }

    private String current;
    private String chatting;
    private long clock;
    private long nextId = 1000;
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> online = new HashSet<>();
    private final Map<String, NimUserInfo> users = new HashMap<>();
    private final Map<String, Map<String, Session>> sessions = new HashMap<>();
    private final Map<String, List<SystemMessage>> systemMessages = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Set<String>> muted = new HashMap<>();
    private final Set<String> friendRequests = new HashSet<>();
    private final Map<String, TeamRecord> teams = new LinkedHashMap<>();
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private final Map<String, List<ChatRoomMessage>> roomMessages = new HashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Map<String, List<ChannelCommonEvent>> signals = new HashMap<>();
    @SuppressWarnings("rawtypes")
    private final Map<String, List<Observer>> observers = new HashMap<>();

    private static final class Session {
        final String id;
        final SessionTypeEnum type;
        final List<IMMessage> messages = new ArrayList<>();
        int unread;
        boolean hidden;

        Session(String id, SessionTypeEnum type) {
            this.id = id;
            this.type = type;
        }
    }

    private static final class TeamRecord {
        String id, name, icon, introduce, creator;
        boolean dismissed;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, TeamMessageNotifyTypeEnum> notify = new HashMap<>();
    }

    private static final class Channel {
        final ChannelBaseInfo info;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, String> invites = new HashMap<>();

        Channel(ChannelBaseInfo info) {
            this.info = info;
        }
    }

    // ---- observers and time

    @SuppressWarnings("rawtypes")
    public void observe(String topic, Observer<?> observer, boolean register) {
        List<Observer> list = observers.get(topic);
        if (list == null) observers.put(topic, list = new ArrayList<>());
        if (register) {
            if (!list.contains(observer)) list.add(observer);
        } else {
            list.remove(observer);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void tell(String topic, Object event) {
        List<Observer> list = observers.get(topic);
        if (list != null) for (Observer o : new ArrayList<>(list)) o.onEvent(event);
    }

    /** Tells the app's observers of topic, when account is the one the app is logged in as. */
    private void emit(String account, String topic, Object event) {
        if (account != null && account.equals(current)) tell(topic, event);
    }

    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static <T> Set<T> setOf(Map<String, Set<T>> map, String key) {
        Set<T> set = map.get(key);
        if (set == null) map.put(key, set = new LinkedHashSet<>());
        return set;
    }

    // ---- accounts

    /** The account the app's client is logged in as, or null. */
    public String account() {
        return current;
    }

    /** The app's client logs in. A new account is created with its token; a known one needs the same token. */
    public InvocationFuture<LoginInfo> login(String account, String token) {
        if (account == null || account.isEmpty()) return InvocationFuture.fail(302);
        String known = tokens.get(account);
        if (known != null && !known.equals(token)) return InvocationFuture.fail(302);
        // An unknown account is registered here with the token it first logs in with; the real
        // service only accepts accounts created beforehand and fails others with 302.
        tokens.put(account, token);
        current = account;
        // Only LOGINED is posted; the real SDK's status observers also see connecting and
        // logging-in states before it.
        status(StatusCode.LOGINED);
        return InvocationFuture.ok(new LoginInfo(account, token));
    }

    public void logout() {
        if (current == null) return;
        current = null;
        chatting = null;
        status(StatusCode.LOGOUT);
    }

    /** Ends the app's login from outside (KICKOUT, KICK_BY_OTHER_CLIENT); its status observers hear the code. */
    public void kick(StatusCode code) {
        if (current == null) return;
        current = null;
        chatting = null;
        status(code);
    }

    private void status(final StatusCode code) {
        new Handler(Looper.getMainLooper()).post(() -> tell("status", code));
    }

    /** Puts another account online or offline. The app's account is online while logged in. */
    public void setOnline(String account, boolean isOnline) {
        if (isOnline) online.add(account);
        else online.remove(account);
    }

    public boolean isOnline(String account) {
        return account != null && (account.equals(current) || online.contains(account));
    }

    /** Registers or replaces the profile held for an account. */
    public void putUser(String account, String name, String avatar, String signature) {
        users.put(account, new NimUserInfo(account, name, avatar, signature));
    }

    /** The profiles held for those accounts; accounts without one are left out. */
    public List<NimUserInfo> users(List<String> accounts) {
        List<NimUserInfo> list = new ArrayList<>();
        if (accounts != null) for (String a : accounts) if (users.containsKey(a)) list.add(users.get(a));
        return list;
    }

    // ---- messages

    private Session session(String owner, String id, SessionTypeEnum type) {
        Map<String, Session> map = sessions.get(owner);
        if (map == null) sessions.put(owner, map = new LinkedHashMap<>());
        Session s = map.get(type + "/" + id);
        if (s == null) map.put(type + "/" + id, s = new Session(id, type));
        return s;
    }

    /** from sends msg (built with MessageBuilder) to its session: an account (P2P) or a team that from is in. */
    public InvocationFuture<Void> send(String from, IMMessage msg) {
        if (from == null || msg == null) return InvocationFuture.fail(414);
        boolean team = msg.getSessionType() == SessionTypeEnum.Team;
        List<String> to = new ArrayList<>();
        if (team) {
            TeamRecord t = myTeam(from, msg.getSessionId());
            if (t == null) {
                msg.setStatus(MsgStatusEnum.fail);
                return InvocationFuture.fail(803);
            }
            to.addAll(t.members);
            to.remove(from);
        } else {
            to.add(msg.getSessionId());
        }
        msg.stamp(from, now(), MsgStatusEnum.success);
        file(from, msg);
        for (String account : to) {
            IMMessage copy = msg.receivedCopy(team ? msg.getSessionId() : from);
            file(account, copy);
            emit(account, "message", Collections.singletonList(copy));
        }
        return InvocationFuture.ok(null);
    }

    private void file(String owner, IMMessage m) {
        Session s = session(owner, m.getSessionId(), m.getSessionType());
        s.messages.add(m);
        s.hidden = false;
        if (m.getDirect() == MsgDirectionEnum.In) {
            if (owner.equals(current) && m.getSessionId().equals(chatting)) m.setStatus(MsgStatusEnum.read);
            else s.unread++;
        }
        emit(owner, "recent", Collections.singletonList(recent(s)));
    }

    private static RecentContact recent(Session s) {
        return new RecentContact(s.id, s.type, s.messages.get(s.messages.size() - 1), s.unread);
    }

    /** The session the app has open: what arrives there is read at once. */
    public void setChatting(String sessionId) {
        chatting = sessionId;
    }

    public void clearUnread(String owner, String id, SessionTypeEnum type) {
        Session s = session(owner, id, type);
        for (IMMessage m : s.messages) if (m.getStatus() == MsgStatusEnum.unread) m.setStatus(MsgStatusEnum.read);
        s.unread = 0;
        if (!s.messages.isEmpty()) emit(owner, "recent", Collections.singletonList(recent(s)));
    }

    /** Drops the session from the recent contacts until its next message. */
    public void deleteRecent(String owner, String id, SessionTypeEnum type) {
        session(owner, id, type).hidden = true;
    }

    public void clearHistory(String owner, String id, SessionTypeEnum type) {
        Session s = session(owner, id, type);
        s.messages.clear();
        s.unread = 0;
    }

    /** Sessions with messages, latest first. */
    public List<RecentContact> recentContacts(String owner) {
        List<RecentContact> list = new ArrayList<>();
        Map<String, Session> map = sessions.get(owner);
        if (map != null) for (Session s : map.values()) if (!s.hidden && !s.messages.isEmpty()) list.add(recent(s));
        Collections.sort(list, (a, b) -> Long.compare(b.getTime(), a.getTime()));
        return list;
    }

    public int totalUnread(String owner) {
        int n = 0;
        for (RecentContact r : recentContacts(owner)) n += r.getUnreadCount();
        return n;
    }

    /** Up to limit messages of a session, oldest first, skipping the newest offset ones. */
    public List<IMMessage> history(String owner, String id, SessionTypeEnum type, int offset, int limit) {
        List<IMMessage> all = session(owner, id, type).messages;
        int end = Math.max(0, all.size() - offset);
        return new ArrayList<>(all.subList(Math.max(0, end - limit), end));
    }

    // ---- friends and system messages

    /** from asks to to be friends: to gets a system message with status init. */
    public InvocationFuture<Void> addFriend(String from, String to, String msg) {
        if (from == null || to == null) return InvocationFuture.fail(414);
        if (!setOf(friends, from).contains(to)) {
            friendRequests.add(from + "\n" + to);
            notice(to, from, AddFriendNotify.Event.RECV_ADD_FRIEND_VERIFY_REQUEST, msg);
        }
        return InvocationFuture.ok(null);
    }

    /** from answers requester's pending request; agreeing makes both friends. requester is told either way. */
    public InvocationFuture<Void> ackFriendRequest(String from, String requester, boolean agree) {
        if (!friendRequests.remove(requester + "\n" + from)) return InvocationFuture.fail(404);
        for (SystemMessage m : systemMessagesOf(from))
            if (requester.equals(m.getFromAccount()) && m.getStatus() == SystemMessageStatus.init)
                m.setStatus(agree ? SystemMessageStatus.passed : SystemMessageStatus.declined);
        if (agree) {
            setOf(friends, from).add(requester);
            setOf(friends, requester).add(from);
            friendChanged(from, requester, true);
            friendChanged(requester, from, true);
        }
        notice(requester, from, agree ? AddFriendNotify.Event.RECV_AGREE_ADD_FRIEND : AddFriendNotify.Event.RECV_REJECT_ADD_FRIEND, null);
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<Void> deleteFriend(String from, String other) {
        if (from == null || !setOf(friends, from).remove(other)) return InvocationFuture.fail(404);
        setOf(friends, other).remove(from);
        friendChanged(from, other, false);
        friendChanged(other, from, false);
        return InvocationFuture.ok(null);
    }

    private void friendChanged(String owner, String other, boolean added) {
        List<Friend> in = added ? Collections.singletonList(new Friend(other)) : Collections.<Friend>emptyList();
        List<String> out = added ? Collections.<String>emptyList() : Collections.singletonList(other);
        emit(owner, "friend", new FriendChangedNotify(in, out));
    }

    public List<String> friends(String owner) {
        return new ArrayList<>(setOf(friends, owner));
    }

    public boolean isFriend(String owner, String other) {
        return setOf(friends, owner).contains(other);
    }

    public void setNotify(String owner, String other, boolean notify) {
        if (notify) setOf(muted, owner).remove(other);
        else setOf(muted, owner).add(other);
    }

    public boolean needNotify(String owner, String other) {
        return !setOf(muted, owner).contains(other);
    }

    private List<SystemMessage> systemMessagesOf(String owner) {
        List<SystemMessage> list = systemMessages.get(owner);
        if (list == null) systemMessages.put(owner, list = new ArrayList<>());
        return list;
    }

    private void notice(String to, String from, AddFriendNotify.Event event, String msg) {
        SystemMessage m = new SystemMessage(nextId++, SystemMessageType.AddFriend, from, to, msg,
                new AddFriendNotify(from, event, msg), now());
        systemMessagesOf(to).add(m);
        emit(to, "system", m);
    }

    /** The owner's system messages of those types, newest first. */
    public List<SystemMessage> systemMessages(String owner, List<SystemMessageType> types, int offset, int limit) {
        List<SystemMessage> list = new ArrayList<>();
        for (SystemMessage m : systemMessagesOf(owner)) if (types.contains(m.getType())) list.add(0, m);
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit)));
    }

    public void setSystemMessageStatus(String owner, long messageId, SystemMessageStatus status) {
        for (SystemMessage m : systemMessagesOf(owner)) if (m.getMessageId() == messageId) m.setStatus(status);
    }

    public int unreadSystemMessages(String owner, List<SystemMessageType> types) {
        int n = 0;
        for (SystemMessage m : systemMessagesOf(owner)) if (m.isUnread() && types.contains(m.getType())) n++;
        return n;
    }

    public void readSystemMessages(String owner, List<SystemMessageType> types) {
        for (SystemMessage m : systemMessagesOf(owner)) if (types.contains(m.getType())) m.setUnread(false);
    }

    // ---- teams

    private Team view(TeamRecord t, String viewer) {
        TeamMessageNotifyTypeEnum notify = t.notify.get(viewer);
        return new Team(t.id, t.name, t.icon, t.introduce, t.creator, t.members.size(),
                !t.dismissed && t.members.contains(viewer), notify == null ? TeamMessageNotifyTypeEnum.All : notify);
    }

    private static List<TeamMember> members(TeamRecord t, Iterable<String> accounts) {
        List<TeamMember> list = new ArrayList<>();
        for (String a : accounts) list.add(new TeamMember(t.id, a));
        return list;
    }

    private TeamRecord myTeam(String account, String tid) {
        TeamRecord t = teams.get(tid);
        return t != null && !t.dismissed && t.members.contains(account) ? t : null;
    }

    private static void setField(TeamRecord t, TeamFieldEnum field, Serializable value) {
        String s = value == null ? null : value.toString();
        if (field == TeamFieldEnum.Name) t.name = s;
        else if (field == TeamFieldEnum.ICON) t.icon = s;
        else if (field == TeamFieldEnum.Introduce) t.introduce = s;
    }

    /** from creates a team holding from and members; each member hears it as a team and member update. */
    public InvocationFuture<CreateTeamResult> createTeam(String from, Map<TeamFieldEnum, ? extends Serializable> fields, List<String> members) {
        if (from == null) return InvocationFuture.fail(414);
        TeamRecord t = new TeamRecord();
        t.id = String.valueOf(nextId++);
        t.creator = from;
        t.members.add(from);
        t.members.addAll(members);
        for (Map.Entry<TeamFieldEnum, ? extends Serializable> e : fields.entrySet()) setField(t, e.getKey(), e.getValue());
        teams.put(t.id, t);
        for (String m : t.members) {
            emit(m, "teamUpdate", Collections.singletonList(view(t, m)));
            emit(m, "memberUpdate", members(t, t.members));
        }
        return InvocationFuture.ok(new CreateTeamResult(view(t, from)));
    }

    /** Adds the accounts not yet in the team; the result lists those added. */
    public InvocationFuture<List<String>> addMembers(String from, String tid, List<String> accounts) {
        TeamRecord t = myTeam(from, tid);
        if (t == null) return InvocationFuture.fail(802);
        List<String> added = new ArrayList<>();
        for (String a : accounts) if (t.members.add(a)) added.add(a);
        for (String m : t.members) emit(m, "memberUpdate", members(t, added));
        for (String a : added) emit(a, "teamUpdate", Collections.singletonList(view(t, a)));
        return InvocationFuture.ok(added);
    }

    /** The creator removes a member, or a member leaves; the one removed hears the team removed. */
    public InvocationFuture<Void> removeMember(String from, String tid, String account) {
        TeamRecord t = myTeam(from, tid);
        if (t == null || !t.members.contains(account) || !(from.equals(t.creator) || from.equals(account)))
            return InvocationFuture.fail(802);
        for (String m : t.members) emit(m, "memberRemove", members(t, Collections.singletonList(account)));
        t.members.remove(account);
        emit(account, "teamRemove", view(t, account));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<Void> updateTeam(String from, String tid, TeamFieldEnum field, Serializable value) {
        TeamRecord t = myTeam(from, tid);
        if (t == null) return InvocationFuture.fail(802);
        setField(t, field, value);
        for (String m : t.members) emit(m, "teamUpdate", Collections.singletonList(view(t, m)));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<Void> dismissTeam(String from, String tid) {
        TeamRecord t = myTeam(from, tid);
        if (t == null || !from.equals(t.creator)) return InvocationFuture.fail(802);
        t.dismissed = true;
        for (String m : t.members) emit(m, "teamRemove", view(t, m));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<Void> muteTeam(String from, String tid, TeamMessageNotifyTypeEnum type) {
        TeamRecord t = myTeam(from, tid);
        if (t == null) return InvocationFuture.fail(802);
        t.notify.put(from, type);
        emit(from, "teamUpdate", Collections.singletonList(view(t, from)));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<List<TeamMember>> memberList(String tid) {
        TeamRecord t = teams.get(tid);
        return t == null ? InvocationFuture.<List<TeamMember>>fail(803) : InvocationFuture.ok(members(t, t.members));
    }

    /** The teams viewer is in. */
    public List<Team> teams(String viewer) {
        List<Team> list = new ArrayList<>();
        for (TeamRecord t : teams.values()) if (!t.dismissed && t.members.contains(viewer)) list.add(view(t, viewer));
        return list;
    }

    public Team team(String viewer, String tid) {
        TeamRecord t = teams.get(tid);
        return t == null ? null : view(t, viewer);
    }

    // ---- chat rooms

    /** account enters the room, which exists from its first entry on. */
    public InvocationFuture<EnterChatRoomResultData> enterRoom(String account, String roomId) {
        if (account == null) return InvocationFuture.fail(414);
        // An unknown room id is created on first entry; the real service only lets accounts enter
        // rooms created beforehand.
        Set<String> room = setOf(rooms, roomId);
        room.add(account);
        return InvocationFuture.ok(new EnterChatRoomResultData(new ChatRoomInfo(roomId, room.size())));
    }

    public void exitRoom(String account, String roomId) {
        Set<String> room = rooms.get(roomId);
        if (room != null) room.remove(account);
    }

    public InvocationFuture<ChatRoomInfo> roomInfo(String roomId) {
        Set<String> room = rooms.get(roomId);
        return room == null ? InvocationFuture.<ChatRoomInfo>fail(404) : InvocationFuture.ok(new ChatRoomInfo(roomId, room.size()));
    }

    /** from, who is in the room, sends msg to everyone else in it. */
    public InvocationFuture<Void> sendRoomMessage(String from, ChatRoomMessage msg) {
        Set<String> room = rooms.get(msg.getSessionId());
        if (from == null || room == null || !room.contains(from)) return InvocationFuture.fail(13002);
        msg.stamp(from, now(), MsgStatusEnum.success);
        roomMessages(msg.getSessionId()).add(msg);
        if (!from.equals(current) && room.contains(current))
            emit(current, "room", Collections.singletonList(msg.<ChatRoomMessage>receivedCopy(msg.getSessionId())));
        return InvocationFuture.ok(null);
    }

    /** Every message sent to the room so far, oldest first. */
    public List<ChatRoomMessage> roomMessages(String roomId) {
        List<ChatRoomMessage> list = roomMessages.get(roomId);
        if (list == null) roomMessages.put(roomId, list = new ArrayList<>());
        return list;
    }

    // ---- signalling (failures: 10202 callee offline, 10404 no such channel, 10406 not in it, 10408 no such invite)

    private static ChannelFullInfo full(Channel c) {
        return new ChannelFullInfo(c.info, new ArrayList<>(c.members));
    }

    private void signal(String account, ChannelCommonEvent event) {
        signals(account).add(event);
        emit(account, "signal", event);
    }

    /** Everything account has heard through signalling, oldest first. */
    public List<ChannelCommonEvent> signals(String account) {
        List<ChannelCommonEvent> list = signals.get(account);
        if (list == null) signals.put(account, list = new ArrayList<>());
        return list;
    }

    /** from opens a channel, is in it, and invites to, who must be online. */
    public InvocationFuture<ChannelFullInfo> call(String from, ChannelType type, String to, String requestId, String customInfo) {
        if (from == null) return InvocationFuture.fail(414);
        if (!isOnline(to)) return InvocationFuture.fail(10202);
        Channel c = new Channel(new ChannelBaseInfo(String.valueOf(nextId++), type, from));
        channels.put(c.info.getChannelId(), c);
        c.members.add(from);
        invite(from, c.info.getChannelId(), to, requestId, customInfo);
        return InvocationFuture.ok(full(c));
    }

    public InvocationFuture<Void> invite(String from, String channelId, String to, String requestId, String customInfo) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (!c.members.contains(from)) return InvocationFuture.fail(10406);
        c.invites.put(to, requestId);
        signal(to, new InvitedEvent(SignallingEventType.INVITE, c.info, from, to, requestId, customInfo));
        return InvocationFuture.ok(null);
    }

    /** from takes the invite inviter sent, joins, and inviter hears ACCEPT. */
    public InvocationFuture<ChannelFullInfo> acceptInvite(String from, String channelId, String inviter, String requestId) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (!c.invites.remove(from, requestId)) return InvocationFuture.fail(10408);
        c.members.add(from);
        signal(inviter, new InviteAckEvent(SignallingEventType.ACCEPT, c.info, from, inviter, requestId, null));
        return InvocationFuture.ok(full(c));
    }

    public InvocationFuture<Void> rejectInvite(String from, String channelId, String inviter, String requestId) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (!c.invites.remove(from, requestId)) return InvocationFuture.fail(10408);
        signal(inviter, new InviteAckEvent(SignallingEventType.REJECT, c.info, from, inviter, requestId, null));
        return InvocationFuture.ok(null);
    }

    /** from withdraws the invite to invitee, who hears CANCEL_INVITE. */
    public InvocationFuture<Void> cancelInvite(String from, String channelId, String invitee, String requestId) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (!c.invites.remove(invitee, requestId)) return InvocationFuture.fail(10408);
        signal(invitee, new CanceledInviteEvent(SignallingEventType.CANCEL_INVITE, c.info, from, invitee, requestId, null));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<ChannelFullInfo> join(String from, String channelId, String customInfo) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (c.members.add(from))
            for (String m : c.members) if (!m.equals(from))
                signal(m, new ChannelCommonEvent(SignallingEventType.JOIN, c.info, from, m, null, customInfo));
        return InvocationFuture.ok(full(c));
    }

    public InvocationFuture<Void> leave(String from, String channelId, String customInfo) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        if (!c.members.remove(from)) return InvocationFuture.fail(10406);
        for (String m : c.members) signal(m, new ChannelCommonEvent(SignallingEventType.LEAVE, c.info, from, m, null, customInfo));
        return InvocationFuture.ok(null);
    }

    /** Ends the channel; those in it and those still invited hear CLOSE. */
    public InvocationFuture<Void> close(String from, String channelId, String customInfo) {
        Channel c = channels.remove(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        Set<String> told = new LinkedHashSet<>(c.members);
        told.addAll(c.invites.keySet());
        told.remove(from);
        for (String m : told) signal(m, new ChannelCloseEvent(SignallingEventType.CLOSE, c.info, from, m, null, customInfo));
        return InvocationFuture.ok(null);
    }

    /** from sends customInfo to one account in the channel, or to all others in it when to is null. */
    public InvocationFuture<Void> control(String from, String channelId, String to, String customInfo) {
        Channel c = channels.get(channelId);
        if (c == null) return InvocationFuture.fail(10404);
        List<String> targets = new ArrayList<>();
        if (to != null) targets.add(to);
        else for (String m : c.members) if (!m.equals(from)) targets.add(m);
        for (String m : targets) signal(m, new ControlEvent(SignallingEventType.CONTROL, c.info, from, m, null, customInfo));
        return InvocationFuture.ok(null);
    }

    public InvocationFuture<ChannelBaseInfo> channelInfo(String channelId) {
        Channel c = channels.get(channelId);
        return c == null ? InvocationFuture.<ChannelBaseInfo>fail(10404) : InvocationFuture.<ChannelBaseInfo>ok(c.info);
    }
}
