package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the links that pushes between bills leave (entity botp_link, one row per pushed source
 * entry).
 */
public class BOTPHelper {

    /**
     * For each target bill with links from bills of srcEntity, the distinct source bill ids.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String tgtEntity, String srcEntity, Long[] tgtIds) {
        QFilter filter = new QFilter("tbillentity", "=", tgtEntity).and(new QFilter("sbillentity", "=", srcEntity))
            .and(new QFilter("tbillid", "in", tgtIds));
        return groupLinks(filter, "tbillid", "sbillid", new HashMap<>(), ArrayList::new);
    }

    /**
     * For every source bill, the bills of tgtEntity pushed directly from it (empty when none).
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String srcEntity, Long[] srcIds, String tgtEntity, String tgtMainEntity) {
        Map<Long, Set<Long>> targetIds = new HashMap<>(srcIds.length);
        for (Long srcId : srcIds) {
            targetIds.put(srcId, new HashSet<>());
        }
        QFilter filter = new QFilter("sbillentity", "=", srcEntity).and(new QFilter("sbillid", "in", srcIds))
            .and(new QFilter("tbillentity", "=", tgtEntity));
        return groupLinks(filter, "sbillid", "tbillid", targetIds, HashSet::new);
    }

    /**
     * For each source bill with a link from one of the given entries to a bill of tgtEntity, the
     * distinct target bill ids.
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String srcEntity, String entryKey, Long[] srcIds, Long[] srcEntryIds,
        String tgtEntity) {
        QFilter filter = new QFilter("sbillentity", "=", srcEntity).and(new QFilter("sbillid", "in", srcIds))
            .and(new QFilter("sentryid", "in", srcEntryIds)).and(new QFilter("tbillentity", "=", tgtEntity));
        return groupLinks(filter, "sbillid", "tbillid", new HashMap<>(), ArrayList::new);
    }

    private static <C extends Collection<Long>> Map<Long, C> groupLinks(QFilter filter, String keyField, String valueField,
        Map<Long, C> groups, Supplier<C> newGroup) {
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "sbillid,tbillid", new QFilter[] {filter})) {
            C group = groups.computeIfAbsent(link.getLong(keyField), k -> newGroup.get());
            if (!group.contains(link.getLong(valueField))) {
                group.add(link.getLong(valueField));
            }
        }
        return groups;
    }
}
