// Stand-in for the ad SDK's CustomParams (com.my.target.ads): the targeting values an app hands with its ad
// requests. The stand-in only keeps them.
package com.my.target.ads;

import java.util.HashMap;
import java.util.Map;

public class CustomParams {
    private String[] emails = new String[0];
    private final Map<String, String> customParams = new HashMap<>();

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public String[] getEmails() {
        return emails;
    }

    public void setCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public String getCustomParam(String key) {
        return customParams.get(key);
    }
}
