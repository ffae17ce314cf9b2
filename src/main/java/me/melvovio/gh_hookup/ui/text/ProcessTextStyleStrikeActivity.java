/*
 * Wraps the selected text in tildes, so "hi" becomes "~hi~".
 */
package me.melvovio.gh_hookup.ui.text;

public class ProcessTextStyleStrikeActivity extends ProcessTextStyleActivity {
    @Override
    protected String getReplacementText(final String input) {
        return String.format("~%s~", input);
    }
}
