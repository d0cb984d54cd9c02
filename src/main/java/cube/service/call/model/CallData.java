package cube.service.call.model;

import cube.impl.license.CubeLicense;
import cube.service.user.model.User;

import java.util.List;

/**
 * Data of the SignalingService call actions (invite-ack/-notify, answer-ack/-notify/-sync,
 * cancel-sync): the peer, its session description and, on an invite, its ICE servers.
 */
public class CallData {

    public User user;

    public String sdp;

    public List<CubeLicense.ICEServer> ices;
}
