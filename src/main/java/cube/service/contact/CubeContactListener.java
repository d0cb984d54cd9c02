package cube.service.contact;

import cube.service.contact.model.CubeContact;

/**
 * Contact events, called on the main thread.
 */
public interface CubeContactListener {

    /**
     * A contact's top state changed, by this device or by another device of the same user.
     */
    void onContactTop(CubeContact contact);
}
