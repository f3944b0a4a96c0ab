/*
 * Request data carrying only a cid, held here as a string.
 */
package com.privilin.hmcp.beans;

public class PinCodeParameters implements IParameter {
    public String cid;
}
