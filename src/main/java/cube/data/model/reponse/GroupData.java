/*
 * Group response payload: the group, a related user, the sender and a member list. It implements
 * Serializable, and Java serialization of it succeeds only if Group and User are serializable too.
 */
package cube.data.model.reponse;

import com.google.gson.annotations.SerializedName;

import cube.service.group.model.Group;
import cube.service.user.model.User;

import java.io.Serializable;
import java.util.List;

public class GroupData implements Serializable {
    public Group group;
    public User user;
    public User from;
    /**
     * Gson fills userList from the JSON key members or, failing that, masters, and writes it back
     * under members.
     */
    @SerializedName(value = "members", alternate = {"masters"})
    public List<User> userList;

    @Override
    public String toString() {
        return "GroupData{" +
                "group=" + group +
                ", user=" + user +
                ", from=" + from +
                ", userList=" + userList +
                '}';
    }
}
