// Stand-in for the host platform: an in-memory database of rows by entity name, and a number sequence.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DB {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The stored rows of an entity; rows added to it are stored.
     */
    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        return rows(entity).stream().filter(row -> Arrays.stream(filters).allMatch(f -> f.test(row))).collect(Collectors.toList());
    }

    public static void clear() {
        TABLES.clear();
    }

    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }
}
