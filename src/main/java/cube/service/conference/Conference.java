/*
 * Holds a conference and its members as parsed from server JSON. The JSON constructor reads the
 * scalar fields first, then the presenters array, then the sipNumber and sipPassword objects, and
 * last the member object, building one inner Member per entry. Each Member reads the enclosing
 * conference's presenter list to set its presenter flag, and adds to the enclosing online count
 * when it has joined, so presenters must be filled before members are parsed. Getters then expose
 * the stored values, and member and SIP lookups go through concurrent maps keyed by the JSON
 * object keys.
 */
package cube.service.conference;

import cube.service.group.GroupAttachment;
import cube.service.media.VideoSize;
import cube.utils.log.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类描述了会议及其成员列表信息。
 */
public class Conference extends GroupAttachment {

    private static final long serialVersionUID = -2018587700985310880L;

    /**
     * 数据类型的固定关键字，该关键字包含在 JSON 的 type 字段。
     */
    public static String key = "conference";

    /**
     * Inner (non-static) class, so each instance is tied to one Conference: its JSON constructor
     * reads that conference's presenters and writes its online count. Fields are public and
     * mutable, and their defaults match the JSON fallbacks.
     */
    public class  Member implements Serializable {
        private static final long serialVersionUID = 6242675775720578184L;

        /**
         * 成员 Cube ID 。
         */
        public String cubeId = null;

        /**
         * 标志用户是否加入会议。
         */
        public boolean joined = false;

        /**
         * 标志成员是否通话中。
         */
        public boolean call = false;

        /**
         * 标志成员是否是演讲者。
         */
        public boolean isPresenter = false;

        /**
         * 标志成员是否是发言者。
         */
        public boolean isSpeaker = false;

        /**
         * 标志成员是否有发言权。
         */
        public boolean canSpeak = true;

        /**
         * 标志成员是否有接听权。
         */
        public boolean canHear = true;

        /**
         * 成员是否有观看视频权限。
         */
        public boolean canWatch = true;

        /**
         * 标志用户是否被踢出。
         */
        public boolean kicked = false;

        /**
         * 标志用户是否正在发言。
         */
        public boolean talking = false;

        /**
         * 加入时间时间戳。
         */
        public long joinTime = 0;

        /**
         * 退出时间戳。
         */
        public long quitTime = 0;

        /**
         * 用户所在的设备 ID 。
         */
        public String deviceId = null;

        /**
         * 标志当前是否启用了视频通道。
         */
        public boolean videoEnabled = false;

        /**
         * 标志当前是否启用了音频通道。
         */
        public boolean audioEnabled = true;

        /**
         * 用户在通话中的唯一逻辑序号。
         */
        public int index = -1;

        /**
         * 邀请时间戳。
         */
        public long inviteTime = 0;

        /**
         *  SFU加入令牌
         */
        public String sfuToken ;

        /**
         * Leaves every field at its declared default and touches neither the presenter list nor
         * the online count.
         */
        protected Member() {
        }

        /**
         * Fills each field from the key of the same name, except isSpeaker, which comes from
         * hasFloor, and isPresenter, which comes from the enclosing presenter list. Absent keys
         * fall back to the declared defaults, e.g. canSpeak true and index -1.
         */
        public Member(String cubeId, JSONObject jsonObject) {
            try {
                this.cubeId = cubeId;
                // Evaluated once at construction, so a presenter added to the list later does not
                // update this flag.
                this.isPresenter = presenters.contains(cubeId);
                this.joined = jsonObject.has("joined") ? jsonObject.getBoolean("joined") : false;
                this.call = jsonObject.has("call") ? jsonObject.getBoolean("call") : false;
                this.isSpeaker = jsonObject.has("hasFloor") ? jsonObject.getBoolean("hasFloor") : false;
                this.canSpeak = jsonObject.has("canSpeak") ? jsonObject.getBoolean("canSpeak") : true;
                this.canHear = jsonObject.has("canHear") ? jsonObject.getBoolean("canHear") : true;
                this.canWatch = jsonObject.has("canWatch") ? jsonObject.getBoolean("canWatch") : true;
                this.kicked = jsonObject.has("kicked") ? jsonObject.getBoolean("kicked") : false;
                this.talking = jsonObject.has("talking") ? jsonObject.getBoolean("talking") : false;
                this.joinTime = jsonObject.has("joinTime") ? jsonObject.getLong("joinTime") : 0;
                this.quitTime = jsonObject.has("quitTime") ? jsonObject.getLong("quitTime") : 0;
                this.videoEnabled = jsonObject.has("videoEnabled") ? jsonObject.getBoolean("videoEnabled") : false;
                this.audioEnabled = jsonObject.has("audioEnabled") ? jsonObject.getBoolean("audioEnabled") : true;
                this.index = jsonObject.has("index") ? jsonObject.getInt("index") : -1;
                this.inviteTime = jsonObject.has("inviteTime") ? jsonObject.getLong("inviteTime") : 0;
                this.deviceId = jsonObject.has("deviceId") ? jsonObject.getString("deviceId") : null;
                this.sfuToken = jsonObject.has("sfuToken") ? jsonObject.getString("sfuToken") : null;

                // Only joined members count: a member object with three entries, two of them with
                // joined true, yields online 2.
                if (this.joined) {
                    ++online;
                }
            } catch (JSONException e) {
                // A key present with the wrong type throws here and skips the remaining
                // assignments, leaving later fields at their defaults and the online count
                // unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "Member{" +
                    "cubeId='" + cubeId + '\'' +
                    ", joined=" + joined +
                    ", call=" + call +
                    ", isPresenter=" + isPresenter +
                    ", isSpeaker=" + isSpeaker +
                    ", canSpeak=" + canSpeak +
                    ", canHear=" + canHear +
                    ", canWatch=" + canWatch +
                    ", kicked=" + kicked +
                    ", talking=" + talking +
                    ", joinTime=" + joinTime +
                    ", quitTime=" + quitTime +
                    ", deviceId='" + deviceId + '\'' +
                    ", videoEnabled=" + videoEnabled +
                    ", audioEnabled=" + audioEnabled +
                    ", index=" + index +
                    ", inviteTime=" + inviteTime +
                    ", sfuToken='" + sfuToken + '\''+
                    '}';
        }
    }

