/*
 * Stand-in for the JieLi DV SDK's send result callback: 1 when the command went out.
 */
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer code);
}
