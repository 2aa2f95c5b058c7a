/*
 * Immutable pair of a source URL and a destination file path, both set once in the constructor.
 */
package com.elleno.net;

/**
 * 下载队列中的一项：远程地址和保存的本地文件路径。
 */
public class NetReqFile {
    private String url;
    private String file;

    public NetReqFile(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
