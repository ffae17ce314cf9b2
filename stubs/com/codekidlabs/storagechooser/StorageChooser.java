// Replacement for StorageChooser, which the registry does not serve: a dialog listing the folders of a directory
// (starting at the predefined path, else external storage) that the user browses and selects; reports the path.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {
    private final Builder options;
    private final List<String> names = new ArrayList<>();
    private OnSelectListener listener;
    private File dir;
    private TextView header;
    private ArrayAdapter<String> adapter;

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private StorageChooser(Builder options) {
        this.options = options;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        Activity activity = options.activity;
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        header = new TextView(activity);
        header.setPadding(pad, pad / 2, pad, pad / 2);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                open("..".equals(names.get(position)) ? dir.getParentFile() : new File(dir, names.get(position))));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(options.title).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) listener.onSelect(dir.getAbsolutePath());
                });
        if (options.addFolder) builder.setNeutralButton("+", null);
        AlertDialog dialog = builder.show();
        // set after show, so that the button does not close the dialog
        if (options.addFolder) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> addFolder());
        open(options.path != null ? new File(options.path) : Environment.getExternalStorageDirectory());
    }

    private void open(File directory) {
        dir = directory;
        names.clear();
        if (directory.getParentFile() != null) names.add("..");
        File[] folders = directory.listFiles(f -> f.isDirectory() && (options.hidden || !f.isHidden()));
        if (folders != null) {
            Arrays.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File folder : folders) names.add(folder.getName());
        }
        adapter.notifyDataSetChanged();
        header.setText(!options.memoryBar ? directory.getPath() : directory.getPath() + "\n"
                + Formatter.formatShortFileSize(options.activity, directory.getFreeSpace()) + " / "
                + Formatter.formatShortFileSize(options.activity, directory.getTotalSpace()));
    }

    private void addFolder() {
        EditText name = new EditText(options.activity);
        name.setSingleLine();
        new AlertDialog.Builder(options.activity).setTitle("+").setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    File folder = new File(dir, name.getText().toString().trim());
                    if (folder.mkdirs()) open(folder);
                }).show();
    }

    public static class Builder {
        private Activity activity;
        private boolean memoryBar;
        private boolean addFolder;
        private boolean hidden;
        private String path;
        private String title;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** The dialog is shown on the activity. */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            // The manager is ignored in this stub, while the library shows its chooser as a dialog
            // fragment on this manager.
            return this;
        }

        /** Shows the free and total space of the folder. */
        public Builder withMemoryBar(boolean memoryBar) {
            this.memoryBar = memoryBar;
            return this;
        }

        public Builder allowAddFolder(boolean addFolder) {
            this.addFolder = addFolder;
            return this;
        }

        /** Browsing is always free. */
        public Builder allowCustomPath(boolean customPath) {
            return this;
        }

        /** Only folders are chosen, one at a time. */
        public Builder setType(String type) {
            // The type argument is ignored in this stub, while the library uses it to choose
            // between a folder chooser and a file picker.
            return this;
        }

        /**
         * Has no effect in this stub, which offers only a single selection anyway; in the library
         * it turns off picking several items.
         */
        public Builder disableMultiSelect() {
            return this;
        }

        public Builder withPredefinedPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setDialogTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder showHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }
}
