package ru.pelraro;

/**
 * The install campaign this copy of the app was distributed under, once something has learned it.
 */
public class Distributors {

    private static volatile String sCampaignId;

    /**
     * Null while no campaign is known.
     */
    public static String getCampaignId() {
        return sCampaignId;
    }

    public static void setCampaignId(String campaignId) {
        sCampaignId = campaignId;
    }
}
