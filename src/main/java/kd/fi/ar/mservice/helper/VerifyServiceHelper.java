package kd.fi.ar.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Configuration that the receivables checks read.
 */
public class VerifyServiceHelper {

    /**
     * The configuration ArEnablePreOriginalWf as a boolean, or defaultValue when it is not set.
     */
    public static boolean enablePreOriginalWfConfig(boolean defaultValue) {
        QFilter filter = new QFilter("config_key", "=", "ArEnablePreOriginalWf");
        DynamicObject[] configs = BusinessDataServiceHelper.load("invsm_param_configuration", "config_value", new QFilter[] {filter});
        return configs.length == 0 ? defaultValue : Boolean.parseBoolean(configs[0].getString("config_value"));
    }
}
