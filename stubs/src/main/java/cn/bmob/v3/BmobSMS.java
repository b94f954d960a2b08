/*
 * Stand-in for the Bmob cloud SDK's SMS codes (cn.bmob.v3.BmobSMS). Instead of texting the phone,
 * it keeps the last 6-digit code made for each number in memory, where a test reads it with
 * getSentCode. Answers are posted to the main looper. Error 207: wrong code.
 */
package cn.bmob.v3;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobSMS {
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static int smsId;

    /** Sends a new code to the phone with the SMS template of that name; the result is the SMS's id. */
    public static void requestSMSCode(String phone, String template, QueryListener<Integer> listener) {
        int id;
        synchronized (BmobSMS.class) {
            CODES.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            id = ++smsId;
        }
        BmobUser.answer(listener, id, null);
    }

    /** Checks the code against the last one sent to the phone; a right code is used up. */
    public static void verifySmsCode(String phone, String code, UpdateListener listener) {
        boolean right;
        synchronized (BmobSMS.class) {
            right = code != null && code.equals(CODES.get(phone));
            if (right) {
                CODES.remove(phone);
            }
        }
        BmobUser.answer(listener, right ? null : new BmobException(207, "sms code incorrect"));
    }

    /** The code last sent to the phone and not yet used, or null. */
    public static synchronized String getSentCode(String phone) {
        return CODES.get(phone);
    }
}
