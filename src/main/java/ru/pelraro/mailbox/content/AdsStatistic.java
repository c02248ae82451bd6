package ru.pelraro.mailbox.content;

/**
 * A statistic URL of the advertising content, to be called when its action happens.
 */
public class AdsStatistic {

    public enum ActionType {
        SHOW,
        SHOWNONSCROLL,
        CLOSEDBYUSER,
        EXTERNAL_PROVIDER_ERROR,
        INJECT_FAIL
    }

    private final ActionType mActionType;
    private final String mUrl;

    public AdsStatistic(ActionType actionType, String url) {
        mActionType = actionType;
        mUrl = url;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public String getUrl() {
        return mUrl;
    }
}
