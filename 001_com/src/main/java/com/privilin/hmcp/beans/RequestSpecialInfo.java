/*
 * Request data with an int type, the client's ISP, province, city and routingIp, and the demo test
 * switch with its two ids.
 */
package com.privilin.hmcp.beans;

public class RequestSpecialInfo implements IParameter {
    public int type;
    public String clientISP;
    public String clientProvince;
    public String clientCity;
    public String routingIp;
    public boolean demoTest;
    public int demoTestInterfaceId;
    public int demoTestInstanceId;
}
