/*
 * Declares package-private fields named bytes, tag, url, title and fileName, which hide the
 * TaskParams fields of the same names. The overridden accessors use these copies, so the parent's
 * fields stay null. BaseEntity.toString reflects on the runtime class's declared fields, so for
 * this class it lists only these five.
 */
package com.ellaza.elecnorprp.model;

public class ExtendedTaskParams extends TaskParams {
    byte[] bytes;
    String tag;
    String url;
    String title;
    String fileName;

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public byte[] getBytes() {
        return this.bytes;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setTitle(String value) {
        this.title = value;
    }

    @Override
    public void setTag(String value) {
        this.tag = value;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }
}
