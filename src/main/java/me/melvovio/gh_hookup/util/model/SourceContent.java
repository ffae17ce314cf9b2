/*
 * Plain holder, with setters and getters, for the result of reading a page: a success flag, a
 * title, a description and a list of images.
 */
package me.melvovio.gh_hookup.util.model;

import java.util.List;

/**
 * What a link preview crawl found on a page.
 */
public class SourceContent {

    private boolean success;
    private String title;
    private String description;
    /**
     * Null until setImages runs, so readers must check it before taking the first image.
     */
    private List<String> images;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
