// Stand-in for the host platform: the base of convert plug-ins, whose events do nothing unless overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;

    private MainEntityType tgtMainType;

    /**
     * Called by the host before the first event with the source and target entity names.
     */
    public void initialize(String srcEntity, String tgtEntity) {
        srcMainType = new MainEntityType(srcEntity);
        tgtMainType = new MainEntityType(tgtEntity);
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {}

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {}

    public void afterConvert(AfterConvertEventArgs e) {}
}
