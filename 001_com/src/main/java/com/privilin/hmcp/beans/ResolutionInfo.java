/*
 * One resolution, known only by its string id.
 */
package com.privilin.hmcp.beans;

public class ResolutionInfo {
    public String id;
}
