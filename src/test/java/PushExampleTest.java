/*
 * Runs PushExample on example/push.json against an emptied DB and call log, and expects one
 * value-service call carrying two bills.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;

class PushExampleTest {

    @Test
    void convertsTheSamplePush() throws Exception {
        // Both are static and outlive earlier tests, so they are cleared first.
        DB.clear();
        DispatchServiceHelper.CALLS.clear();
        PushExample.main(new String[] {"example/push.json"});
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertEquals(2, ((List<?>) DispatchServiceHelper.CALLS.get(0).params[0]).size());
    }
}
