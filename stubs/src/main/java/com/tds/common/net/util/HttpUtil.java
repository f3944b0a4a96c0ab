// Stand-in for the common library's URL helpers (com.tds.common.net.util).
package com.tds.common.net.util;

import java.util.Map;

import okhttp3.HttpUrl;

public class HttpUtil {

    public static String buildUrl(String url, Map<String, String> query) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : query.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
