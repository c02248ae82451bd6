// Stand-in for the mail server: not the real service. The ads endpoints of the
// stand-in: the advertising content of a location and the banner redirects, as ServerState holds
// them, and the hits on statistic URLs; see MailServerStub for how to add one.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

class AdsEndpoints {

    static void register(MailServerStub server) {
        final ServerState state = server.getState();

        // {"settings": {"folders": [..], "foreground_reload": ..}, "statistics": [..], "banners": [..]};
        // a location with no content has no banners and no folder to show them in.
        server.handle("/api/v1/ads", request -> {
            String content = state.adsContent.get(String.valueOf(request.param("location")));
            return MailServerStub.Reply.ok(content != null ? new JSONObject(content)
                    : new JSONObject()
                    .put("settings", new JSONObject().put("folders", new JSONArray()).put("foreground_reload", false))
                    .put("banners", new JSONArray()));
        });

        server.handle("/api/v1/ads/redirect", request -> {
            String link = state.adRedirects.get(Long.valueOf(request.param("banner_id")));
            return link != null ? MailServerStub.Reply.ok(link) : MailServerStub.Reply.status(404, "unknown banner");
        });

        // Statistic URLs that ad content may carry on this stand-in: each hit is recorded.
        server.handle("/stat/", request -> {
            state.statisticHits.add(request.getPath());
            return MailServerStub.Reply.raw(200, "");
        });
    }
}
