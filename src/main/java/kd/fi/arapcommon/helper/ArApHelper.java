package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Checks shared by receivables and payables.
 */
public class ArApHelper {

    /**
     * For every source bill, whether a bill of tgtEntity was pushed from it.
     */
    public static Map<Long, Boolean> isHasSameTarBill(String srcEntity, Long[] srcIds, String tgtEntity) {
        Map<Long, Set<Long>> targetIds = BOTPHelper.findDirtTargetBillIds(srcEntity, srcIds, tgtEntity, tgtEntity);
        Map<Long, Boolean> hasTarget = new HashMap<>(targetIds.size());
        targetIds.forEach((srcId, ids) -> hasTarget.put(srcId, !ids.isEmpty()));
        return hasTarget;
    }
}
