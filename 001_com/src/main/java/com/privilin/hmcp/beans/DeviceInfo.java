/*
 * The phone's brand, model, OS version and SDK level; toString gives them as fastjson JSON text.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSON;

public class DeviceInfo {
    public String brand;
    public String model;
    public String osVersion;
    public int sdkInt;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
