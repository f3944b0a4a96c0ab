/*
 * One named switch; enable is held as a string, not a boolean.
 */
package com.privilin.hmcp.beans;

public class SwitchInfo {
    public String name;
    public String enable;
}
