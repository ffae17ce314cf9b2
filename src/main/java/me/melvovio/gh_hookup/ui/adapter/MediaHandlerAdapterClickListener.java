/*
 * Holds one photo editor, five switch icons, a color seek bar and a brush toolbar view. On every
 * click it passes all of them, plus the clicked view, to the adapter's onPhotoToolbarClick, and it
 * keeps no other state.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import com.github.zagum.switchicon.SwitchIconView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import ja.burhanrashid52.photoeditor.PhotoEditor;

// Forwards photo toolbar clicks to the adapter together with the captured toolbar views.
public final class MediaHandlerAdapterClickListener implements View.OnClickListener {
   private final MediaHandlerAdapter adapter;
   private final PhotoEditor editor;
   private final SwitchIconView btnBrush;
   private final SwitchIconView btnText;
   private final SwitchIconView btnSmiley;
   private final SwitchIconView btnEraser;
   private final SwitchIconView btnBrushColor;
   private final ColorSeekBar colorSeekBar;
   private final View toolbarBrush;

   /**
    * All references are final and fixed here, so one listener instance always reports the same
    * editor and toolbar views, whichever view it is attached to.
    */
   public MediaHandlerAdapterClickListener(MediaHandlerAdapter adapter, PhotoEditor editor, SwitchIconView btnBrush, SwitchIconView btnText, SwitchIconView btnSmiley, SwitchIconView btnEraser, SwitchIconView btnBrushColor, ColorSeekBar colorSeekBar, View toolbarBrush) {
      this.adapter = adapter;
      this.editor = editor;
      this.btnBrush = btnBrush;
      this.btnText = btnText;
      this.btnSmiley = btnSmiley;
      this.btnEraser = btnEraser;
      this.btnBrushColor = btnBrushColor;
      this.colorSeekBar = colorSeekBar;
      this.toolbarBrush = toolbarBrush;
   }

   @Override
   public final void onClick(View clickedView) {
      this.adapter.onPhotoToolbarClick(this.editor, this.btnBrush, this.btnText, this.btnSmiley, this.btnEraser, this.btnBrushColor, this.colorSeekBar, this.toolbarBrush, clickedView);
   }
}
