/*
 * Mutable holder for a client's id, two video bandwidth settings and a list of ICE server
 * credentials.
 */
package cube.impl.sfu;

import java.util.ArrayList;
import java.util.List;

public class TokenParams {

    public long id;

    public String clientId;

    public int defaultVideoBW;

    public int maxVideoBW;

    /**
     * Starts as an empty list rather than null, so servers can be appended at once.
     */
    public List<IceServer> iceServers = new ArrayList<>();

    public static class IceServer {

        public String username;

        public String credential;

        public String url;

    }

}
