/*
 * A toolbar search bar, inflated from view_custom_search, that exposes its state as Rx streams.
 * Visibility changes and clear-button taps go through PublishRelays, while query text and focus
 * come directly from RxBinding. It starts GONE, and making it visible focuses the input and opens
 * the keyboard. The subscriptions that drive the clear button exist only between attach and
 * detach, held in a CompositeDisposable.
 */
package com.telnono.voicepop.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.telnono.voicepop.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

public class ToolbarSearchView extends LinearLayout {

    private EditText inputField;
    private View clearButton;
    private View searchBackground;
    private CompositeDisposable compositeDisposable;
    /**
     * Receives true or false on every setVisibility call. As a relay it never terminates and does
     * not replay earlier values to late subscribers.
     */
    private PublishRelay<Boolean> activationRelay;
    private PublishRelay<Boolean> clearButtonClickRelay;

    public ToolbarSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        activationRelay = PublishRelay.create();
        clearButtonClickRelay = PublishRelay.create();
        initLayout();
    }

    public ToolbarSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activationRelay = PublishRelay.create();
        clearButtonClickRelay = PublishRelay.create();
        initLayout();
    }

    public void setSearchText(String text) {
        inputField.setText(text);
    }

    public String getSearchText() {
        return inputField.getText().toString();
    }

    private void initLayout() {
        View toolbarSearchView = LayoutInflater.from(getContext()).inflate(R.layout.view_custom_search, this, true);

        inputField = toolbarSearchView.findViewById(R.id.sv_edit_text_input);
        clearButton = toolbarSearchView.findViewById(R.id.sv_button_clear);
        searchBackground = toolbarSearchView.findViewById(R.id.search_background);

        setOrientation(HORIZONTAL);
        // Goes through the overridden setVisibility, which is why both constructors create the
        // relays before calling initLayout.
        setVisibility(GONE);
    }

    public void setSearchBackgroundColor(int color) {
        searchBackground.setBackgroundColor(color);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        activationRelay.accept(visibility == View.VISIBLE);
        if (visibility == View.VISIBLE) {
            inputField.requestFocus();
            // Requires the view's context to be an Activity, since the cast throws otherwise.
            KeyboardUtils.showKeyboard((Activity)getContext(), inputField);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Disposes the subscriptions from an earlier attach, so repeated attaches don't stack
        // handlers.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }

        compositeDisposable = new CompositeDisposable();

        compositeDisposable.add(RxView.clicks(clearButton)
                .subscribe((aVoid) -> {
                    // Emptying the text also triggers the text listener below, which hides the
                    // button.
                    inputField.setText("");
                    inputField.clearFocus();
                    clearButtonClickRelay.accept(true);
                }));

        // Uses INVISIBLE rather than GONE, so the clear button keeps its layout space while
        // hidden.
        compositeDisposable.add(RxTextView.afterTextChangeEvents(inputField)
                .map((event) -> event.editable() == null
                        || Strings.isNullOrEmpty(event.editable().toString()))
                .subscribe((isEmpty) -> clearButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE)));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }

        compositeDisposable = null;
    }

    public Observable<Boolean> observeVisible() {
        return activationRelay;
    }

    /**
     * Each call creates a new binding that the caller must dispose, since it is not tied to attach
     * or detach. A null editable maps to "".
     */
    public Observable<String> observeQuery() {
        return RxTextView.afterTextChangeEvents(inputField)
                .map((event) -> {
                    if (event.editable() == null) {
                        return "";
                    } else {
                        return event.editable().toString();
                    }
                });
    }

    public Observable<Boolean> observeFocused() {
        return RxView.focusChanges(inputField);
    }

    /**
     * Emits true on each clear tap, after the field has been emptied and unfocused.
     */
    public Observable<Boolean> observeCleared() {
        return clearButtonClickRelay;
    }
}
