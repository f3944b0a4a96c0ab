/*
 * A pair of strings, k and v; ConfigureResult holds lists of them.
 */
package com.privilin.hmcp.beans;

public class CommonMeta {
    public String k;
    public String v;
}
