// Stand-in for the common library's accounts (com.tds.common.account): signs a request with the MAC token
// (kid, mac_key) of the SDK API server: HMAC-SHA1 over ts, nonce, method, path with query, host and port.
package com.tds.common.account;

import android.util.Base64;

import com.tds.common.entities.AccessToken;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

public class TDSPlatformAccount implements TdsAccount<AccessToken> {

    private final String tokenJson;

    public TDSPlatformAccount(String tokenJson) {
        this.tokenJson = tokenJson;
    }

    @Override
    public String authorization(String method, String url) {
        try {
            AccessToken token = new AccessToken(tokenJson);
            HttpUrl u = HttpUrl.get(url);
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            String nonce = UUID.randomUUID().toString().substring(0, 8);
            String query = u.encodedQuery();
            String text = ts + "\n" + nonce + "\n" + method + "\n" + u.encodedPath() + (query == null ? "" : "?" + query)
                    + "\n" + u.host() + "\n" + u.port() + "\n\n";
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return "MAC id=\"" + token.kid + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\"" + sign + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
