/*
 * Receives a Group with a list of strings, or a CubeError.
 */
package cube.service.group;

import cube.service.CubeError;

import java.util.List;

/**
 * 组详情监听器。
 */
public interface GroupDetailsListener {

    void onGroupDetails(Group group, List<String> list);

    void onGroupDetailFailed(CubeError error);
}
