/*
 * Stand-in for the JieLi DV SDK's command message (com.jieli.lib.dv.control.json.bean.CmdInfo): a
 * topic and its string parameters, sent to the camera and received from it.
 */
package com.jieli.lib.dv.control.json.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class CmdInfo {
    private String topic;
    private Map<String, String> params = new LinkedHashMap<>();
    /** 0 for a reply; the camera's error code when it refused the command. */
    private int errorType;

    public CmdInfo() {
    }

    public CmdInfo(String topic, Map<String, String> params) {
        this.topic = topic;
        this.params = params;
    }

    public String getTopic() {
        return topic;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "CmdInfo{topic=" + topic + ", params=" + params + "}";
    }
}
