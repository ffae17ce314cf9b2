/*
 * Builds link previews: it downloads a page's HTML with Ion, extracts a title, description and
 * image list with Jsoup into a SourceContent, and reports the outcome through the
 * LinkPreviewCallback methods, which it forwards to an optional external callback. load guards
 * against invalid and repeated URLs and cancels any earlier request before starting a new one. A
 * second group of methods drives a preview layout: setLayout binds the views, and the render,
 * clear, show and hide methods all dereference those views, so setLayout must be called first.
 * requestUrl is shared between loading and rendering, since the rendered LinkModel takes its URL
 * from it.
 */
package me.melvovio.gh_hookup.util.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.LinkPreviewCallback;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.SourceContent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

@SuppressWarnings("unused")
public class LinkPreview implements LinkPreviewCallback {
    /**
     * Maximum number of images collected per page; -1 means no limit.
     */
    private int imageLimit;
    private Context mContext;
    private LinkPreviewCallback linkPreviewCallback;
    private SourceContent sourceContent;
    private String requestUrl;
    /**
     * Maps a URL to its SourceContent; a present key with a null value is reported as an empty
     * result.
     */
    private Map<String, SourceContent> textCrawlerSources;
    private View layoutLinkPreview, linkPreviewInfo;
    private ImageView linkPreviewImage;
    private ProgressBar linkPreviewProgress;
    private TextView linkPreviewTitle, linkPreviewDescription;
    private LinkModel sourceLinkModel;
    private Future<String> ionRequest;

    public LinkPreview(Context context) {
        imageLimit = 5;
        mContext = context;
        textCrawlerSources = new HashMap<>();
    }

    /**
     * A null or malformed URL clears the current state through cancel rather than raising an
     * error.
     */
    public void load(String requestUrl) {
        if (requestUrl == null || !URLUtil.isValidUrl(requestUrl)) {
            cancel();
            return;
        }

        // Loading the URL already in progress or shown is a no-op, so repeated calls do not
        // restart the request.
        if (this.requestUrl != null && this.requestUrl.equals(requestUrl)) {
            return;
        }

        cancel();

        this.requestUrl = requestUrl;

        // A cached entry is delivered straight to onPostExecute without onPreExecute or a network
        // call.
        if (textCrawlerSources.containsKey(requestUrl)) {
            SourceContent sourceContent = textCrawlerSources.get(requestUrl);
            this.onPostExecute(sourceContent, sourceContent == null);
        } else {
            this.onPreExecute();
            connect();
        }
    }

    /**
     * When a request is still running it is cancelled; otherwise listeners are told directly
     * through onCancel. In both cases the URL, content and future are cleared, so the next load of
     * any URL starts fresh.
     */
    public void cancel() {
        if (ionRequest != null && !ionRequest.isCancelled() && !ionRequest.isDone()) {
            ionRequest.cancel(true);
        } else {
            onCancel();
        }

        this.requestUrl = null;
        this.sourceContent = null;
        this.ionRequest = null;

    }

    private void connect() {
        ionRequest = Ion.with(mContext)
                .load(requestUrl)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36")
                .addHeader("referer", Uri.parse(requestUrl).getHost())
                .asString()
                .success(this::success)
                .fail(this::fail);
    }

    /**
     * Parses the page into a fresh SourceContent; success starts false and only parseTitle can set
     * it true, so a page without a title is reported as empty.
     */
    private void success(String html) {
        // The page's URL is the base for its relative image paths.
        org.jsoup.nodes.Document document = Jsoup.parse(html, requestUrl);
        sourceContent = new SourceContent();
        sourceContent.setSuccess(false);

        parseTitle(document);
        parseDescription(document);
        parseThumbnail(document);

        onPostExecute(sourceContent, !sourceContent.isSuccess());
    }

