/*
 * Carries a push message's sender and recipient as two private strings.
 */
package cube.service.push.model;

public class PushMessage {

    /**
     * 发送方。
     */
    private String form;

    /**
     * 接收方。
     */
    private String to;
}
