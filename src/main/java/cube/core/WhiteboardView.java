package cube.core;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import cube.service.CubeEngine;

import org.json.JSONObject;

/**
 * Canvas of one whiteboard: a WebView showing the local whiteboard page. Tool, page and zoom calls
 * and the commands relayed from other members are queued on the JsBridge, where the page fetches
 * them; strokes drawn on the page come back through the bridge and go out to the server.
 */
public class WhiteboardView extends WebView {

    private static final String TAG = "WhiteboardView";

    /**
     * The whiteboard page, shipped in the host app's assets.
     */
    private static final String PAGE_URL = "file:///android_asset/whiteboard/index.html";

    private final String whiteboardId;

    private final JsBridge jsBridge;

    // The last ratio given to zoom; the page starts unscaled.
    private float zoomRatio = 1.0f;

    public WhiteboardView(Context context, String whiteboardId) {
        super(context);
        this.whiteboardId = whiteboardId;
        getSettings().setJavaScriptEnabled(true);
        jsBridge = new JsBridge(this);

        // Commands the page issues for this board are sent to the other members.
        jsBridge.registerHandler("vg-cmd", new JsBridge.JsHandler() {
            @Override
            public Object handle(JSONObject json) {
                getService().sendVgCommand(json);
                return json.toString();
            }
        });
        jsBridge.registerHandler("restrain", new JsBridge.JsHandler() {
            @Override
            public Object handle(JSONObject json) {
                getService().sendRestrain(json);
                return json.toString();
            }
        });

        Logger2.info(TAG, "load whiteboard " + whiteboardId);
        loadUrl(PAGE_URL);
    }

    private WhiteboardServiceImpl getService() {
        return (WhiteboardServiceImpl) CubeEngine.getInstance().getWhiteboardService();
    }

    private void send(String cmd, Bundle params) {
        params.putString("whiteboardId", whiteboardId);
        jsBridge.send(cmd, params, null);
    }

    private void send(String cmd) {
        send(cmd, new Bundle());
    }

    public void setLineWeight(int weight) {
        Bundle params = new Bundle();
        params.putInt("weight", weight);
        send("setLineWeight", params);
    }

    public void setLineColor(String color) {
        Bundle params = new Bundle();
        params.putString("color", color);
        send("setLineColor", params);
    }

    public void selectPencil() {
        send("selectPencil");
    }

    public void selectText() {
        send("selectText");
    }

    public void selectRect() {
        send("selectRect");
    }

    public void selectEllipse() {
        send("selectEllipse");
    }

    public void selectArrow() {
        send("selectArrow");
    }

    public void unSelect() {
        send("unSelect");
    }

    public void undo() {
        send("undo");
    }

    public void redo() {
        send("redo");
    }

    public void erase() {
        send("erase");
    }

    public void cleanup() {
        send("cleanup");
    }

    public void zoom(float ratio) {
        zoomRatio = ratio;
        Bundle params = new Bundle();
        params.putFloat("ratio", ratio);
        send("zoom", params);
    }

    public Float getZoomRatio() {
        return zoomRatio;
    }

    public void nextPage() {
        send("nextPage");
    }

    public void prevPage() {
        send("prevPage");
    }

    public void gotoPage(int page) {
        Bundle params = new Bundle();
        params.putInt("page", page);
        send("gotoPage", params);
    }

    public void setBackgroundColor(String color) {
        Bundle params = new Bundle();
        params.putString("color", color);
        send("setBackgroundColor", params);
    }

    /**
     * Draws a command another member made on the given board.
     *
     * @param command      the command as JSON text.
     * @param whiteboardId the board it was made on.
     * @param from         the Cube ID of the member who made it.
     */
    public void executeCommand(String command, String whiteboardId, String from) {
        Bundle params = new Bundle();
        params.putString("command", command);
        params.putString("from", from);
        params.putString("whiteboardId", whiteboardId);
        jsBridge.send("executeCommand", params, null);
    }
}
