package com.privilin.hmcp.beans;

/**
 * A file to upload: the directory path, ending in a separator, and the file name within it.
 */
public class CloudFile {

    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