    /**
     * Free-form extension string copied from the custom key; it is public, so it can also be set
     * directly.
     */
    public String custom;

    private String conferenceId;

    private String number;

    /**
     * 主持人。
     */
    private String host;

    /**
     * Expiry as given to the constructor or read from the expired key; 0 when the key is absent.
     */
    private int expired;

    /**
     * Mixed-stream flag from the isMux key; false when absent.
     */
    private boolean isMux;

    /**
     * Group ID from the bindGroup key; null when absent.
     */
    private String bindGroupId;

    private int maxMember;

    /**
     * Taken from memberSize when that key is present, otherwise set to the number of parsed member
     * entries.
     */
    private int memberSize;

    private long created;

    /**
     * 服务器指定的创始人。
     */
    private String founder;

    /**
     * 在线人数。
     */
    private int online = 0;

    /**
     * SIP 号码映射。
     */
    private ConcurrentHashMap<String, String> sipNumberMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, String> sipPasswordMap = new ConcurrentHashMap<>();

    /**
     * isPresenter locks this list. The initial capacity of two only sizes the list and does not
     * limit it, and duplicates are not filtered.
     */
    private ArrayList<String> presenters = new ArrayList<>(2);

    /**
     * Keyed by the keys of the member object; only the JSON constructor fills it.
     */
    private ConcurrentHashMap<String, Member> members = new ConcurrentHashMap<>();

    /**
     * 视频尺寸。
     */
    private VideoSize videoSize;

    /**
     * Stays UnKnown unless the JSON carries a recognised type or setConferenceType is called.
     */
    private  ConferenceType conferenceType = ConferenceType.UnKnown;



    /**
     * Builds a conference without members. id, host and founder must be non-null, because calling
     * toString on null throws NullPointerException. id is stored as the number, conferenceId stays
     * null, and the founder becomes the first presenter.
     */
    public Conference(String id, String host, String founder, long created, int expired) {
        super();
        this.number = id.toString();
        this.host = host.toString();
        this.founder = founder.toString();
        this.created = created;
        this.expired = expired;

        this.presenters.add(founder);
    }

