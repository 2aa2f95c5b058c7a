/*
 * Update record in which code, name, url, msg and forced are read-only, while file and fileName
 * have setters so they can be set or changed after the record is built.
 */
package com.elleno.onetalk.data;

/**
 * 新版本信息，由更新查询的 JSON 按字段名转换（code、name、url、file、msg、forced）。
 */
public class UpdateInfo {
    private int code;
    private String name;
    private String url;
    private String file;
    private String fileName;
    private String msg;
    private boolean forced;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isForced() {
        return forced;
    }
}
