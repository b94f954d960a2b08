/*
 * Stand-in for the JieLi DV SDK's listener for the messages the camera sends back.
 */
package com.jieli.lib.dv.control.connect.listener;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

public interface OnNotifyListener {
    void onNotify(CmdInfo info);
}
