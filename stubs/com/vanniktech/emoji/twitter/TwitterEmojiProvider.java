// Replacement for emoji-twitter's TwitterEmojiProvider, which the registry does not serve: hands on
// to the served Google emoji set.
package com.vanniktech.emoji.twitter;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public class TwitterEmojiProvider implements EmojiProvider {
    private final EmojiProvider delegate = new GoogleEmojiProvider();

    @Override
    public EmojiCategory[] getCategories() {
        return delegate.getCategories();
    }
}
