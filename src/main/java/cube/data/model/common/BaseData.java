/*
 * Serializable base type that ResultData requires for its payload.
 */
package cube.data.model.common;

import java.io.Serializable;

public class BaseData implements Serializable {

}
