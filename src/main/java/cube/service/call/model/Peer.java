package cube.service.call.model;

import java.io.Serializable;

/**
 * A party identified by its Cube ID; the base of a message's Receiver and Sender.
 */
public class Peer implements Serializable, Cloneable {

    private static final long serialVersionUID = -2474981232153283214L;

    private String cubeId;

    public Peer(String cubeId) {
        this.cubeId = cubeId;
    }

    public String getCubeId() {
        return this.cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }
}
