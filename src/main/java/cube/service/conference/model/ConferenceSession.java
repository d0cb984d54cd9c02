package cube.service.conference.model;

/**
 * The local media session of a conference this device has joined: the conference and whether
 * video is sent. SipCallImpl holds the current one, and CubeSession.conference points at it.
 */
public class ConferenceSession {

    public Conference conference;

    public boolean videoEnabled;

    public Conference getConference() {
        return conference;
    }

    @Override
    public String toString() {
        return "ConferenceSession{" +
                "conference=" + conference +
                ", videoEnabled=" + videoEnabled +
                '}';
    }
}
