package network;

/**
 * Addresses of the backend's endpoints. The base URL is the setting "backend.url" (a system
 * property), and this machine by default.
 */
public class ApiEndpoints {
    public static String baseUrl() {
        String base = System.getProperty("backend.url", "http://localhost:8080/");
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getLoginUrl() {
        return baseUrl() + "login";
    }

    /** A fresh one-time token that the app encrypts and sends with a level, a promo code or a referral. */
    public static String getTokenUrl() {
        return baseUrl() + "token";
    }

    public static String fetchUrl() {
        return baseUrl() + "submit";
    }

    public static String getValidateCodeEndpoint() {
        return baseUrl() + "validateCode";
    }

    public static String getRedeemCodeEndpoint() {
        return baseUrl() + "redeemCode";
    }

    public static String getHistoryUrl() {
        return baseUrl() + "history";
    }

    public static String getReferalInfoUrl() {
        return baseUrl() + "referalInfo";
    }

    public static String getCheckCodeUrl() {
        return baseUrl() + "checkCode";
    }

    public static String getAddReferalUrl() {
        return baseUrl() + "addReferal";
    }

    public static String getMyReferalsUrl() {
        return baseUrl() + "myReferals";
    }

    public static String getRankingEndpoint() {
        return baseUrl() + "ranking";
    }

    public static String getClaimUrl() {
        return baseUrl() + "claim";
    }

    public static String getPrivacyPolicyUrl() {
        return baseUrl() + "privacy";
    }
}
