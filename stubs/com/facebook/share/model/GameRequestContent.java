// Stand-in for the Facebook SDK's GameRequestContent: what a game request sends, and to whom.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable game request made by Builder; build copies the recipient list into an unmodifiable
 * one, so later changes to the caller's list do not show here, and a null list stays null.
 */
public final class GameRequestContent {
    private final String message;
    private final String title;
    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        title = builder.title;
        recipients = builder.recipients == null ? null : Collections.unmodifiableList(new ArrayList<>(builder.recipients));
        data = builder.data;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getData() {
        return data;
    }

    public static final class Builder {
        private String message;
        private String title;
        private List<String> recipients;
        private String data;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
