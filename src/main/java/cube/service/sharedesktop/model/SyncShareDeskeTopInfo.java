package cube.service.sharedesktop.model;

import cube.data.model.common.BaseData;
import cube.data.model.reponse.QueryShareDeskeTopData;

/**
 * Payload of POST /v3/sd/sync: one page of the user's share desktops, under data.sds.
 */
public class SyncShareDeskeTopInfo extends BaseData {
    private QueryShareDeskeTopData data;

    public QueryShareDeskeTopData getData() {
        return data;
    }
}
