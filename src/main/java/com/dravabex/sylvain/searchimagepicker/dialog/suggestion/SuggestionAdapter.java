/*
 * RecyclerView adapter that shows query strings, one SuggestionItemView per row, and reports a
 * tapped string through Listener. It reads the list passed to its constructor on every count and
 * every bind. The owner can therefore change that list in place and then notify the adapter,
 * rather than giving it a new list.
 */
package com.dravabex.sylvain.searchimagepicker.dialog.suggestion;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    private List<String> suggestions;
    private SuggestionAdapter.Listener listener;

    public SuggestionAdapter(List<String> suggestions) {
        // Only the reference is stored. Changes the owner makes to the list show up after the next
        // notify call.
        this.suggestions = suggestions;
    }

    public interface Listener {
        void onSuggestionSelected(String suggestion);
    }

    public void setListener(SuggestionAdapter.Listener listener) {
        this.listener = listener;
    }

    @Override
    public SuggestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is built in code and not inflated from a row layout here; it spans the parent's
        // width and wraps its content's height.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        SuggestionItemView suggestionItemView = new SuggestionItemView(parent.getContext());
        suggestionItemView.setLayoutParams(lp);
        return new ViewHolder(suggestionItemView);
    }

    @Override
    public void onBindViewHolder(SuggestionAdapter.ViewHolder holder, int position) {
        // The position comes from RecyclerView and is within getItemCount, so it indexes the
        // current list directly.
        holder.suggestionItemView.setViewModel(suggestions.get(position));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private SuggestionItemView suggestionItemView;

        public ViewHolder(SuggestionItemView suggestionItemView) {
            super(suggestionItemView);

            this.suggestionItemView = suggestionItemView;

            // Set once per holder. The position is read at click time, so a recycled holder
            // reports its current item. Clicks do nothing while no listener is set or while the
            // holder has no position (the list is being updated).
            this.suggestionItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onSuggestionSelected(suggestions.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
