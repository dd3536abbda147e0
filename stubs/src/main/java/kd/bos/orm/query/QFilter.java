// Stand-in for the host platform: a query condition, tested on the rows of the in-memory database.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private Predicate<DynamicObject> condition;

    /**
     * "in" takes a collection or an array of values; any other operator compares with "=".
     */
    public QFilter(String property, String cp, Object value) {
        Collection<?> values = !"in".equals(cp) ? Collections.singleton(value)
            : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        condition = row -> values.contains(row.get(property));
    }

    public QFilter and(QFilter filter) {
        condition = condition.and(filter.condition);
        return this;
    }

    public boolean test(DynamicObject row) {
        return condition.test(row);
    }
}
