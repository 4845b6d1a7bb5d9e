package engine.lib.util;

import engine.core.ui.ActivationInfo;

/**
 * STAND-IN for the paid SMS/WAP billing service that activates the full game. No request leaves
 * the phone: send() answers at once through ActivationInfo, unpaid (activated false, with a
 * refusal message) unless a test has set ActivationInfo.paid itself.
 */
public final class ChargeRequest {
    private ChargeRequest() {
    }

    /** Clears the parameters and the last answer. */
    public static void reset() {
        ActivationInfo.answer(false, null);
    }

    /** The parameters are not used by the stand-in. */
    public static void put(String key, String value) {
    }

    public static void send() {
        if (ActivationInfo.paid) {
            ActivationInfo.answer(true, "\u6fc0\u6d3b\u6210\u529f\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01");
        } else {
            ActivationInfo.answer(false, "\u6fc0\u6d3b\u5931\u8d25\uff1a\u8ba1\u8d39\u670d\u52a1\u672a\u80fd\u5b8c\u6210\u672c\u6b21\u652f\u4ed8\uff0c\u6e38\u620f\u672a\u88ab\u6fc0\u6d3b\u3002");
        }
    }
}
