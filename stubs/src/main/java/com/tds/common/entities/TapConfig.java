// Stand-in for the common library's entities (com.tds.common.entities): the game's SDK settings.
package com.tds.common.entities;

public class TapConfig {

    /** 1 = CN, 2 = IO. */
    public int regionType = 1;
    public String clientId;
    public String clientSecret;
    public TapDBConfig tapDBConfig;
}
