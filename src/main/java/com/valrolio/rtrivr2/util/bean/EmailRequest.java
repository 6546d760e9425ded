/*
 * A request body with setters only; its two fields are read only through serialization.
 */
package com.valrolio.rtrivr2.util.bean;

/**
 * Body of a mail to the administrator: an HTML content and a title.
 */
public class EmailRequest {

    private String content, title;

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
