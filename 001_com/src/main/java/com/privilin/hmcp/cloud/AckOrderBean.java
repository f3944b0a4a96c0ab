/*
 * Holds a server acknowledgement whose type, code and message are kept as strings. The checks
 * parse the code on each call and sort it into ready (0), success (1), off (-1) or error (any
 * other number). A code that fails to parse, null included, counts as off.
 */
package com.privilin.hmcp.cloud;

public class AckOrderBean {

    //文件上传成功
    private static final int FILE_UPLOAD_SUCCESS = 1;
    //文件即将开始上传
    private static final int FILE_UPLOAD_READY = 0;
    //文件还处于下线状态
    private static final int FILE_UPLOAD_OFF = -1;
    //文件次数限制
    private static final int FILE_COUNT_LIMIT = 10001;
    //文件大小限制
    private static final int FILE_SIZE_LIMIT = 10002;
    //文件type不支持
    private static final int FILE_TYPE_NO_SUPPORT = 10003;
    //文件md5匹配失败
    private static final int FILE_MD5_ERROR = 10004;
    //文件大小不一致
    private static final int FILE_SIZE_ERROR = 10005;
    //文件type不一致
    private static final int FILE_TYPE_ERROR = 10006;
    //文件bid有问题
    private static final int FILE_BID_ERROR = 10007;
    //文件cid有问题
    private static final int FILE_CID_ERROR = 10008;

    public String type;
    public String code;
    public String message;

    boolean isUploadReady() {
        return getCode() == FILE_UPLOAD_READY;
    }

    boolean isUploadSuccess() {
        return getCode() == FILE_UPLOAD_SUCCESS;
    }

    /**
     * Off is left out, so a code that does not parse is never an error. For example, "10003" gives
     * true and "abc" gives false.
     */
    boolean isError() {
        int code = getCode();
        return code != FILE_UPLOAD_READY && code != FILE_UPLOAD_SUCCESS
                && code != FILE_UPLOAD_OFF;
    }

    /**
     * True only for -1, 10007 and 10008. The other 1000x codes give false.
     */
    boolean isEnable() {
        int code = getCode();
        return code == FILE_BID_ERROR || code == FILE_CID_ERROR || code == FILE_UPLOAD_OFF;
    }

    private int getCode() {
        int c;
        try {
            c = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // The fallback makes unparsable input count as off in all four checks.
            c = FILE_UPLOAD_OFF;
            e.printStackTrace();
        }
        return c;
    }
}
