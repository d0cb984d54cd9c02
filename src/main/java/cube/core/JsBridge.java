package cube.core;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript 桥接接口，负责捕获 JavaScript 中的调用请求，以及发送请求到 JavaScript。
 */
class JsBridge {

    // 序列号计数器
    private static long serialCounter = 0L;

    /**
     * Shared by all JsBridge instances. The first serial is 1, so 0 never names a live request.
     */
    private static long nextSerial() {
        return ++serialCounter;
    }


    /**
     * JavaScript 桥接的协议对象，表示一个桥接请求。
     */
    class JsRequest {

        // 序列号，用于标识对象
        long serial = nextSerial();
        // 命令
        String cmd;
        // 参数包
        Bundle params;
        // 回调函数
        JsCallback callback;

        // 构造器
        public JsRequest() {
            super();
        }

        /**
         * 构造一个 JavaScript 桥接请求对象。
         *
         * @param cmd      命令。
         * @param params   命令参数。
         * @param callback 回调函数。
         */
        public JsRequest(String cmd, Bundle params, JsCallback callback) {
            this();
            this.cmd = cmd;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("cmd", cmd);
                json.put("serial", serial);
                json.put("params", JsonArrayUtil.toJson(params));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        public void reset() {
            // A serial of 0 marks a request that has already been answered.
            this.serial = 0L;
            this.cmd = null;
            this.params = null;
            this.callback = null;
        }

    }


    /**
     * 待发送到 JavaScript 侧的命令列表，列表中的对象将封装为 JSON 列表格式传递到 JavaScript，
     * 然后由 JavaScript 逐一执行。
     */
    private ArrayList<JsRequest> outgoingCommands = new ArrayList<>();

    /**
     * 等待 JavaScript 返回结果的请求列表。
     */
    private HashMap<Long, JsRequest> pendingRequests = new HashMap<>();


    /**
     * JavaScript 侧的回调函数接口。
     */
    public interface JsCallback {

        /**
         * 当 JavaScript 执行命令返回结果时触发。
         *
         * @param result 执行的结果。
         * @param cmd    执行的命令。
         * @param params 执行命令的请求参数。
         */
        public void onResult(JSONObject result, String cmd, Bundle params);
    }


    /**
     * JavaScript 桥接的 Java 侧接口，
     * JavaScript 可以执行该接口中包含的回调函数来操作 Java 对象。
     */
    class BridgeInterface {

        /**
         * 桥接的接口的名称。
         */
        private final static String JS_BRIDGE_NAME = "__AndroidJavascriptBridge__";


        /**
         * 获取所有执行的命令。
         *
         * @return 返回命令关联的 JSON 数组。
         */
        @JavascriptInterface
        public String getCommands() {
            // Swaps in a fresh list before serializing, so commands added meanwhile go into the
            // next batch. ArrayList.toString joins each request's JSON, so the result reads as a
            // JSON array.
            ArrayList<JsRequest> list;
            synchronized (JsBridge.this) {
                list = outgoingCommands;
                outgoingCommands = new ArrayList<>();
            }

            String json = list.toString();
            list.clear();

            return json;
        }


        /**
         * 设置执行结果。
         *
         * @param serial 序列号。
         * @param result 返回结果的字符描述。
         */
        @JavascriptInterface
        public void setResult(long serial, String result) {
            // Each serial is answered only once; unknown or repeated serials are ignored. The
            // callback runs only for a non-empty result, and a result that fails to parse reaches
            // it as null.
            JsRequest request;
            synchronized (JsBridge.this) {
                request = pendingRequests.remove(Long.valueOf(serial));
            }
            if (null == request) {
                return;
            }

            if (null != request.callback && null != result && !result.isEmpty()) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.callback.onResult(json, request.cmd, request.params);
            }

            request.reset();
        }


        /**
         * JavaScript 执行 Java 方法的函数。
         *
         * @param cmd    命令名称。
         * @param params 请求参数。
         * @return 处理者返回的结果，没有处理者或参数解析失败时返回 null。
         */
        @JavascriptInterface
        public Object require(String cmd, String params) {
            // An unknown command, or params that are not a JSON object, returns null.
            JsHandler handler = handlers.get(cmd);
            if (null != handler) {
                try {
                    return handler.handle(new JSONObject(params));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }


    /**
     * Exposes the Java side under the global name that JavaScript calls into.
     */
    public JsBridge(WebView webView) {
        webView.addJavascriptInterface(new BridgeInterface(), BridgeInterface.JS_BRIDGE_NAME);
    }

    /**
     * 发送一个请求到 JavaScript 中执行。
     *
     * @param cmd      命令。
     * @param params   命令参数。
     * @param callback 处理回调。
     */
    public void send(String cmd, Bundle params, JsCallback callback) {
        // The request is stored as pending before it is queued, so its result can be matched as
        // soon as JavaScript fetches it.
        JsRequest request = new JsRequest(cmd, params, callback);
        synchronized (this) {
            pendingRequests.put(Long.valueOf(request.serial), request);
            // 加入等待发送队列
            outgoingCommands.add(request);
        }
    }


    public interface JsHandler {

        public Object handle(JSONObject json);

    }

    private HashMap<String, JsHandler> handlers = new HashMap<>();

    /**
     * 注册 JavaScript 请求的处理回调。
     *
     * @param cmd     命令。
     * @param handler 回调处理者。
     */
    public void registerHandler(String cmd, JsHandler handler) {
        // A later registration for the same command replaces the earlier handler.
        this.handlers.put(cmd, handler);
    }

}
