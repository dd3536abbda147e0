// Stand-in for the host platform: the event after the source query is built.
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
