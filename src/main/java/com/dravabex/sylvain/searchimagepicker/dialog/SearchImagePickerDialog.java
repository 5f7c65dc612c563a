/*
 * Shows a full-screen dialog for picking an image from a web image search. The user types a query,
 * sees query suggestions under the search bar, runs a search whose results fill a three-column
 * staggered grid, previews one full screen, and confirms it; confirming hands the image URL to the
 * hosting activity and closes the dialog. newInstance stores the arguments and onCreate reads
 * them; onCreateDialog then inflates the layout, runs initViews and then initListeners. The search
 * field and the suggestions list are shared by the listeners, and the list is also held by its
 * adapter, so it is changed in place and then passed through notifySuggestionsChanged.
 */
package com.dravabex.sylvain.searchimagepicker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravabex.sylvain.searchimagepicker.R;
import com.dravabex.sylvain.searchimagepicker.dialog.suggestion.SuggestionAdapter;
import com.dravabex.sylvain.searchimagepicker.scrap.GoogleImageScraper;
import com.dravabex.sylvain.searchimagepicker.scrap.GoogleImageScraperTask;
import com.dravabex.sylvain.searchimagepicker.scrap.SearchImage;
import com.dravabex.sylvain.searchimagepicker.scrap.SuggestQueriesLoader;
import com.dravabex.sylvain.searchimagepicker.ui.PaddingItemDecoration;
import com.dravabex.sylvain.searchimagepicker.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchImagePickerDialog extends DialogFragment {

    /**
     * Bundle keys under which newInstance stores the two values that onCreate requires.
     */
    private static final String EXTRA_IMAGE_SIZE = "EXTRA_IMAGE_SIZE";
    private static final String EXTRA_SEARCH_HINT = "EXTRA_SEARCH_HINT";
    public static final String TAG = SearchImagePickerDialog.class.getSimpleName();

    private GoogleImageScraper.ImageSize imageSize;
    private String searchHint;
    private View loadingView;
    private View searchBar;
    private ImageButton clearButton;
    private ImageButton searchButton;
    private EditText searchEditText;
    private FullScreenImageView fullScreenImageView;
    private SearchImagePickerAdapter adapter;
    private SuggestionAdapter suggestionAdapter;
    private RecyclerView suggestionRecyclerView;
    private List<String> suggestions;
    private SuggestQueriesLoader suggestQueriesLoader;

    private Callback callback;
    /**
     * Last query that was searched or picked from the suggestions, starting empty. The text
     * watcher compares the field against it, so setting the field to this exact value does not
     * start a new suggestion lookup.
     */
    private String search = "";

    public interface Callback {
        void onImageSelected(String imageUrl);
    }

    /**
     * Use this factory to create the dialog: onCreate throws IllegalStateException when either key
     * is missing from the arguments. Because the values live in the fragment arguments, they are
     * still there when the fragment is recreated.
     */
    public static SearchImagePickerDialog newInstance(@NonNull GoogleImageScraper.ImageSize imageSize, @NonNull String searchHint) {
        SearchImagePickerDialog searchImagePickerDialog = new SearchImagePickerDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_IMAGE_SIZE, imageSize);
        bundle.putString(EXTRA_SEARCH_HINT, searchHint);
        searchImagePickerDialog.setArguments(bundle);
        return searchImagePickerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null || !getArguments().containsKey(EXTRA_IMAGE_SIZE) || !getArguments().containsKey(EXTRA_SEARCH_HINT))
            throw new IllegalStateException("Dialog cannot start without imageSize, use newInstance pattern");
        imageSize = (GoogleImageScraper.ImageSize) getArguments().getSerializable(EXTRA_IMAGE_SIZE);
        searchHint = getArguments().getString(EXTRA_SEARCH_HINT);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This overload and the Activity overload below check the same thing. The host must
        // implement Callback, because confirming an image calls it directly; any other host fails
        // fast when attached.
        if (context instanceof Callback) {
            callback = (Callback) context;
        } else
            throw new IllegalStateException("The holding Activity must implement the Callback interface.");
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        } else
            throw new IllegalStateException("The holding Activity must implement the Callback interface.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the dialog does not keep a reference to a host it has left.
        callback = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        Activity context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.sip_dialog_image_search_picker, null);
        // initViews must run first, because initListeners attaches listeners to the views and
        // adapters that initViews creates.
        initViews(view, context);
        initListeners();
        Dialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        // Runs on every resume so the window fills the screen instead of wrapping its content.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // Runs on every resume so that the window fills the screen instead of wrapping its
        // content; the attributes are set before super.onResume().
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(layoutParams);
        super.onResume();
    }

    private void initViews(View view, Context context) {
        searchButton = view.findViewById(R.id.search_button);
        clearButton = view.findViewById(R.id.clear_button);
        loadingView = view.findViewById(R.id.progress_bar);
        fullScreenImageView = view.findViewById(R.id.fullscreen_imageview);
        searchEditText = view.findViewById(R.id.search_edittext);
        searchBar = view.findViewById(R.id.search_bar);
        searchEditText.setHint(searchHint);

        adapter = new SearchImagePickerAdapter();
        int horizontalPadding = context.getResources().getDimensionPixelOffset(R.dimen.sip_default_padding_quarter);
        // Both offsets read the same dimension resource, so the horizontal and vertical values
        // passed to the decoration are equal.
        int verticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.sip_default_padding_quarter);

        RecyclerView imageRecyclerView = view.findViewById(R.id.image_picker_recyclerview);
        imageRecyclerView.setAdapter(adapter);
        imageRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        imageRecyclerView.addItemDecoration(new PaddingItemDecoration(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding));

        // The adapter keeps this same list object. Later clear and addAll calls therefore change
        // what it shows, once notifySuggestionsChanged is called.
        suggestions = new ArrayList<>();
        suggestionAdapter = new SuggestionAdapter(suggestions);
        suggestionRecyclerView = view.findViewById(R.id.suggestion_recycerview);
        suggestionRecyclerView.setAdapter(suggestionAdapter);
        suggestionRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        suggestQueriesLoader = new SuggestQueriesLoader();
    }

    private void initListeners() {
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions are looked up only for non-empty text that differs from search;
                // empty text clears and hides the list. For example, after the suggestion "red
                // fox" is picked, search already equals "red fox", so the setText that follows
                // matches neither branch and no lookup starts.
                if (!s.toString().equals(search) && !TextUtils.isEmpty(s.toString())) {
                    getSuggestions();
                } else if (TextUtils.isEmpty(s.toString())) {
                    suggestions.clear();
                    notifySuggestionsChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds at least one character.
                clearButton.setVisibility(s.toString().length() >= 1 ? View.VISIBLE : View.GONE);
            }
        });

        adapter.setListener(new SearchImagePickerAdapter.Listener() {
            @Override
            public void onImageSelected(SearchImage searchImage) {
                fullScreenImageView.setViewModel(searchImage);
                fullScreenImageView.show();
                // Opening the preview hides the search bar; both preview callbacks below make it
                // visible again.
                searchBar.setVisibility(View.INVISIBLE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        fullScreenImageView.setListener(new FullScreenImageView.Listener() {
            @Override
            public void onImageSelected(String imgUrl) {
                searchBar.setVisibility(View.VISIBLE);
                // callback is non-null while the dialog is attached. The URL goes to the host
                // first, and then the dialog closes.
                callback.onImageSelected(imgUrl);
                dismiss();
            }

            @Override
            public void onDismiss() {
                searchBar.setVisibility(View.VISIBLE);
            }
        });

        suggestionAdapter.setListener(new SuggestionAdapter.Listener() {
            @Override
            public void onSuggestionSelected(String suggestion) {
                // search is assigned before setText, so that the text watcher sees an equal string
                // and skips a suggestion lookup for the query being searched.
                search = suggestion;
                searchEditText.setText(suggestion);
                startSearch();
            }
        });
    }

    private void startSearch() {
        // The steps are: empty and hide the suggestions, show the progress view, hide the
        // keyboard, record the query in search, then start the search task.
        suggestions.clear();
        notifySuggestionsChanged();
        loadingView.setVisibility(View.VISIBLE);
        KeyboardUtils.hideKeyboardFrom(getActivity(), searchEditText);
        search = searchEditText.getText().toString();
        new GoogleImageScraperTask(search, imageSize, new GoogleImageScraperTask.Listener() {
            @Override
            public void onImagesFound(List<SearchImage> images) {
                loadingView.setVisibility(View.INVISIBLE);
                // The returned images replace the whole grid, and the progress view is hidden
                // again.
                adapter.setImages(images);
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }

    private void getSuggestions() {
        // This snapshot is compared with the field when the results arrive. For example, a lookup
        // started for "ca" that returns after the text has become "cat" is dropped, because "ca"
        // is not equal to "cat".
        final String currentSearch = searchEditText.getText().toString();
        suggestQueriesLoader.getSuggestion(getActivity(), currentSearch, new SuggestQueriesLoader.Listener() {
            @Override
            public void onSuggestionsFound(List<String> suggestions) {
                // Ignore results for a query the user has already changed
                if (currentSearch.equals(searchEditText.getText().toString())) {
                    // The callback parameter hides the field, so the field is named through the
                    // outer instance. The list is refilled in place because the adapter holds this
                    // same object.
                    SearchImagePickerDialog.this.suggestions.clear();
                    SearchImagePickerDialog.this.suggestions.addAll(suggestions);
                    notifySuggestionsChanged();
                }
            }
        });
    }

    private void notifySuggestionsChanged() {
        // The list's visibility follows its contents, so the empty list takes up no space.
        if (suggestions.isEmpty())
            suggestionRecyclerView.setVisibility(View.GONE);
        else
            suggestionRecyclerView.setVisibility(View.VISIBLE);

        suggestionAdapter.notifyDataSetChanged();
    }
}
