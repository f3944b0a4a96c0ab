// Stand-in for the common library's X-UA parameters (com.tds.common.net): who is calling (SDK, version, platform,
// device), sent with each API request as a query string value.
package com.tds.common.net;

import android.os.Build;

import com.tds.common.utils.GUIDHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class XUAParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public static XUAParams getCommonXUAParams(String sdk, int versionCode, String versionName) {
        XUAParams xua = new XUAParams();
        xua.params.put("SDK", sdk);
        xua.params.put("SDKVersionCode", String.valueOf(versionCode));
        xua.params.put("SDKVersion", versionName);
        xua.params.put("Platform", "Android");
        xua.params.put("OSVersion", String.valueOf(Build.VERSION.SDK_INT));
        xua.params.put("DeviceId", String.valueOf(GUIDHelper.INSTANCE.getUID()));
        return xua;
    }

    public String getXUAValue() {
        StringBuilder value = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                value.append(value.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return value.toString();
    }
}
