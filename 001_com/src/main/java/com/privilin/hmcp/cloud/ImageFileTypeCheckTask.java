package com.privilin.hmcp.cloud;

import androidx.collection.ArrayMap;

/**
 * Checks images: jpg, jpeg and png by suffix, and JPEG and PNG by the type BitmapFactory reads
 * from the header.
 */
class ImageFileTypeCheckTask extends BaseFileTypeCheckTask {

    private static final ArrayMap<String, String> SUFFIX_MAP = new ArrayMap<>();
    private static final ArrayMap<String, String> HEADER_TYPE_MAP = new ArrayMap<>();

    static {
        SUFFIX_MAP.put("jpg", "jpg");
        SUFFIX_MAP.put("jpeg", "jpeg");
        SUFFIX_MAP.put("png", "png");
        HEADER_TYPE_MAP.put("ffd8ff", "image/jpeg");
        HEADER_TYPE_MAP.put("89504e47", "image/png");
    }

    @Override
    protected ArrayMap<String, String> getFileSuffixMap() {
        return SUFFIX_MAP;
    }

    @Override
    protected ArrayMap<String, String> getFileHeaderTypeMap() {
        return HEADER_TYPE_MAP;
    }
}
