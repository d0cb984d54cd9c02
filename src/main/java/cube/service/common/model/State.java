package cube.service.common.model;

import cube.data.model.common.ResponseState;

/**
 * 信令应答中的状态：code 与 desc，与 HTTP 应答的 ResponseState 相同。
 */
public class State extends ResponseState {
}