    /**
     * Takes the title from the first available source in this order: twitter:title, og:title by
     * property, og:title by name, then the title element. For og:title tags the longest trimmed
     * value wins, so "Foo" and "Foo - Site" give "Foo - Site".
     */
    private void parseTitle(org.jsoup.nodes.Document document) {
        String title = "";
        if (document.selectFirst("meta[name='twitter:title']") != null) {
            title = document.selectFirst("meta[name='twitter:title']").attr("content").trim();
        } else if (document.selectFirst("meta[property='og:title']") != null) {
            for (Iterator<Element> it = document.select("meta[property='og:title']").iterator(); it.hasNext(); ) {
                String element = it.next().attr("content").trim();
                if (element.length() > title.length()) {
                    title = element;
                }
            }
        } else if (document.selectFirst("meta[name='og:title']") != null) {
            for (Iterator<Element> it = document.select("meta[name='og:title']").iterator(); it.hasNext(); ) {
                String element = it.next().attr("content").trim();
                if (element.length() > title.length()) {
                    title = element;
                }
            }
        } else if (document.selectFirst("title") != null) {
            title = document.selectFirst("title").text().trim();
        }

        // A non-empty title is the only condition for marking the parse successful.
        if (!TextUtils.isEmpty(title)) {
            sourceContent.setSuccess(true);
        }

        sourceContent.setTitle(title);
    }

    /**
     * Uses the same source order and longest-value rule as parseTitle, ending with the plain
     * description meta tag; an empty description does not affect success.
     */
    private void parseDescription(org.jsoup.nodes.Document document) {
        String description = "";
        if (document.selectFirst("meta[name='twitter:description']") != null) {
            description = document.selectFirst("meta[name='twitter:description']").attr("content").trim();
        } else if (document.selectFirst("meta[property='og:description']") != null) {
            for (Iterator<Element> it = document.select("meta[property='og:description']").iterator(); it.hasNext(); ) {
                String element = it.next().attr("content").trim();
                if (element.length() > description.length()) {
                    description = element;
                }
            }
        } else if (document.selectFirst("meta[name='og:description']") != null) {
            for (Iterator<Element> it = document.select("meta[name='og:description']").iterator(); it.hasNext(); ) {
                String element = it.next().attr("content").trim();
                if (element.length() > description.length()) {
                    description = element;
                }
            }
        } else if (document.selectFirst("meta[name=description]") != null) {
            description = document.selectFirst("meta[name=description]").attr("content").trim();
        }
        sourceContent.setDescription(description);
    }

    /**
     * Collects up to imageLimit image URLs: the twitter, og-property and og-name meta images
     * first, then img src values. Meta values are taken as written, while img sources are resolved
     * to absolute URLs against the page URL.
     */
    private void parseThumbnail(org.jsoup.nodes.Document document) {
        List<String> images = new ArrayList<>();

        if (document.selectFirst("meta[name='twitter:image']") != null && isImagesInLimit(images)) {
            images.add(document.selectFirst("meta[name='twitter:image']").attr("content").trim());
        }
        if (document.selectFirst("meta[property='og:image']") != null && isImagesInLimit(images)) {
            images.add(document.selectFirst("meta[property='og:image']").attr("content").trim());
        }
        if (document.selectFirst("meta[name='og:image']") != null && isImagesInLimit(images)) {
            images.add(document.selectFirst("meta[name='og:image']").attr("content").trim());
        }
        for (Iterator<Element> it = document.select("img").iterator(); it.hasNext(); ) {
            Element content = it.next();

            // The limit is checked before adding, so with a limit of 2 and both twitter and og
            // images present, the img loop stops at once; a limit of 0 collects nothing.
            if (imageLimit != -1 && images.size() >= imageLimit) {
                break;
            }

            // absUrl returns an empty string for a missing or unresolvable src, so such images are
            // skipped.
            if (!TextUtils.isEmpty(content.absUrl("src"))) {
                images.add(content.absUrl("src"));
            }
        }
        sourceContent.setImages(images);
    }

    /**
     * True when unlimited (-1) or the list is still below the limit.
     */
    private boolean isImagesInLimit(List<String> images) {
        return imageLimit == -1 || images.size() < imageLimit;
    }

