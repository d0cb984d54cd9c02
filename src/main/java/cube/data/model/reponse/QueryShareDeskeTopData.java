/*
 * Response payload holding a list of shared desktops, reached through its getter and setter.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.sharedesktop.model.ShareDesktop;

import java.util.List;

public class QueryShareDeskeTopData extends BaseData {

    /**
     * setSds keeps the caller's list reference, so the list is not copied.
     */
    private List<ShareDesktop> sds;

    public void setSds(List<ShareDesktop> sds) {
        this.sds = sds;
    }

    public List<ShareDesktop> getSds() {
        return sds;
    }
}
