// Stand-in for the common library's localisation (com.tds.common.localize): each SDK's texts come from a JSON asset
// {"zh_CN": {key: text}, "en_US": {...}}; the game picks the language, or leaves it to the region.
package com.tds.common.localize;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizeManager {

    /** Language types the game may pick; LANGUAGE_AUTO follows the region (CN: Chinese, else English). */
    public static final int LANGUAGE_AUTO = 0;
    public static final int LANGUAGE_ZH = 1;
    public static final int LANGUAGE_EN = 2;

    private static final Map<String, JSONObject> TEXTS = new ConcurrentHashMap<>();
    private static volatile boolean cn;
    private static volatile int language = LANGUAGE_AUTO;

    public static void configSDKLocalize(String sdk, Context context, String assetFile, boolean isCN) {
        try (InputStream in = context.getAssets().open(assetFile)) {
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            TEXTS.put(sdk, new JSONObject(new String(data, StandardCharsets.UTF_8)));
            cn = isCN;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + assetFile, e);
        }
    }

    public static void changeGameSelectedLanguage(int type) {
        language = type;
    }

    public static String getText(String sdk, String key) {
        boolean zh = language == LANGUAGE_AUTO ? cn : language == LANGUAGE_ZH;
        JSONObject texts = TEXTS.get(sdk);
        return texts == null ? key : texts.optJSONObject(zh ? "zh_CN" : "en_US").optString(key, key);
    }
}
