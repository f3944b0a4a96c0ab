// Plain stand-in for the sign-in service's SDK (com.taptap.sdk): its settings.
package com.taptap.sdk;

public class LoginSdkConfig {

    public RegionType regionType = RegionType.CN;
}
