/*
 * Renders inline style markers whenever text is set: setText passes non-null text through format,
 * which finds each marker pair with one regex. For each pair it adds a bold, italic or
 * strikethrough span over the inner text and deletes both marker characters. The EmojiTextView
 * superclass then receives the already formatted text.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message text view: shows emoji as images and renders the markers that the text-style actions
 * insert: *bold*, _italic_, ~strike~ (markers only count at word edges, so URLs stay intact).
 */
public class SoulTextView extends EmojiTextView {

    /**
     * The opening marker may not follow a word character or another marker, and must be followed
     * by a non-space. The content is matched lazily and must end on a non-space. The same marker
     * (\1) then closes it and may not be followed by a word character or marker. So "a *b c* d"
     * matches "*b c*", while "snake_case_name" has no match.
     */
    private static final Pattern MARKER = Pattern.compile("(?<![\\w*_~])([*_~])(?=\\S)(.+?)(?<=\\S)\\1(?![\\w*_~])");

    public SoulTextView(Context context) {
        super(context);
    }

    public SoulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null is handed on unchanged; only real text is scanned.
        super.setText(text == null ? null : format(text), type);
    }

    private static CharSequence format(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = MARKER.matcher(text);
        // Matcher indices refer to the original text, but builder shrinks by two characters per
        // handled pair, and removed shifts each match into builder positions. In "*a* _b_" the
        // second match starts at 4 in the text but at 2 in builder.
        int removed = 0;
        while (matcher.find()) {
            int start = matcher.start() - removed, end = matcher.end() - removed;
            char marker = matcher.group(1).charAt(0);
            Object span = marker == '~' ? new StrikethroughSpan()
                    : new StyleSpan(marker == '*' ? Typeface.BOLD : Typeface.ITALIC);
            // The span is set before the deletions, so it shifts with the text when the opening
            // marker is removed.
            builder.setSpan(span, start + 1, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The closing marker is deleted first, so the index start still points at the opening
            // marker for the second delete.
            builder.delete(end - 1, end);
            builder.delete(start, start + 1);
            removed += 2;
        }
        return builder;
    }
}
