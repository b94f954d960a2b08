/*
 * Stand-in for the Bmob cloud SDK's callback of a call that answers with a value
 * (cn.bmob.v3.listener.QueryListener): done(value, null) on success, done(null, error) otherwise.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
