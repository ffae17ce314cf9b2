/*
 * Wraps the selected text in underscores, so "hi" becomes "_hi_".
 */
package me.melvovio.gh_hookup.ui.text;

public class ProcessTextStyleItalicActivity extends ProcessTextStyleActivity {
    @Override
    protected String getReplacementText(final String input) {
        return String.format("_%s_", input);
    }
}
