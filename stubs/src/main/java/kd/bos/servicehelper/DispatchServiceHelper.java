// Stand-in for the host platform: other apps' services are not called; each call is kept and answered with null.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DispatchServiceHelper {

    /**
     * The calls that reached a service, oldest first.
     */
    public static final List<Call> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(new Call(serviceName, methodName, Arrays.stream(params).map(p -> p instanceof List ? new ArrayList<>((List<?>) p) : p).toArray()));
        return null;
    }

    /**
     * A service call, with a copy of each list it was given.
     */
    public static class Call {

        public final String service;

        public final String method;

        public final Object[] params;

        Call(String service, String method, Object[] params) {
            this.service = service;
            this.method = method;
            this.params = params;
        }
    }
}
