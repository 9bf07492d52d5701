/*
 * Holds the SSB container settings that Jackson reads from and writes to JSON: a list of allowed
 * Url entries and a list of bookmark items, each with a name, a Url and three restriction flags.
 * Unknown keys are skipped on reading, null fields are left out on writing, and the root name ssb
 * applies only when the mapper wraps root values.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.ssb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dalvavio.mobilecontrol.server.sophoscontainer.Url;

import java.util.List;

/**
 * SSB container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("ssb")
public class SsbConfiguration {

    /**
     * Stays null when the key is missing, so it is then left out of written JSON; an empty list is
     * still written as an empty array.
     */
    @JsonProperty(value = "allowList", required = false)
    private List<Url> allowList;

    @JsonProperty(value = "bookmarks", required = false)
    private List<BookmarkItem> bookmarks;

    /**
     * Returns the stored list itself, not a copy, so changes made by callers alter this
     * configuration.
     */
    public List<Url> getAllowList() {
        return allowList;
    }

    public void setAllowList(List<Url> allowList) {
        this.allowList = allowList;
    }

    public List<BookmarkItem> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(List<BookmarkItem> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * SSB bookmark item
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BookmarkItem {

        /**
         * A missing name or url stays null and is omitted on writing.
         */
        @JsonProperty(value = "name", required = false)
        private String name;

        @JsonProperty(value = "url", required = false)
        private Url url;

        /**
         * Primitive flags default to false when their key is missing and, unlike null references,
         * are always written.
         */
        @JsonProperty(value = "restrictOpenWith", required = false)
        private boolean restrictOpenWith;

        @JsonProperty(value = "restrictCopyPaste", required = false)
        private boolean restrictCopyPaste;

        @JsonProperty(value = "restrictSavePassword", required = false)
        private boolean restrictSavePassword;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Url getUrl() {
            return url;
        }

        public void setUrl(Url url) {
            this.url = url;
        }

        public boolean isRestrictOpenWith() {
            return restrictOpenWith;
        }

        public void setRestrictOpenWith(boolean restrictOpenWith) {
            this.restrictOpenWith = restrictOpenWith;
        }

        public boolean isRestrictCopyPaste() {
            return restrictCopyPaste;
        }

        public void setRestrictCopyPaste(boolean restrictCopyPaste) {
            this.restrictCopyPaste = restrictCopyPaste;
        }

        public boolean isRestrictSavePassword() {
            return restrictSavePassword;
        }

        public void setRestrictSavePassword(boolean restrictSavePassword) {
            this.restrictSavePassword = restrictSavePassword;
        }
    }
}
