package shared.MobileVoip;

/**
 * Market billing (v1) constants.
 */
public class AppBillingConsts
{
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    /**
     * The ordinal is the billing service's response code.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
