// Stand-in for the host platform: loads bills from the in-memory database as they are stored.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DB.select(entityName, filters).toArray(new DynamicObject[0]);
    }
}
