package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: PicCodeBean
 * A picture code: the image to show and the id to send back with the typed answer.
 */
public class PicCodeBean {
    private String url;
    private String id;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
