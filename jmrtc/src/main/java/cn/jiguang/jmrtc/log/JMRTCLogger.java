/*
 * Subclasses BaseLogger, supplying JMRTC as the common tag it reports.
 */
package cn.jiguang.jmrtc.log;

import cn.jiguang.api.BaseLogger;

public class JMRTCLogger extends BaseLogger {

    @Override
    public String getCommonTag() {
        return "JMRTC";
    }

}