    private void fail(Exception e) {
        Log.e("LinkPreview", e.toString());
        // Forgotten, so loading the same URL again retries it.
        requestUrl = null;
        onCancel();
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setLinkPreviewCallback(LinkPreviewCallback linkPreviewCallback) {
        this.linkPreviewCallback = linkPreviewCallback;
    }

    public void setImageLimit(int imageLimit) {
        this.imageLimit = imageLimit;
    }

    @Override
    public void onPreExecute() {
        if (linkPreviewCallback != null) {
            linkPreviewCallback.onPreExecute();
        }
    }

    @Override
    public void onPostExecute(SourceContent sourceContent, boolean isNull) {
        if (linkPreviewCallback != null) {
            linkPreviewCallback.onPostExecute(sourceContent, isNull);
        }
    }

    @Override
    public void onCancel() {
        if (linkPreviewCallback != null) {
            linkPreviewCallback.onCancel();
        }
    }

    /**
     * Binds the preview views from the given layout; required before any render, clear, show or
     * hide call.
     */
    public void setLayout(View layout) {
        layoutLinkPreview = layout;
        linkPreviewInfo = layout.findViewById(R.id.link_preview_info);
        linkPreviewProgress = layout.findViewById(R.id.link_preview_progress);
        linkPreviewTitle = layout.findViewById(R.id.link_preview_title);
        linkPreviewDescription = layout.findViewById(R.id.link_preview_description);
        linkPreviewImage = layout.findViewById(R.id.link_preview_image);
    }

    public LinkModel getSourceLinkModel() {
        return sourceLinkModel;
    }

    private void setSourceLinkModel(LinkModel sourceLinkModel) {
        this.sourceLinkModel = sourceLinkModel;
    }

    /**
     * The model's URL is the current requestUrl, and only the first collected image is used as its
     * picture.
     */
    private void sourceContentToLinkModel(SourceContent sourceContent) {
        if (sourceContent == null) {
            return;
        }
        setSourceLinkModel(new LinkModel());
        sourceLinkModel.setTitle(sourceContent.getTitle());
        sourceLinkModel.setDescription(sourceContent.getDescription());
        sourceLinkModel.setUrl(getRequestUrl());
        if (sourceContent.getImages() != null && !sourceContent.getImages().isEmpty()) {
            sourceLinkModel.setImage(sourceContent.getImages().get(0));
        }
    }

    /**
     * Clears the views to their loading state before filling them, so fields the new content lacks
     * do not keep old values.
     */
    public void renderLinkPreview(SourceContent sourceContent) {
        clearLinkPreview();
        sourceContentToLinkModel(sourceContent);
        renderLinkPreview(sourceLinkModel);
    }

    public void renderLinkPreview(LinkModel linkModel) {
        linkPreviewTitle.setText(linkModel.getTitle());
        linkPreviewDescription.setText(linkModel.getDescription());
        // With no image the placeholder set by clearLinkPreview stays; Glide shows the same icon
        // while loading and on failure.
        if (linkModel.getImage() != null) {
            Glide.with(mContext)
                    .load(linkModel.getImage())
                    .error(R.drawable.ic_image_black_24dp)
                    .placeholder(R.drawable.ic_image_black_24dp)
                    .into(linkPreviewImage);
        }
    }

    public void clearLinkPreview() {
        setSourceLinkModel(null);
        linkPreviewTitle.setText(R.string.txt_loading);
        linkPreviewDescription.setText(R.string.txt_loading);
        linkPreviewImage.setImageResource(R.drawable.ic_image_black_24dp);
    }

    public void showLinkPreview() {
        layoutLinkPreview.setVisibility(View.VISIBLE);
        linkPreviewInfo.setVisibility(View.VISIBLE);
        linkPreviewProgress.setVisibility(View.GONE);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so a progress bar left
     * VISIBLE inside a hidden layout does not block this call.
     */
    public void showLinkPreviewProgress() {
        if (linkPreviewProgress.isShown()) {
            return;
        }
        clearLinkPreview();
        linkPreviewProgress.setVisibility(View.VISIBLE);
        layoutLinkPreview.setVisibility(View.VISIBLE);
        linkPreviewInfo.setVisibility(View.GONE);
    }

    /**
     * Returns early when neither the progress nor the info view is on screen. Otherwise it hides
     * the whole layout but leaves the progress bar VISIBLE inside it, so the next
     * showLinkPreviewProgress only has to reveal the layout.
     */
    public void hideLinkPreview() {
        if (!linkPreviewProgress.isShown() && !linkPreviewInfo.isShown()) {
            return;
        }
        clearLinkPreview();
        layoutLinkPreview.setVisibility(View.GONE);
        linkPreviewInfo.setVisibility(View.GONE);
        linkPreviewProgress.setVisibility(View.VISIBLE);
    }
}
