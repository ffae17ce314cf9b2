package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import com.github.zagum.switchicon.SwitchIconView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import ja.burhanrashid52.photoeditor.PhotoEditor;

// Forwards photo toolbar clicks to the adapter together with the captured toolbar views.
public final class MediaHandlerAdapterClickListener implements View.OnClickListener {
   private final MediaHandlerAdapter adapter;
   private final PhotoEditor editor;
   private final SwitchIconView iconView1;
   private final SwitchIconView iconView2;
   private final SwitchIconView iconView3;
   private final SwitchIconView iconView4;
   private final SwitchIconView iconView5;
   private final ColorSeekBar colorSeekBar;
   private final View view;

   /**
    * The views are captured when the listener is made, so a click reports these instances even if
    * the toolbar is rebuilt later.
    */
   public MediaHandlerAdapterClickListener(MediaHandlerAdapter adapter, PhotoEditor editor, SwitchIconView iconView1, SwitchIconView iconView2, SwitchIconView iconView3, SwitchIconView iconView4, SwitchIconView iconView5, ColorSeekBar colorSeekBar, View view) {
      this.adapter = adapter;
      this.editor = editor;
      this.iconView1 = iconView1;
      this.iconView2 = iconView2;
      this.iconView3 = iconView3;
      this.iconView4 = iconView4;
      this.iconView5 = iconView5;
      this.colorSeekBar = colorSeekBar;
      this.view = view;
   }

   @Override
   public final void onClick(View clickedView) {
      // Arguments go in constructor order, with the clicked view last so the adapter can tell
      // which control fired.
      this.adapter.onPhotoToolbarClick(this.editor, this.iconView1, this.iconView2, this.iconView3, this.iconView4, this.iconView5, this.colorSeekBar, this.view, clickedView);
   }
}
