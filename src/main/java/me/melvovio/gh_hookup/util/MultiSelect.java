package me.melvovio.gh_hookup.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state of a list: selected adapter positions with their items, plus a selection-mode
 * flag. The listener hears every toggle, mode change and clear.
 */
public class MultiSelect<T> {

    private final List<Integer> positions = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private boolean inSelectionMode;
    private OnSelectionChangedListener<T> listener;

    public void setSelectionChangedListener(OnSelectionChangedListener<T> listener) {
        this.listener = listener;
    }

    public boolean isInSelectionMode() {
        return inSelectionMode;
    }

    public void setInSelectionMode(boolean inSelectionMode) {
        if (this.inSelectionMode == inSelectionMode) return;
        this.inSelectionMode = inSelectionMode;
        if (listener != null) listener.onSelectionModeChanged(inSelectionMode);
    }

    public boolean isSelected(int position) {
        return positions.contains(position);
    }

    public void toggleSelection(int position, T item) {
        int index = positions.indexOf(position);
        boolean selected = index < 0;
        if (selected) {
            positions.add(position);
            items.add(item);
        } else {
            positions.remove(index);
            items.remove(index);
        }
        if (listener != null) listener.onSelectionChanged(position, item, selected, positions.size());
        // Deselecting the last item ends the selection, as clearing it does.
        if (positions.isEmpty()) clearSelection();
    }

    /**
     * Empties the selection; the selection mode is left to the listener.
     */
    public void clearSelection() {
        positions.clear();
        items.clear();
        if (listener != null) listener.onClearSelection();
    }

    /**
     * A new ArrayList of the selected items, in selection order.
     */
    public List<T> getSelectedItems() {
        return new ArrayList<>(items);
    }

    /**
     * A new, modifiable list of the selected positions, in selection order.
     */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(positions);
    }

    public interface OnSelectionChangedListener<T> {

        void onSelectionChanged(int position, T item, boolean selected, int selectedCount);

        void onSelectionModeChanged(boolean inSelectionMode);

        void onClearSelection();
    }
}
