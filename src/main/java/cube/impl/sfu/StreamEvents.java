/*
 * Callback contract reporting stream additions, removals and updates, media consultation outcomes
 * and failures, plus two integer media-type constants.
 */
package cube.impl.sfu;

public interface StreamEvents {

    public final static int MEDIA_VIDEO = 100;

    public final static int MEDIA_AUDIO = 200;

    void onAddStream(IStreamDescription desc);

    void onRemoveStream(IStreamDescription desc);

    void onMediaConsult(int mediaType, String viewId, boolean available);

    void onUpdateStream(IStreamDescription desc);

    void onFailed(int code, String message);

}
