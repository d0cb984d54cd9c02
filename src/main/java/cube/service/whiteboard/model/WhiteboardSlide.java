/*
 * Plain record of a file loaded into a whiteboard: its names, URLs, owner, whiteboard id, size as
 * text, page and offset.
 */
package cube.service.whiteboard.model;

import java.util.List;

/**
  * 加载的 文件。
  */
public class WhiteboardSlide {

    public String origin;
    public String alias;
    public String url;
    public List<String> urls;

    public String cubeId;
    public String whiteboardId;
    public String size;
    public int page;
    public int offset;
}
