/*
 * Rewrites a string by running a compiled regex over it and letting a caller-supplied callback
 * choose each match's replacement, while unmatched text is copied through unchanged.
 */
package me.melvovio.gh_hookup.util;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallbackMatcher {
    private final Pattern pattern;

    public CallbackMatcher(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public String replaceMatches(String string, Callback callback) {
        StringBuffer out = new StringBuffer();
        Matcher matcher = this.pattern.matcher(string);
        while (matcher.find()) {
            String replacement = callback.foundMatch(matcher.toMatchResult());
            // The replacement is read as a pattern, so a literal dollar sign or backslash from the
            // callback needs quoting.
            matcher.appendReplacement(out, replacement);
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public interface Callback {
        String foundMatch(MatchResult result);
    }
}
