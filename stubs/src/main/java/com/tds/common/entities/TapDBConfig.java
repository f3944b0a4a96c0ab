// Stand-in for the common library's entities (com.tds.common.entities): settings of the optional TapDB component.
package com.tds.common.entities;

public class TapDBConfig {

    private boolean enable;
    private String channel;
    private String gameVersion;

    public boolean isEnable() {
        return enable;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }
}
