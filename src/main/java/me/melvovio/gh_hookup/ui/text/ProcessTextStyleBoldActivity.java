/*
 * Wraps the selected text in asterisks, so "hi" becomes "*hi*", the same as the base.
 */
package me.melvovio.gh_hookup.ui.text;

public class ProcessTextStyleBoldActivity extends ProcessTextStyleActivity {
    @Override
    protected String getReplacementText(final String input) {
        return String.format("*%s*", input);
    }
}
