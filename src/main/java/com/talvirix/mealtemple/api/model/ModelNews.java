/*
 * Holds one headline as Gson reads it from a news response: the title, links to the article and
 * its image, the publish time as text, and the nested source. Every field is filled only by
 * deserialization, since there are no setters.
 */
package com.talvirix.mealtemple.api.model;

/**
 * A news headline (the article shape of api/v1/top-headlines).
 */
public class ModelNews {

    private Source source;
    private String title;
    private String url;
    private String urlToImage;
    private String publishedAt;

    public Source getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlToImage() {
        return urlToImage;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    /**
     * Models the nested source object, of which only the name is read.
     */
    public static class Source {
        private String name;

        public String getName() {
            return name;
        }
    }
}
