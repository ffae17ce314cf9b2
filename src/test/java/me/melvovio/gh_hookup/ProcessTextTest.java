/*
 * Checks every activity that answers a plain-text PROCESS_TEXT intent. The package manager query
 * must find exactly as many activities as the marks map holds, which is three. Each one is then
 * started twice with the selected text "hi": once editable, where the expected wrapped text comes
 * from marks, and once read-only, where "hi" must come back as it was sent.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The text-selection tools: one entry each for bold, italic and strike (the base class offers none), selected
 * text comes back wrapped in *, _ or ~; read-only text unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest {

    /**
     * Builds the intent a text-selection toolbar would send to the named activity and runs that
     * activity through its full lifecycle. It then asserts RESULT_OK and returns the activity's
     * result text. The class is loaded by name because the caller only knows each tool from the
     * package manager query.
     */
    private static String process(String tool, boolean readOnly) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), tool)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "hi").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(tool), intent).setup().get();
        // Both the editable and the read-only calls must report RESULT_OK; the two cases differ
        // only in the text handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT);
    }

    @Test
    public void selectedTextComesBackWrappedAndReadOnlyTextUnchanged() throws Exception {
        Map<String, String> marks = new HashMap<>();
        marks.put("ProcessTextStyleBoldActivity", "*hi*");
        marks.put("ProcessTextStyleItalicActivity", "_hi_");
        marks.put("ProcessTextStyleStrikeActivity", "~hi~");
        List<ResolveInfo> tools = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0);
        // An added or missing text-processing filter changes this count and fails here, before any
        // tool is run.
        assertEquals(marks.size(), tools.size());
        for (ResolveInfo tool : tools) {
            String name = tool.activityInfo.name;
            // Keys are simple class names, so the part after the last dot is taken. A name ending
            // in .ProcessTextStyleBoldActivity expects "*hi*". An unlisted name looks up null and
            // fails.
            assertEquals(marks.get(name.substring(name.lastIndexOf('.') + 1)), process(name, false));
            assertEquals("hi", process(name, true));
        }
    }
}
