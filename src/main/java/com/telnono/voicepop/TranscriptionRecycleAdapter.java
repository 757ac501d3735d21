/*
 * Feeds a RecyclerView with a list of transcription models followed by one extra invite row at the
 * end. onBindViewHolder draws each row from its model's fields: date, text, language flag,
 * waveform, playback state and transcription or error state. Live updates from transcript socket
 * events, player events and speed changes first change the model. They then either redraw a
 * visible row's views in place, found through the LinearLayoutManager, or fall back to
 * notifyItemChanged for rows not on screen. Click handlers come in through setters and are handed
 * the bound model.
 */
package com.telnono.voicepop;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.telnono.voicepop.media.PlayerEvent;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.socket.WebSocketEvent;
import com.telnono.voicepop.utils.AdvancedArrayAdapter;
import com.telnono.voicepop.utils.AudioVisualizeProgressView;
import com.telnono.voicepop.utils.AudioWaveUtils;
import com.telnono.voicepop.utils.Callback;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.MaxHeightTextView;
import com.telnono.voicepop.utils.TimeUtils;
import com.uxcam.UXCam;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Positions 0..n-1, where n is super.getItemCount(), map to models, and position n is the invite
 * row. Every model lookup here uses list indexes, so they match adapter positions only for those
 * first n positions.
 */
public class TranscriptionRecycleAdapter extends AdvancedArrayAdapter<RecyclerView.ViewHolder, Transcription> {

    /**
     * getItemViewType returns INVITE_TYPE only for position n, and onCreateViewHolder treats any
     * type other than TRANSCRIPTION_TYPE as an invite row.
     */
    private static final int TRANSCRIPTION_TYPE = 0;
    private static final int INVITE_TYPE = 2;
    private static final byte[] EMPTY_WAVE_AMPLITUDES = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Turns each model's localeGson string into a SupportedLocale every time a row is bound.
     */
    private Gson gson = new Gson();

