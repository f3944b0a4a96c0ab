// Stand-in for the common library's entities (com.tds.common.entities): what components ask for the signed-in account.
package com.tds.common.entities;

import com.tds.common.reactor.Observable;

import java.util.Map;

public interface TapAccountProvider {

    AccessToken getAccessToken();

    Observable<Map<String, String>> getUserInfo();
}
