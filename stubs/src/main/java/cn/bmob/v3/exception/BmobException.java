/*
 * Stand-in for the Bmob cloud SDK's error (cn.bmob.v3.exception.BmobException): a numbered error
 * that the sign-in service answers with instead of a result.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