    private Callback<Transcription> onItemClick;
    private Callback<Transcription> onRefreshImageClick;
    private Callback<Transcription> onLanguageClick;
    private Callback<Transcription> onMoreClick;
    private Callback<Transcription> onPlayClickedListener;
    private Runnable onSpeedClickedListener;
    private Runnable onInviteClick;
    /**
     * Shared by every row's speed label. It stays 0 until setPlayingSpeed is called, so labels
     * read "0.0X" before then.
     */
    private float playingSpeed;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TRANSCRIPTION_TYPE) {
            return new TranscriptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transcription, parent, false));
        } else {
            return new InviteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The invite row only needs its visibility set here, because its button listener is
        // attached once in the InviteViewHolder constructor. The row is hidden while a filter is
        // active.
        if (position == super.getItemCount()) {
            holder.itemView.setVisibility(isFilterEnabled() ? View.GONE : View.VISIBLE);
            return;
        }

        // The cast holds because every position other than n gets TRANSCRIPTION_TYPE.
        final TranscriptionViewHolder viewH = (TranscriptionViewHolder) holder;
        final Transcription model =  getModel(position);

        // Holders are recycled, so the shadow is cleared first. The size callback below puts it
        // back only when the text view reports that its text is cut off at the maximum height.
        viewH.shadowMaxHeight.setBackgroundColor(Color.TRANSPARENT);
        Log.d("DDDDDD1", "GONE: " + model.transcription);

        // The listener is replaced on each bind, so it always logs and styles for the model
        // currently in this holder.
        viewH.textViewTranscription.setOnSizeChanged(restricted -> {
            if (restricted) {
                viewH.shadowMaxHeight.setBackgroundResource(R.drawable.shadow_restricted_text_view);
            } else {
                viewH.shadowMaxHeight.setBackgroundColor(Color.TRANSPARENT);
            }
            Log.d("DDDDDD1", restricted + ": " + model.transcription);
        });

        // A null or empty duration string counts as 0; any other value must parse as an int.
        int duration = Strings.isNullOrEmpty(model.duration) ? 0 : Integer.parseInt(model.duration);

        // While playing, the label shows the elapsed position and the waveform shows progress as a
        // percent. For example, playingPosition 30 with duration 120 gives (30/120)*100 = 25.
        viewH.textViewDuration.setText(TimeUtils.getDurationTimeString(model.isPlaying ? model.playingPosition : duration));
        viewH.progressView.setProgress(model.isPlaying ? (model.playingPosition * 1f / duration) * 100f : 0);
        // model.date is taken as epoch milliseconds by Date(long) and formatted as a short month,
        // day and 24-hour time.
        viewH.textViewDate.setText(new SimpleDateFormat("MMM dd, HH:mm").format(new Date(model.date)));
        viewH.textViewTranscription.setText(Strings.nullToEmpty(model.transcription).trim());
        viewH.textViewConfidence.setVisibility(View.GONE);

        SupportedLocale locale = gson.fromJson(model.localeGson, SupportedLocale.class);
        viewH.textViewLanguage.setText(locale.getEnglishLanguageName());
        Glide.with(viewH.itemView.getContext()).load(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, viewH.itemView.getContext())).into(viewH.imageViewLocale);

        // One listener is shared by the flag image and the language label, so both open the same
        // language action for this model.
        View.OnClickListener onLanguageClick = v -> this.onLanguageClick.callback(model);
        viewH.imageViewLocale.setOnClickListener(onLanguageClick);
        viewH.textViewLanguage.setOnClickListener(onLanguageClick);

        // The speed and play taps go through the null-checked helpers. The language, refresh, text
        // and more taps call their callbacks directly, so those setters must be called before the
        // user can tap.
        viewH.textViewSpeed.setOnClickListener(v -> callListenerIfExists(onSpeedClickedListener));
        viewH.textViewSpeed.setText(floatToStringSpeed(playingSpeed));

        viewH.imagePlay.setOnClickListener(view -> callListenerIfExists(onPlayClickedListener, model));
        viewH.imagePlay.setImageResource(model.isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow);

        // The packed wave data from the model is unpacked into the amplitudes the waveform view
        // draws.
        viewH.progressView.setAmplitudes(AudioWaveUtils.unpackWave(model.wave));

        // The spinner shows only while transcribing, with no error and no text received yet. Once
        // partial text arrives, textTranscribingStatus shows instead.
        viewH.progressBar.setVisibility(model.isTranscribing && !model.isError && Strings.isNullOrEmpty(model.transcription) ? View.VISIBLE : View.GONE);
        // The status text depends only on isError. Errored rows show "Transcribing failed" and the
        // refresh icon, and hide the text and audio controls with INVISIBLE, which keeps their
        // layout space. Rows that are transcribing also hide the audio controls. Finished rows
        // without an error show the player.
        viewH.textStatus.setText(model.isError ? "Transcribing failed" : "Transcribing...");
        viewH.audioLayout.setVisibility(!model.isTranscribing && !model.isError ? View.VISIBLE : View.INVISIBLE);
        viewH.textTranscribingStatus.setVisibility(model.isTranscribing && !Strings.isNullOrEmpty(model.transcription) ? View.VISIBLE : View.GONE);
        viewH.textViewTranscription.setVisibility(!model.isError ? View.VISIBLE : View.INVISIBLE);
        viewH.imageRefresh.setVisibility(model.isError ? View.VISIBLE : View.GONE);
        viewH.imageRefresh.setOnClickListener(v -> onRefreshImageClick.callback(model));
        viewH.textViewTranscription.setOnClickListener(v -> onItemClick.callback(model));
        viewH.imageMore.setOnClickListener(v -> onMoreClick.callback(model));
    }

    @Override
    public int getItemCount() {
        // The extra slot is the invite row, so an empty list still shows one row.
        return super.getItemCount() + 1;
    }

    @Override
    public void enableFilter(Filter<Transcription> filter) {
        super.enableFilter(filter);
        // Rebinds only the last row, which is the invite row, so its visibility follows the new
        // filter state.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public void disableFilter() {
        super.disableFilter();
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemCount() == position ? INVITE_TYPE : TRANSCRIPTION_TYPE;
    }

    public void setOnItemClick(Callback<Transcription> onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnRefreshImageClick(Callback<Transcription> onRefreshImageClick) {
        this.onRefreshImageClick = onRefreshImageClick;
    }

    public void setOnLanguageClick(Callback<Transcription> onLanguageClick) {
        this.onLanguageClick = onLanguageClick;
    }

    public void setOnMoreClick(Callback<Transcription> onMoreClick) {
        this.onMoreClick = onMoreClick;
    }

    public void setOnInviteClick(Runnable onInviteClick) {
        this.onInviteClick = onInviteClick;
    }

    @Override
    public boolean areItemsTheSame(Transcription oldItem, Transcription newItem) {
        // Same-item identity for diffing compares the id fields with ==.
        return oldItem.id == newItem.id;
    }

    @Override
    public boolean areContentsTheSame(Transcription oldItem, Transcription newItem) {
        // Content equality for diffing relies on Transcription.equals.
        return oldItem.equals(newItem);
    }

    /**
     * @param transcription item to be updated
     */
    public void notifyItemChanged(Transcription transcription) {
        // Finds the row by transcriptionId, then by id. If no row matches, it logs a non-fatal
        // report with the full model list and adds the item at the top instead of replacing one.
        int pos = getTranscriptionPosition(transcription);
        if (pos == -1) {
            Crashlytics.logException(new RuntimeException("Can't find transcription: " + transcription.toString() + " Models: " + getModels().toString()));
            addTranscription(transcription);
            return;
        }
        // Puts the passed object into the list in place of the old one before rebinding, so the
        // row draws from the new fields.
        getModels().set(pos, transcription);
        notifyItemChanged(pos);
    }

    /**
     * Two passes: a transcriptionId match wins even if another model appears earlier with the same
     * id. It returns the first index found, or -1.
     */
    public int getTranscriptionPosition(Transcription transcription) {
        int pos = -1;

        for (int i = 0; i < getModels().size(); i++) {
            if (getModels().get(i).transcriptionId == transcription.transcriptionId) {
                pos = i;
                break;
            }
        }

        Log.d("DDDDDD", "Pos " + pos);

        if (pos == -1) {
            for (int i = 0; i < getModels().size(); i++) {
                if (getModels().get(i).id == transcription.id) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Calls equals on each model's audioUUID, so every model in the list needs a non-null
     * audioUUID.
     */
    public int getTranscriptionPosition(String audioUuid) {
        for (int i = 0; i < getModels().size(); i++) {
            if (getModels().get(i).audioUUID.equals(audioUuid)) {
                return i;
            }
        }
        return -1;
    }

    public int getTranscriptionPosition(long transcriptionId) {
        for (int i = 0; i < getModels().size(); i++) {
            if (getModels().get(i).transcriptionId == transcriptionId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New items go to index 0, so the list runs newest first. Notifying position 0 shifts every
     * later row, including the invite row.
     */
    public void addTranscription(Transcription transcription) {
        getModels().add(0, transcription);
        notifyItemInserted(0);
    }

    /**
     * indexOf uses equals, and the item must be in the list for the removal to succeed.
     */
    public void removeTranscription(Transcription transcription) {
        int transcriptionPosition = getModels().indexOf(transcription);
        getModels().remove(transcriptionPosition);
        notifyItemRemoved(transcriptionPosition);
    }

    /**
     * Stores the speed for later binds and rewrites the label on rows already laid out. Rows that
     * are not on screen pick up the new value when they are next bound.
     */
    public void setPlayingSpeed(float playingSpeed, LinearLayoutManager linearLayoutManager) {
        this.playingSpeed = playingSpeed;
        for (int i = 0; i < getModels().size(); i++) {
            View view = linearLayoutManager.findViewByPosition(i);
            if (view != null) {
                // Wraps the existing item view in a temporary holder only to look up its child
                // views. RecyclerView is not told about this holder.
                TranscriptionViewHolder holder = new TranscriptionViewHolder(view);
                holder.textViewSpeed.setText(floatToStringSpeed(playingSpeed));
            }
        }
    }

    /**
     * Finds the row by audioUUID and does nothing if none matches. Otherwise it sets isError and
     * rebinds, which shows the failure text and the refresh icon.
     */
    public void setTranscriptionError(Transcription transcription) {
        int position = -1;
        for (int i = 0; i < getModels().size(); i++) {
            if (getModels().get(i).audioUUID.equals(transcription.audioUUID)) {
                position = i;
                break;
            }
        }

        if (position < 0) return;

        Preconditions.checkArgument(position >= 0, "Can't find transcription");

        getModel(position).isError = true;
        notifyItemChanged(position);
    }

    public void updateTranscription(WebSocketEvent event, LinearLayoutManager linearLayoutManager) {
        int position = -1;

        for (int i = 0; i < getModels().size(); i++) {
            // The event's id string is parsed with Long.parseLong on every loop pass and must be
            // numeric.
            if (getModels().get(i).transcriptionId == Long.parseLong(event.getData().getTranscriptionId())) {
                position = i;
                break;
            }
        }

        if (position == -1) return;

        // The partial transcript is stored first, so a later full rebind shows the same text.
        getModel(position).transcription = event.getData().getTranscript();

        View view = linearLayoutManager.findViewByPosition(position);
        // Rows that are not laid out, or events with empty text, go through a normal rebind. An
        // empty transcript there brings back the spinner instead of the partial-text status.
        if (view == null || Strings.isNullOrEmpty(event.getData().getTranscript())) {
            notifyItemChanged(position);
        } else {
            // This in-place update sets the same views onBindViewHolder would for a row that is
            // transcribing, has no error and has text. It leaves audioLayout unchanged.
            TranscriptionViewHolder holder = new TranscriptionViewHolder(view);
            holder.progressBar.setVisibility(View.GONE);
            holder.textStatus.setText("Transcribing...");
            holder.textTranscribingStatus.setVisibility(View.VISIBLE);
            holder.imageRefresh.setVisibility(View.GONE);
            holder.textViewTranscription.setVisibility(View.VISIBLE);
            holder.textViewTranscription.setText(event.getData().getTranscript());
        }
    }

    public void applyPlayerEvent(PlayerEvent playerEvent, LinearLayoutManager linearLayoutManager) {
        int position = -1;
        for (int i = 0; i < getModels().size(); i++) {
            // Rows are matched by comparing the stored fileName with the name of the player's
            // file.
            if (getModels().get(i).fileName.equals(playerEvent.getFile().getName())) {
                position = i;
                break;
            }
        }
        if (position < 0) return;
        Preconditions.checkArgument(position >= 0, "Can't find transcription");

        // Model state is updated first so any rebind agrees with the direct view changes below.
        // START, PAUSE and STOP only flip isPlaying, while CHANGE_PROGRESS only stores the
        // position.
        switch (playerEvent.getEvent()) {
            case START:
                getModels().get(position).isPlaying = true;
                break;
            case PAUSE:
                getModels().get(position).isPlaying = false;
                break;
            case STOP:
                getModels().get(position).isPlaying = false;
                break;
            case CHANGE_PROGRESS:
                getModels().get(position).playingPosition = playerEvent.getProgress();
                break;
        }

        // Rows not on screen are rebound from the updated model. Visible rows get only the views
        // this event affects.
        View view = linearLayoutManager.findViewByPosition(position);
        if (view == null) {
            notifyItemChanged(position);
        } else {
            TranscriptionViewHolder holder = new TranscriptionViewHolder(view);

            switch (playerEvent.getEvent()) {
                case START:
                    holder.imagePlay.setImageResource(R.drawable.ic_pause_white);
                    break;
                case PAUSE:
                    holder.imagePlay.setImageResource(R.drawable.ic_play_arrow);
                    break;
                case STOP:
                    holder.imagePlay.setImageResource(R.drawable.ic_play_arrow);
                    // On STOP the label goes back to the full duration, which must parse as an
                    // int.
                    holder.textViewDuration.setText(TimeUtils.getDurationTimeString(Integer.parseInt(getModels().get(position).duration)));
                    break;
                case CHANGE_PROGRESS:
                    final int duration = Integer.parseInt(getModels().get(position).duration);
                    holder.textViewDuration.setText(TimeUtils.getDurationTimeString(playerEvent.getProgress()));
                    // Progress is shown as a percent. For example, 45 of a duration of 180 gives
                    // 25.
                    holder.progressView.setProgress((playerEvent.getProgress() * 1f / duration) * 100f);
                    break;
            }
        }
    }

    public void setOnPlayClickedListener(Callback<Transcription> onPlayClickedListener) {
        this.onPlayClickedListener = onPlayClickedListener;
    }

    public void setOnSpeedClickedListener(Runnable onSpeedClickedListener) {
        this.onSpeedClickedListener = onSpeedClickedListener;
    }

    /**
     * Lets a tap do nothing when no callback has been registered.
     */
    private void callListenerIfExists(Callback<Transcription> listener, Transcription model) {
        if (listener == null) return;
        listener.callback(model);
    }

    private void callListenerIfExists(Runnable listener) {
        if (listener == null) return;
        listener.run();
    }

    private String floatToStringSpeed(float speed) {
        // Formats with one decimal and an X suffix, so 1.5f becomes "1.5X". String.format uses the
        // default locale, so the decimal mark can vary.
        return  String.format("%.1fX", speed);
    }

    /**
     * Holds references to a transcription row's child views. It is built by onCreateViewHolder and
     * also made on the fly around already laid-out views by the update methods.
     */
    public class TranscriptionViewHolder extends RecyclerView.ViewHolder {

        TextView textViewDuration;
        TextView textViewDate;
        MaxHeightTextView textViewTranscription;
        View shadowMaxHeight;
        TextView textViewConfidence;
        TextView textViewLanguage;
        ImageView imageViewLocale;
        ImageView imagePlay;
        TextView textViewSpeed;
        TextView textStatus;
        ProgressBar progressBar;
        View audioLayout;
        ImageView imageRefresh;
        ImageView imageMore;
        AudioVisualizeProgressView progressView;
        TextView textTranscribingStatus;

        public TranscriptionViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewDuration = itemView.findViewById(R.id.text_duration);
            textViewDate = itemView.findViewById(R.id.text_date);
            textViewTranscription = itemView.findViewById(R.id.text_transcription);
            // Marks the transcription text view as sensitive in UXCam session recordings.
            UXCam.occludeSensitiveView(textViewTranscription);
            shadowMaxHeight = itemView.findViewById(R.id.shadow_max_height);
            textViewConfidence = itemView.findViewById(R.id.text_confidence);
            textViewLanguage = itemView.findViewById(R.id.tv_language);
            imageViewLocale = itemView.findViewById(R.id.iv_locale);
            imagePlay = itemView.findViewById(R.id.image_play);
            textViewSpeed = itemView.findViewById(R.id.iv_player_speed_text);
            textStatus = itemView.findViewById(R.id.text_status);
            progressBar = itemView.findViewById(R.id.progress_bar);
            audioLayout = itemView.findViewById(R.id.layout_audio);
            imageRefresh = itemView.findViewById(R.id.image_refresh);
            imageMore = itemView.findViewById(R.id.image_more);
            progressView = itemView.findViewById(R.id.ap_waves);
            textTranscribingStatus = itemView.findViewById(R.id.transcribing_status_text);
        }
    }

    public class InviteViewHolder extends RecyclerView.ViewHolder {
        Button button;

        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button_invite_friends);
            // The listener is attached once when the holder is created and calls onInviteClick
            // without a null check, so setOnInviteClick must run before the invite button can be
            // tapped.
            button.setOnClickListener(v -> onInviteClick.run());
        }
    }

}
