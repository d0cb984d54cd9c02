/*
 * Pairs a numeric error code with its text; both fields are public and mutable, and toString
 * quotes desc for logging.
 */
package cube.service.common.model;

import java.io.Serializable;

/**
 * 错误：错误码与描述。
 */
public class CubeError implements Serializable {

    public int code;

    public String desc;

    public CubeError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "CubeError{code=" + code + ", desc='" + desc + "'}";
    }
}
