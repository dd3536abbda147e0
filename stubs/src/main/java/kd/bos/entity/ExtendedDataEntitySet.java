// Stand-in for the host platform: the data entities of a convert by entity key, taken when the set is made.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    /**
     * Takes each bill under the main entity key and each row of a bill's collections under the
     * collection's name, bills in order and rows in order.
     */
    public ExtendedDataEntitySet(String mainEntityKey, List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            add(mainEntityKey, bill);
            bill.forEach((key, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) value).forEach(row -> add(key, row));
                }
            });
        }
    }

    private void add(String key, DynamicObject dataEntity) {
        entities.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(dataEntity));
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
