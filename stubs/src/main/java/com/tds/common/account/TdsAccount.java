// Stand-in for the common library's accounts (com.tds.common.account): an account that signs API requests.
package com.tds.common.account;

public interface TdsAccount<T> {

    String authorization(String method, String url);
}
