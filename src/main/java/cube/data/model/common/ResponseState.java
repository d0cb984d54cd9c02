/*
 * Status part of a response: a numeric code plus description text.
 */
package cube.data.model.common;

public class ResponseState {
    public int code;
    public String desc;

}
