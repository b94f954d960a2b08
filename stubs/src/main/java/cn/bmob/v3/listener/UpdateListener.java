/*
 * Stand-in for the Bmob cloud SDK's callback of a call that returns no value
 * (cn.bmob.v3.listener.UpdateListener): done(null) on success, done(error) otherwise.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
