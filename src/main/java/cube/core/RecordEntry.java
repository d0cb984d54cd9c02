/*
 * Plain holder for a stored record: name, label, count and string value.
 */
package cube.core;

/**
 * 存储记录。
 *
 */
public class RecordEntry {

    public String name;

    public String label;

    public int count;

    public String value;

}
