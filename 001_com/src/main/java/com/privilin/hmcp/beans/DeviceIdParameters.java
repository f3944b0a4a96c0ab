/*
 * Request data holding only an int type and an envType string.
 */
package com.privilin.hmcp.beans;

public class DeviceIdParameters implements IParameter {
    public int type;
    public String envType;
}
