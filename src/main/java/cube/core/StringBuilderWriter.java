/*
 * Writer that appends everything straight into a StringBuilder, which toString and getBuilder
 * expose. Nothing is buffered, so flush and close do nothing and writing after close still works.
 */
package cube.core;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {

    private static final long serialVersionUID = -9204682789483088208L;

    private final StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    public StringBuilderWriter(StringBuilder builder) {
        // A null builder is replaced by a new empty one, so builder is never null.
        this.builder = builder != null ? builder : new StringBuilder();
    }

    @Override
    public Writer append(char value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(CharSequence value) {
        // StringBuilder appends the text "null" for a null sequence, as Writer.append requires.
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(CharSequence value, int start, int end) {
        builder.append(value, start, end);
        return this;
    }

    @Override
    public void close() {
        // ignore
    }

    @Override
    public void flush() {
        // ignore
    }

    @Override
    public void write(String value) {
        // Null strings and arrays are skipped instead of throwing; a bad offset or length still
        // throws from StringBuilder.
        if (value != null) {
            builder.append(value);
        }
    }

    @Override
    public void write(char[] value, int offset, int length) {
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
