package cube.service.contact;

import cube.service.common.CubeCallback;
import cube.service.contact.model.CubeContact;

import java.util.List;

/**
 * Contacts marked to the top of the list. Obtained from CubeEngine.getContactService().
 */
public interface ContactService {

    /**
     * Fetches this user's top contacts from the server.
     */
    void queryTopContacts(CubeCallback<List<CubeContact>> callback);

    /**
     * Marks or unmarks a contact as top. Returns whether the request was sent; the new state
     * arrives through CubeContactListener.onContactTop.
     */
    boolean setTop(String cubeId, boolean top);

    void addContactListener(CubeContactListener listener);

    void removeContactListener(CubeContactListener listener);
}
