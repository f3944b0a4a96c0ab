/*
 * An answer that adds only a sign to the common BaseResult fields.
 */
package com.privilin.hmcp.beans;

public class RequestUpdataUIDResult extends BaseResult {
    public String sign;
}
