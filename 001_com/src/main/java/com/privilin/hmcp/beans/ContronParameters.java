/*
 * Request data: masterId, pin, imeType, the streaming types offered, and the client's ISP,
 * province, city and routingIp.
 */
package com.privilin.hmcp.beans;

import java.util.List;

public class ContronParameters implements IParameter {
    public String masterId;
    public String pin;
    public int imeType;
    public List<String> streamingTypes;
    public String clientISP;
    public String clientProvince;
    public String clientCity;
    public String routingIp;
}
