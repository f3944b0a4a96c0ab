// Stand-in for the common library's tracker (com.tds.common.tracker): where a tracker would send its logs. The
// uploader is not rebuilt, so the settings are taken and dropped.
package com.tds.common.tracker;

import android.content.Context;

public class TdsTrackerConfig {

    public static class Builder {

        public Builder withTrackerType(int trackerType) {
            return this;
        }

        public Builder withAccessKeyId(String accessKeyId) {
            return this;
        }

        public Builder withAccessKeySecret(String accessKeySecret) {
            return this;
        }

        public Builder withEndPoint(String endPoint) {
            return this;
        }

        public Builder withProjectName(String projectName) {
            return this;
        }

        public Builder withLogStore(String logStore) {
            return this;
        }

        public Builder withSdkVersion(int sdkVersion) {
            return this;
        }

        public Builder withSdkVersionName(String sdkVersionName) {
            return this;
        }

        public TdsTrackerConfig build(Context context) {
            return new TdsTrackerConfig();
        }
    }
}
