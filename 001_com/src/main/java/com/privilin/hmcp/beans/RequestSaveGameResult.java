/*
 * An answer telling whether an archive exists and whether play can go on.
 */
package com.privilin.hmcp.beans;

public class RequestSaveGameResult extends BaseResult {
    public boolean hasArchive;
    public boolean ifCanPlay;
}
