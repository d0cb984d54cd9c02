/*
 * Response wrapper pairing a ResponseState with a payload of a BaseData subtype.
 */
package cube.data.model.common;

public class ResultData<T extends BaseData> {
    public ResponseState state;
    public T data;
}
