// Plain stand-in for the sign-in service's SDK (com.taptap.sdk): its regions.
package com.taptap.sdk;

public enum RegionType {
    CN, IO
}
