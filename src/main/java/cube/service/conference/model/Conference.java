package cube.service.conference.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.util.Map;

/**
 * A group used as a conference, as the ConferenceService acks, syncs and notifies carry it under
 * "conference" and the conference query returns it. Besides the group fields it holds the SIP side:
 * the conference number that is dialled, the SIP host, whether the media is mixed, and each
 * member's SIP account keyed by cubeId.
 */
public class Conference extends Group {

    /**
     * 会议编号。
     */
    public String conferenceId;

    /**
     * SIP number that is called to enter the conference media.
     */
    public String number;

    /**
     * SIP host the members register with. Empty when the conference has no SIP host.
     */
    public String host;

    /**
     * Whether the conference media is mixed into one stream.
     */
    public boolean isMux;

    /**
     * SIP account of each member, keyed by cubeId.
     */
    public Map<String, SipAccount> status;

    /**
     * One member's SIP credentials.
     */
    public static class SipAccount {

        public String sipName;

        public String sipPassword;

        /**
         * The password is left out so that logging a conference does not expose it.
         */
        @Override
        public String toString() {
            return "SipAccount{" +
                    "sipName='" + sipName + '\'' +
                    '}';
        }
    }

    public Conference(GroupType type, String displayName) {
        super(type, displayName);
    }

    @Override
    public String toString() {
        return "Conference{" +
                "conferenceId='" + conferenceId + '\'' +
                ", number='" + number + '\'' +
                ", host='" + host + '\'' +
                ", isMux=" + isMux +
                ", status=" + status +
                ", groupId='" + groupId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", founder='" + founder + '\'' +
                ", type=" + type +
                ", created=" + created +
                ", expired=" + expired +
                ", maxNumber=" + maxNumber +
                ", members=" + members +
                ", invites=" + invites +
                '}';
    }
}
