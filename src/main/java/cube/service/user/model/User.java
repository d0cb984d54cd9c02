/*
 * A user identified by cubeId, with an optional display name; both are public fields.
 */
package cube.service.user.model;

import java.io.Serializable;

/**
 * 用户。
 */
public class User implements Serializable {

    public String cubeId;

    public String displayName;

    public User() {
    }

    public User(String cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public String toString() {
        // A field that is null prints as the word null inside the quotes.
        return "User{cubeId='" + cubeId + "', displayName='" + displayName + "'}";
    }
}