    /**
     * A null json leaves every field at its default apart from the type key. Any parsing failure
     * is logged, and the fields read before it keep their values.
     */
    public Conference(JSONObject json) {
        super();
        this.setType(Conference.key);

        if (null != json) {
            try {
                this.bindGroupId = json.has("bindGroup") ? json.getString("bindGroup") : null;
                this.conferenceId = json.has("conferenceId") ? json.getString("conferenceId") : null;
                this.number = json.has("number") ? json.getString("number") : null;
                this.host = json.has("host") ? json.getString("host") : null;
                this.founder = json.has("founder") ? json.getString("founder") : null;
                this.created = json.has("created") ? json.getLong("created") : 0;
                this.expired = json.has("expired") ? json.getInt("expired") : 0;
                this.isMux = json.has("isMux") ? json.getBoolean("isMux") : false;
                this.maxMember = json.has("maxMember") ? json.getInt("maxMember") : 0;
                // Unrecognised or absent type strings become UnKnown through ConferenceType.parse.
                this.conferenceType = ConferenceType.parse(json.has("type") ? json.getString("type") : "unknown");
                // The fallback is evaluated before the member entries below are parsed, so an
                // absent memberSize is recounted once they have been parsed.
                this.memberSize =  json.has("memberSize") ? json.getInt("memberSize") : (members == null ? 0 : members.size());
                this.custom =  json.has("custom") ? json.getString("custom") : null;
                // Presenters are collected before members so that each Member constructor can see
                // them.
                JSONArray presenterArray = json.has("presenters") ? json.getJSONArray("presenters") : new JSONArray();
                for (int i = 0; i < presenterArray.length(); ++i) {
                    this.presenters.add(presenterArray.getString(i));
                }

                // Copies each key/value pair as strings. A non-string value makes getString throw,
                // which the catch below handles, and everything after it is left unparsed.
                if (json.has("sipNumber")) {
                    JSONObject sipNumberObject = json.getJSONObject("sipNumber");
                    Iterator<String> numberIter = sipNumberObject.keys();
                    while(numberIter.hasNext()) {
                        Object key = numberIter.next();
                        if(null ==  key){
                            continue;
                        }
                        String sipId = key.toString();
                        String sipNumber = sipNumberObject.getString(sipId);
                        sipNumberMap.put(sipId, sipNumber);
                    }
                }

                // Built the same way as the SIP number map; getSipPassword looks entries up by the
                // key they were stored under.
                if (json.has("sipPassword")) {
                    JSONObject sipsipPasswordObject = json.getJSONObject("sipPassword");
                    Iterator<String> numberIter = sipsipPasswordObject.keys();
                    while(numberIter.hasNext()) {
                        Object key = numberIter.next();
                        if(null ==  key){
                            continue;
                        }
                        String sipNumber = key.toString();
                        String sipPassword = sipsipPasswordObject.getString(sipNumber);
                        sipPasswordMap.put(sipNumber, sipPassword);
                    }
                }

                // Each entry's value must be an object. Building a Member also sets its presenter
                // flag and updates the online count, so a conference built from JSON ends with
                // online equal to the number of joined entries.
                if (json.has("member")) {
                    JSONObject memberObject = json.getJSONObject("member");
                    Iterator<String> iterator = memberObject.keys();
                    while (iterator.hasNext()) {
                        Object key = iterator.next();
                        if(null ==  key){
                            continue;
                        }
                        String cubeId = key.toString();
                        JSONObject data = memberObject.getJSONObject(cubeId);
                        // The inner-class constructor call supplies this conference as the outer
                        // instance implicitly.
                        Member member = new Member(cubeId, data);
                        members.put(cubeId.toString(), member);
                    }
                }
                if (!json.has("memberSize")) {
                    this.memberSize = members.size();
                }
            } catch (Exception e) {
                // Catching Exception keeps a malformed field from escaping the constructor; the
                // object is returned half-filled.
                LogUtil.e("json=" + json, e);
            }
        }
    }

    public String getNumber() {
        return this.number;
    }

    public String getConferenceId() {
        return this.conferenceId;
    }

    public int getExpired() {
        return this.expired;
    }

    public long getCreated() {
        return this.created;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Counts only members parsed with joined true; nothing else in this class changes it.
     */
    public int getOnline() {
        return this.online;
    }

    public String getFounder() {
        return this.founder;
    }

    /**
     * 根据uid获取分配的sip号
     */
    public String getSipNumber(String uid) {
        // Returns null for an unknown uid; ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return this.sipNumberMap.get(uid);
    }

    /**
     * 根据uid获取分配的sip密码
     */
    public String getSipPassword(String uid) {
        return this.sipPasswordMap.get(uid);
    }

    /**
     * 获取是否混流
     */
    public boolean isMux() {
        return this.isMux;
    }

    /**
     * 获取最大人数
     */
    public int getMaxMember() {
        return this.maxMember;
    }

    /**
     * 获取绑定的群组Id
     */
    public String getBindGroupId() {

        return this.bindGroupId;
    }

    public int getMemberSize() {
        return this.memberSize;
    }

    public String getCustom() {
        return this.custom;
    }

    /**
     * Returns a fresh list of the values, in the map's iteration order, so callers may modify it
     * without affecting the conference.
     */
    public List<String> getSipNumbers(){
        if(null != sipNumberMap) {
            return new ArrayList<>(sipNumberMap.values());
        }
        return new ArrayList<>();
    }

    /**
     * 根据 Cube ID 获取成员
     */
    public Member getMember(String cubeId) {
        if(null != members) {
            return members.get(cubeId);
        }
        return null;
    }

    /**
     * 获取所有成员
     */
    public ArrayList<Member> getAllMember() {
        // Snapshot list: adding or removing entries does not change the map, but the Member
        // objects are shared, so changes to their fields do.
        if(null != members) {
            return new ArrayList<>(members.values());
        }
        return new ArrayList<Member>();
    }

    /**
     * Locks the presenter list while it checks membership by equals.
     */
    public boolean isPresenter(String uid) {
        synchronized (this.presenters) {
            return this.presenters.contains(uid);
        }
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public void setConferenceType(ConferenceType conferenceType) {
        this.conferenceType = conferenceType;
    }



    public ConferenceType getConferenceType(){
        return conferenceType;
    }


}
