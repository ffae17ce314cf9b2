// Replacement for PhotoEditor's ViewType (the served 3.0.2 does not fit the app's calls): what an edit added.
package ja.burhanrashid52.photoeditor;

public enum ViewType {
    BRUSH_DRAWING, TEXT, EMOJI
}
