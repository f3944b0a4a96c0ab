/*
 * A process-wide list of retry beans, shared through a static field.
 */
package com.privilin.hmcp.beans;

import java.util.ArrayList;
import java.util.List;

public class RetryErrorcodeConfig {

    public static List<RetryErrorcodeBean> requestRetryConfigList = new ArrayList<>();

    /**
     * Swaps in a new empty list instead of clearing the old one, so any code still holding the old
     * list keeps its contents.
     */
    public static void reset() {
        requestRetryConfigList = new ArrayList<>();
    }

    public static class RetryErrorcodeBean {
    }
}
