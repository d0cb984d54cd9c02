// Stand-in for the genie transport library, written for this project: builds dialects from primitives.
package genie.core.talk.dialect;

import genie.core.talk.Primitive;

public final class DialectFactory {

    private static final class Holder {
        private static final DialectFactory INSTANCE = new DialectFactory();
    }

    private DialectFactory() {
    }

    public static DialectFactory getInstance() {
        return Holder.INSTANCE;
    }

    public ActionDialect createActionDialect(Primitive primitive) {
        return new ActionDialect(primitive);
    }
}
