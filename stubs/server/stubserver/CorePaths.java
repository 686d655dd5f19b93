package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Start-up paths: the student global configuration (SplashActivity.loadConfigure through
 * WBNetWorkManager.getGlobalParam, parsed as StudentConfigure) and the ad info
 * (SplashActivity.loadAdInfo, LoadingPagesInflater; a list of ADEntity), and the legacy global
 * switches with the English composition templates (AppStartupManager.fetchGlobalParams,
 * EnglishTemplateListActivity).
 */
final class CorePaths implements Paths {
    @Override
    public void register(StubServer s) {
        // {"meta":{"status":0,"msg":""},"data":{StudentConfigure}}, URLs pointing at this server
        s.get("/white_board/appointment/student/global_param/", req ->
                Reply.meta(0, "", Data.withBase(Data.object("global_param.json"), req.baseUrl())));

        // {"meta":{..},"data":[{"location":..,"data":[ADDataEntity..]}]}: the entries for the
        // requested location (all when none is given)
        s.get("/system/get_ad_info/", req -> {
            String location = req.param("location");
            List<Object> out = new ArrayList<Object>();
            for (Object o : Data.list("ads.json")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> ad = (Map<String, Object>) o;
                if (location == null || location.equals(ad.get("location"))) {
                    out.add(Data.withBase(ad, req.baseUrl()));
                }
            }
            return Reply.meta(0, "", out);
        });

        // [{"status":0,"msg":..}, {"show_whiteboard":1,...,"english_template":[{type_id,type_name}]}]
        s.any("/get_global_param/", req -> Reply.ok(Data.object("global_switches.json")));

        // DownLoadService: [{"status":0}, {"update":1,...}] when data/app_update.json holds a newer
        // internal version than the one in the path, else [{"status":0}, {"update":0}]
        s.get("/white_board/appointment/student/versions/a/{version}/{internal}/update/", req -> {
            Map<String, Object> latest = Data.object("app_update.json");
            int internal;
            try {
                internal = Integer.parseInt(req.pathVar("internal"));
            } catch (NumberFormatException e) {
                return Reply.legacy(2, "版本号错误");
            }
            if (internal >= ((Number) latest.get("internal_version")).intValue()) {
                return Reply.ok(Json.obj("update", 0));
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> body = (Map<String, Object>) Data.withBase(latest, req.baseUrl());
            body.put("update", 1);
            return Reply.ok(body);
        });
    }
}
