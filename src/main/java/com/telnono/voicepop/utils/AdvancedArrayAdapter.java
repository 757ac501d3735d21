package com.telnono.voicepop.utils;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps two lists: the full data set and, while a filter is on, the subset passing that filter.
 * Every position-based call reads whichever list is active, so item counts and notifications must
 * always refer to that one list.
 */
public abstract class AdvancedArrayAdapter<VH extends RecyclerView.ViewHolder, MODEL> extends RecyclerView.Adapter<VH> {

    public interface Filter<MODEL> {
        boolean shouldShowItem(MODEL model);
    }

    private List<MODEL> models = new ArrayList<>();
    private List<MODEL> filteredModels = new ArrayList<>();

    private boolean isFilterEnabled;
    private Filter<MODEL> filter;

    /**
     * @param position - position of model in recycle view
     * @return model at position
     */
    public MODEL getModel(int position) {
        // An index past the end yields null instead of an exception, so callers must handle null.
        // A negative position still throws.
        List<MODEL> models = isFilterEnabled ? filteredModels : this.models;
        if (models.size() <= position) {
            return null;
        }
        return models.get(position);
    }

    /**
     * @return current filtered or not adapters data
     */
    public List<MODEL> getModels() {
        // Returns the live internal list rather than a copy, so changes made by a caller bypass
        // the adapter's notifications.
        return isFilterEnabled ? filteredModels : models;
    }

    /**
     * @return models set into adapter without change by filtering
     */
    public List<MODEL> getNotFilteredModels() {
        return models;
    }

    /**
     * enable filter to fitter displayed data by given filters condition, if no filter was enabled before it will be automatically applied
     *
     * @param filter - object to know which model is fit or not
     */
    public void enableFilter(Filter<MODEL> filter) {
        // do not calculate filtering data if same filter was already enabled
        if (isFilterEnabled && this.filter == filter) {
            return;
        }
        this.filter = filter;

        boolean wasFilterEnabled = this.isFilterEnabled;
        // The flag is set before the empty check, so a filter enabled on an empty adapter still
        // applies to the next replaceModels call.
        isFilterEnabled = true;

        // With no data there is nothing to filter or redraw, so filteredModels keeps its earlier
        // contents until replaceModels runs.
        if (models == null || models.isEmpty()) {
            return;
        }
        // Builds a fresh list and swaps it in, so the active list never holds partial results
        // while filtering runs.
        List<MODEL> filteredModels = new ArrayList<>();
        for (MODEL model : models) {
            if (filter.shouldShowItem(model)) {
                filteredModels.add(model);
            }
        }
        this.filteredModels = filteredModels;
        notifyDataSetChanged();
    }

    /**
     * turn off filter and display all data again
     */
    public void disableFilter() {
        if (!isFilterEnabled) {
            return;
        }

        // The flag is cleared before notifying so the redraw reads the full list. The filtered
        // list is only emptied afterwards.
        isFilterEnabled = false;
        notifyDataSetChanged();
        if (filteredModels != null) {
            filteredModels.clear();
        }
    }

    /**
     * checking is any filter was set to this adapter
     *
     * @return true if filter is set otherwise false
     */
    public boolean isFilterEnabled() {
        return isFilterEnabled;
    }

    @Override
    public int getItemCount() {
        // After replaceModels runs with no filter, filteredModels can be null, so this check keeps
        // the count from throwing.
        return filteredModels == null ? models.size() : (isFilterEnabled ? filteredModels : models).size();
    }

    /**
     * set data for adapter. it will automatically find all changes and update display items if needed
     *
     * @param requestedModels - list of models to apply
     */
    public void replaceModels(List<MODEL> requestedModels) {

        // An empty or null current list gives DiffUtil nothing to compare, so that case takes the
        // plain full-refresh path.
        boolean needRecalculate = models == null || models.isEmpty();

        List<MODEL> tempFilteredModels = null;
        if (isFilterEnabled) {
            // With a filter on, only items passing it are diffed against what is on screen. With
            // no filter this stays null and filteredModels is later set to null.
            tempFilteredModels = new ArrayList<>();
            for (MODEL model : requestedModels) {
                if (filter.shouldShowItem(model)) {
                    tempFilteredModels.add(model);
                }
            }
        }

        if (needRecalculate) {
            // no need to calculate animations
            this.filteredModels = tempFilteredModels;
            this.models = requestedModels;
            notifyDataSetChanged();
            return;
        }

        // Both diff sides must be the lists actually displayed, otherwise the dispatched positions
        // would not match the adapter's rows.
        List<MODEL> currentFilteredModels = isFilterEnabled ? filteredModels : models;
        List<MODEL> newFilteredData = isFilterEnabled ? tempFilteredModels : requestedModels;

        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ArrayedDiffCallback(currentFilteredModels, newFilteredData), detectMoves());

        // The new lists are stored before dispatching because the notify calls make RecyclerView
        // read the adapter's new state.
        filteredModels = tempFilteredModels;
        this.models = requestedModels;

        Timber.d("******** LUC: Dispatch %d -> %d", currentFilteredModels.size(), newFilteredData.size());
        result.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                Timber.d("LUC: Inserted pos: %d cnt:%d", position, count);
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                Timber.d("LUC: Removed pos: %d cnt:%d", position, count);
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                Timber.d("LUC: Moved pos: %d cnt:%d", fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                Timber.d("LUC: Changed pos: %d cnt:%d", position, count);
                notifyItemRangeChanged(position, count, payload);
            }
        });
    }

    /**
     * Subclasses can return false to skip move detection, which makes DiffUtil's work cheaper.
     */
    public boolean detectMoves() {
        return true;
    }

    /**
     * The default treats no items as the same, so the diff removes and reinserts every row.
     * Subclasses should override this with an identity check.
     */
    public boolean areItemsTheSame(MODEL oldModel, MODEL newModel) {
        return false;
    }

    /**
     * Only consulted for items already judged the same. The default false makes every matched item
     * rebind.
     */
    public boolean areContentsTheSame(MODEL oldModel, MODEL newModel) {
        return false;
    }

    /**
     * Bridges DiffUtil's index-based callbacks to the adapter's model-based comparison hooks for
     * one old/new pair of lists.
     */
    private class ArrayedDiffCallback extends DiffUtil.Callback {

        private List<MODEL> current;
        private List<MODEL> arrived;

        ArrayedDiffCallback(List<MODEL> current, List<MODEL> arrived) {
            this.current = current;
            this.arrived = arrived;
        }

        @Override
        public int getOldListSize() {
            return current.size();
        }

        @Override
        public int getNewListSize() {
            return arrived.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return AdvancedArrayAdapter.this.areItemsTheSame(current.get(oldItemPosition), arrived.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return AdvancedArrayAdapter.this.areContentsTheSame(current.get(oldItemPosition), arrived.get(newItemPosition));
        }

    }
}
