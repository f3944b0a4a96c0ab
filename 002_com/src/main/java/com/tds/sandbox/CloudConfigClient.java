/*
 * Queries cloud-hosted configuration tables over HTTPS and turns the JSON replies into lists, maps
 * and small config objects. Each query method builds a filter of the form {field:{"$in":[...]}},
 * passes it to sendRequest as the where parameter, and reads the reply's "results" array.
 * sendRequest and fetchUrl run the call directly when they are on a background thread. On the main
 * looper they post the call to a private HandlerThread and block until it finishes.
 * postWithPriority feeds the same handler queue, so its tasks and main-thread requests run one at
 * a time in queue order.
 */
package com.tds.sandbox;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigClient {
    /**
     * Used as OkHttp's call timeout, which bounds the whole call. A stalled server therefore makes
     * execute() fail after five seconds, and that also releases a main thread waiting in block().
     */
    private final static long TIMEOUT_MS = 5000L;
    private final OkHttpClient client;
    /**
     * A single looper thread that runs main-thread requests and postWithPriority tasks strictly in
     * the order they are queued.
     */
    private final Handler handler;
    private final String host;
    private final String appId;
    private final String appKey;

    public CloudConfigClient(String host, String appId, String appKey) {
        this.host = host;
        this.appId = appId;
        this.appKey = appKey;
        this.client = new OkHttpClient.Builder()
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
        // The thread must be started before getLooper(), which waits until the looper is ready.
        HandlerThread handlerThread = new HandlerThread("TapSandbox Profile Http");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    private String sendRequest(String className, Map<String, String> headers, Map<String, String> queryParams)
            throws SandboxException {
        Request.Builder requestBuilder;
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                .scheme("https").host(host)
                .addPathSegment("1.1").addPathSegment("classes").addPathSegments(className);
        // HttpUrl percent-encodes each name and value, so callers can pass raw JSON filter text
        // such as {"package_name":{"$in":["a"]}} as the where value.
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        // The app id and key headers go on every request. Caller headers are added afterwards with
        // addHeader, which appends, so a header name given twice is sent twice.
        requestBuilder = new Request.Builder()
                .url(httpUrlBuilder.build()).addHeader("X-LC-Id", appId)
                .addHeader("X-LC-Key", appKey).addHeader("Content-Type", "application/json").get();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Call call = client.newCall(requestBuilder.build());
        // One-element arrays let the lambda below, which can only capture effectively final
        // locals, hand back the response and the error.
        final Response[] responses = new Response[1];
        // Android does not allow blocking network calls on the main thread. In that case the call
        // moves to the handler thread while the caller still waits synchronously.
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();

        if (!isMainThread) {
            try {
                responses[0] = call.execute();
            } catch (IOException e) {
                throw new SandboxException(e);
            }
        } else {
            final ConditionVariable conditionVariable = new ConditionVariable();
            final IOException[] errors = new IOException[1];
            handler.post(() -> {
                try {
                    responses[0] = call.execute();
                } catch (IOException ex) {
                    errors[0] = ex;
                }
                conditionVariable.open();
            });
            // Waits until the posted call has run, which includes any tasks queued ahead of it on
            // the handler.
            conditionVariable.block();
            // If no error was recorded, the call returned normally and responses[0] is set for the
            // checks below.
            if (errors[0] != null) {
                throw new SandboxException(errors[0]);
            }
        }

        // Any status other than 200, including other 2xx codes, closes the response and is
        // reported with its code and message. The code is readable through getCode().
        if (responses[0].code() != 200) {
            responses[0].close();
            throw new SandboxException(responses[0].code(), responses[0].message());
        }
        try {
            // string() reads the whole body and closes it. A null body throws
            // NullPointerException, which is wrapped the same way as read errors.
            return Objects.requireNonNull(responses[0].body()).string();
        } catch (Exception e) {
            throw new SandboxException(e);
        }
    }

    /**
     * devices must be JSON array text, e.g. ["a","b"], unlike the varargs queries below; other
     * text throws SandboxException. The filter sent is where={"device":{"$in":["a","b"]}}.
     */
    public List<String> queryPipDeviceBlackList(String devices) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("device", new JSONObject().put("$in", new JSONArray(devices)));
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
        requestParams.put("where", params.toString());
        try {
            // Each result needs a string device field, or getString throws and the whole query
            // fails. The list keeps the order of the results array, duplicates included.
            JSONArray jsonArray = new JSONObject(sendRequest("PIPDeviceBlackList", null, requestParams))
                    .getJSONArray("results");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String device = jsonArray.getJSONObject(i).getString("device");
                list.add(device);
            }
            return list;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Sends where={"package_name":{"$in":[...]}} to SFIWhiteList and returns each result's
     * package_name in reply order. With no arguments, the filter has an empty $in array.
     */
    public List<String> querySfiWhiteList(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            // A SandboxException from sendRequest is outside this catch, so it reaches the caller
            // with its HTTP status code intact.
            JSONArray jsonArray = new JSONObject(sendRequest("SFIWhiteList", null, requestParams))
                    .getJSONArray("results");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                list.add(packageName);
            }
            return list;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * 优先级队列中，true抽到队首，false按照以前入队序列
     *
     * @param topCheck true抽到队首，false按照以前入队序列
     */
    public void postWithPriority(Runnable run, Callable<Boolean> topCheck) {
        // topCheck is evaluated on the calling thread at post time, not when run executes. If it
        // throws, run is queued at the back as usual.
        try {
            if (topCheck.call()) {
                handler.postAtFrontOfQueue(run);
            } else {
                handler.post(run);
            }
        } catch (Exception ignored) {
            handler.post(run);
        }
    }

    /**
     * Plain GET of any URL, without the app headers. It returns the body text for status 200 and
     * returns null for other statuses or for failures during the call, instead of throwing.
     * Main-thread callers wait while the call runs on the handler thread.
     */
    public String fetchUrl(String url) {
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isMainThread) {
            try {
                Response response = call.execute();
                if (response.code() == 200) {
                    return Objects.requireNonNull(response.body()).string();
                }
                response.close();
            } catch (Throwable ignored) {
            }
            return null;
        } else {
            ConditionVariable conditionVariable = new ConditionVariable();
            String[] bodies = new String[1];
            handler.post(() -> {
                try {
                    Response response = call.execute();
                    if (response.code() == 200) {
                        bodies[0] = Objects.requireNonNull(response.body()).string();
                    }
                    response.close();
                } catch (Throwable ignored) {
                }
                conditionVariable.open();
            });
            // Every Throwable in the lambda is caught, so open() is always reached and block()
            // returns. bodies[0] stays null unless the status was 200 and the body was read.
            conditionVariable.block();
            return bodies[0];
        }
    }

    /**
     * Uses the same filter and parsing as querySfiWhiteList, against the ThemisBlackList class.
     */
    public List<String> queryThemisBlackList(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("ThemisBlackList", null, requestParams))
                    .getJSONArray("results");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                list.add(packageName);
            }
            return list;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Uses the same filter and parsing as querySfiWhiteList, against the TOLBWhiteList class.
     */
    public List<String> queryTolbWhiteList(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("TOLBWhiteList", null, requestParams))
                    .getJSONArray("results");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                list.add(packageName);
            }
            return list;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Uses the same filter and parsing as querySfiWhiteList, against the SAFRWhiteList class.
     */
    public List<String> querySafrWhiteList(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("SAFRWhiteList", null, requestParams))
                    .getJSONArray("results");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                list.add(packageName);
            }
            return list;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Maps each result's package_name to its component_name, and both fields are required. When
     * two results share a package_name, the later one overwrites the earlier one.
     */
    public Map<String, String> queryPipWhiteList(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("PIPWhiteList", null, requestParams))
                    .getJSONArray("results");
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                map.put(jsonArray.getJSONObject(i).getString("package_name"),
                        jsonArray.getJSONObject(i).getString("component_name"));
            }
            return map;
        } catch (JSONException e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Filters EasyLists by name. Each result must have name, updatedAt and an easylist object
     * holding url and metaData.size.
     */
    public List<EasyList> queryEasyLists(String... names) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("name", new JSONObject().put("$in", new JSONArray(names)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("EasyLists", null, requestParams))
                    .getJSONArray("results");
            List<EasyList> easyLists = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject res = jsonArray.getJSONObject(i);
                String name = res.getString("name");
                JSONObject easyList = res.getJSONObject("easylist");
                String url = easyList.getString("url");
                String updatedAt = res.getString("updatedAt");
                long size = easyList.getJSONObject("metaData").getLong("size");
                easyLists.add(new EasyList(name, updatedAt, url, size));
            }
            return easyLists;
        } catch (Throwable e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Each result needs package_name and an easylists array. Empty strings are dropped, and
     * repeated names collapse into one entry in the set.
     */
    public List<UrlBlackList> queryUrlBlackLists(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("UrlBlackList", null, requestParams))
                    .getJSONArray("results");
            List<UrlBlackList> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject res = jsonArray.getJSONObject(i);
                String packageName = res.getString("package_name");
                JSONArray easylistArray = res.getJSONArray("easylists");
                Set<String> easylists = new HashSet<>();
                for (int j = 0; j < easylistArray.length(); j++) {
                    String easylist = easylistArray.getString(j);
                    if (!TextUtils.isEmpty(easylist)) {
                        easylists.add(easylist);
                    }
                }
                list.add(new UrlBlackList(packageName, easylists));
            }
            return list;
        } catch (Exception e) {
            throw new SandboxException(e);
        }
    }

    public List<GameConfig> queryGameConfigs(String... packages) throws SandboxException {
        Map<String, String> requestParams = new HashMap<>();
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", new JSONObject().put("$in", new JSONArray(packages)));
        } catch (JSONException ignored) {
        }
        requestParams.put("where", params.toString());
        try {
            JSONArray jsonArray = new JSONObject(sendRequest("GameConfigs", null, requestParams))
                    .getJSONArray("results");
            List<GameConfig> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                GameConfig gameConfig = new GameConfig();
                JSONObject res = jsonArray.getJSONObject(i);
                gameConfig.packageName = res.getString("package_name");
                // Missing flags fall back to defaults: themis_enable and vulkan_enable default to
                // true, and the rest default to false. optString gives an empty pip_activity when
                // the field is absent.
                gameConfig.sfiEnable = res.optBoolean("sfi_enable", false);
                gameConfig.themisEnable = res.optBoolean("themis_enable", true);
                gameConfig.tolbEnable = res.optBoolean("tolb_enable", false);
                gameConfig.safrEnable = res.optBoolean("safr_enable", false);
                gameConfig.outsideVisible = res.optBoolean("outside_visible", false);
                gameConfig.vulkanEnable = res.optBoolean("vulkan_enable", true);
                gameConfig.pipActivity = res.optString("pip_activity");
                // optJSONArray returns null when the field is absent or is not an array. In that
                // case urlBlockRules stays null, which is different from an empty set.
                JSONArray urlBlockRules = res.optJSONArray("url_block_rules");
                if (urlBlockRules != null) {
                    Set<String> rules = new HashSet<>();
                    for (int j = 0; j < urlBlockRules.length(); j++) {
                        String rule = urlBlockRules.getString(j);
                        if (!TextUtils.isEmpty(rule)) {
                            rules.add(rule);
                        }
                    }
                    gameConfig.urlBlockRules = rules;
                }
                list.add(gameConfig);
            }
            return list;
        } catch (Exception e) {
            throw new SandboxException(e);
        }
    }

    /**
     * Mutable holder filled field by field in queryGameConfigs. package_name is the only field the
     * parser requires.
     */
    public static class GameConfig {
        public boolean sfiEnable;
        public boolean themisEnable;
        public boolean tolbEnable;
        public boolean safrEnable;
        /**
         * 是否可见
         */
        public boolean outsideVisible;
        /**
         * 是否允许Vulkan
         */
        public boolean vulkanEnable;
        /**
         * 画中画Activity
         */
        public String pipActivity;
        /**
         * 黑名单规则
         */
        public Set<String> urlBlockRules;
        public String packageName;
    }

    /**
     * Pairs a package with the set of non-empty strings from its easylists array.
     */
    public static class UrlBlackList {
        public String packageName;
        public Set<String> easylists;

        public UrlBlackList(String packageName, Set<String> easylists) {
            this.packageName = packageName;
            this.easylists = easylists;
        }
    }

    /**
     * updatedAt is kept as the raw server string without parsing, and size is read from
     * easylist.metaData.size.
     */
    public static class EasyList {
        public String name;
        public String updatedAt;
        public String url;
        public long size;

        public EasyList(String name, String updatedAt, String url, long size) {
            this.name = name;
            this.updatedAt = updatedAt;
            this.url = url;
            this.size = size;
        }
    }
}
