// Stand-in for the host platform: queries the in-memory database; a referenced record comes back as its id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : DB.select(entityName, filters)) {
            DynamicObject row = new DynamicObject();
            stored.forEach((key, value) -> row.set(key, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value));
            rows.add(row);
        }
        return rows;
    }
}
