package cube.service.whiteboard;

import android.view.View;

import cube.data.model.reponse.WhiteBoardData;
import cube.service.common.CubeCallback;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;

import java.io.File;
import java.util.List;

/**
 * 白板服务。
 */
public interface WhiteboardService {


    /**
     * 添加白板事件监听器。
     */
    void addWhiteboardListener(WhiteboardListener listener);

    /**
     * 移除白板事件监听器。
     */
    void removeWhiteboardListener(WhiteboardListener listener);

    /**
     * Takes a WhiteboardConfig, which is a GroupConfig, so a whiteboard is set up like a group
     * with a type and display name. Later calls refer to the board only by its whiteboardId
     * string.
     */
    void create(WhiteboardConfig config);

    /**
     * Takes the ID, not a Whiteboard instance. Whiteboard.whiteboardId supplies it.
     */
    void destroy(String whiteboardId);

    /**
     * join and quit act on one board by ID. The pen, shape, undo, erase, zoom and page calls take
     * no ID, and getZoomRatio returns a boxed Float.
     */
    void join(String whiteboardId);

    /**
     * Invitations take plain user ID strings. Accepting or rejecting needs the inviter's Cube ID
     * as fromWhom, along with the board ID. queryWhiteboardByCubeId pages with offset and count.
     */
    void quit(String whiteboardId);

    /**
     * 邀请用户加入白板会议。
     *
     * @param whiteboardId 白板会议 ID 。
     * @param members  被邀请的用户 ID 列表。
     */
    void inviteMembers(String whiteboardId, List<String> members);

    /**
     * 拒绝白板会议邀请。
     *
     * @param whiteboardId 拒绝的白板会议 ID 。
     * @param fromWhom     邀请方的 CUbe ID 。
     */
    void rejectInvite(String whiteboardId, String fromWhom);

    /**
     * 接受白板会议邀请。
     *
     * @param whiteboardId 回复的白板会议 ID 。
     * @param fromWhom     邀请方的 Cube ID 。
     */
    void acceptInvite(String whiteboardId, String fromWhom);

    /**
     * 设置画笔粗细。
     *
     * @param weight 画笔粗细。
     */
    void setLineWeight(int weight);

    /**
     * 设置画笔颜色。
     *
     * @param lineColor 画笔颜色。
     */
    void setLineColor(String lineColor);

    /**
     * 选择笔刷模式。
     */
    void selectPencil();

    /**
     * 选择文字模式。
     */
    @Deprecated
    void selectText();

    /**
     * 选择矩形绘制模式。
     */
    void selectRect();

    /**
     * 选择椭圆绘制模式。
     */
    void selectEllipse();

    /**
     * 选择箭头绘制模式。
     */
    void selectArrow();

    /**
     * 取消当前选择。
     */
    void unSelect();


    /**
     * 撤销。
     */
    void undo();

    /**
     * 重做。
     */
    void redo();

    /**
     * 进入擦除模式。
     */
    void erase();

    /**
     * 清理所有绘制内容。
     */
    void cleanup();

    /**
     * 缩放白板。
     *
     * @param rate 放大倍数。
     */
    void zoom(float rate);

    /**
     * 获取缩放比例。
     */
    Float getZoomRatio();

    /**
     * 分享文件到白板上。
     *
     * @param path 文件路径。
     */
    void shareFile(String path);

    /**
     * 分享文件到白板上。
     */
    void shareFile(File file);

    /**
     * 获取白板已经加载的文件列表。
     *
     * @param whiteboardId 白板 ID 。
     * @param callback     回调函数。
     */
    void listFile(String whiteboardId, CubeCallback<List<WhiteboardSlide>> callback);

    /**
     * 切换到下一页。
     */
    void nextPage();

    /**
     * 切换到上一页。
     */
    void prevPage();

    /**
     * 跳转到指定页。
     *
     * @param num 页码。
     */
    void gotoPage(int num);

    /**
     * 获取画布显示视图。
     */
    View getView();

    /**
     * 导出当前白板会议的白板内容。
     *
     * @param callback 回调函数，返回本地的缓存文件路径。
     */
    void exportWhiteboard(CubeCallback<String> callback);

    /**
     * 导入本地的白板文档并进行展示。
     *
     * @param path 本地的白板文档路径。
     */
    void importWhiteboard(String path, CubeCallback<Boolean> callback);

    /**
     * 设置白板背景颜色。
     */
    void setBackgroundColor(String color);

    /**
     * 查询白板绘制记录。
     *
     * @param whiteboardId 白板 ID 。
     * @param newest       是否从最新的记录开始查询。
     * @param record       查询的白板记录编号。
     */
    void queryRecords(String whiteboardId, boolean newest, long record);

    /**
     * 查询白板绘制记录。
     *
     * @param startRecordId 查询的白板记录编号。
     * @param endRecordId 查询结束的白板记录编号。
     */
    void queryHistoryRecords(String whiteboardId, long startRecordId, long endRecordId);

    /**
     * 辨别白板会议创建者是否是自己。
     *
     * @param whiteboard 白板会议实例。
     * @return 返回创建者是自己时则返回 {@code true} 。
     */
    boolean isSelf(Whiteboard whiteboard);

    /**
     * 查询依据群组ID、CubeID关联的白板。
     *
     * @param groupList 群组ID列表。
     * @param cubeId 用户 Cube ID 。
     * @param callback 回调函数。
     */
    void queryWhiteboardByGroupId(List<String> groupList, String cubeId, CubeCallback<WhiteBoardData> callback);

    /**
     * 查询依据 CubeID 关联的白板。
     *
     * @param cubeId 用户 Cube ID 。
     * @param offset 偏移位置。
     * @param count 获取的条数。
     * @param callback 回调函数。
     */
    void queryWhiteboardByCubeId(String cubeId, int offset, int count, CubeCallback<WhiteBoardData> callback);
}
