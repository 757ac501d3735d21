/*
 * Sends app analytics to Amplitude. Each log overload builds a JSON property object, adds the
 * current UXCam session and user recording links to it, and logs the event under the string
 * carried by its EventType constant. User-level properties, such as favourite locales and
 * subscription plan, go through Amplitude Identify calls instead of events. logPermission turns an
 * Android permission name and a PermissionStatus into one of the permission event constants and
 * logs it. Every member is static, and the only state involved lives in the Amplitude and UXCam
 * singletons.
 */
package com.telnono.voicepop.utils;

import android.Manifest;
import android.util.Pair;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.google.common.collect.FluentIterable;
import com.telnono.voicepop.models.SupportedLocale;
import com.uxcam.UXCam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor below means no instance can be made.
 */
public final class AnalyticsManager {

    /**
     * Each constant's toString returns the text passed to its constructor rather than the constant
     * name.
     */
    public enum ApplicationScreen {

        MAIN("main"),
        MEDIA_PICKER("mediaPicker"),
        LOG("log");

        private final String text;

        ApplicationScreen(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Steps of a runtime permission prompt. logPermission uses them to choose the Shown, Allowed
     * or Rejected event for a given permission.
     */
    public enum PermissionStatus {
        /**
         * Permission dialog was shown to user
         */
        SHOWN,
        /**
         * Permission was successfully allowed
         */
        ALLOWED,
        /**
         * User choosen do not allow permission
         */
        REJECTED
    }

    /**
     * The string argument of each constant is what Amplitude receives, because the log methods
     * send event.toString(). Renaming a constant leaves recorded data unchanged, but editing its
     * string starts a separate event series.
     */
    public enum EventType {

        APP_OPENED("appOpened"),
        APP_CLOSED("appClosed"),
        EXTENSION_OPENED("extensionOpened"),
        EXTENSION_CLOSED("extensionClosed"),

        TUTORIAL_SCREEN_SHOWN("tutorialWelcomeScreen"),
        TUTORIAL_COMPLETED("tutorialCompleted"),

        TRANSCRIPTION_COMPLETED("transcriptionCompleted"),
        TRANSCRIPTION_LANGUAGE_CHANGED("transcriptionAppMessageLangChanged"),
        TRANSCRIPTION_EXT_LANGUAGE_CHANGED("transcriptionExtMessageLangChanged"),
        TRANSCRIPTION_DELETED("transcriptionMessageDelete"),

        SETTINGS_CHANGE_LANGUAGE("settingsChangeFavouriteLanguages"),
        SETTINGS_DELETE_ALL_CLICKED("settingsDeleteAllTapped"),
        SETTINGS_DELETE_ALL_CONFIRMED("settingsDeleteAllConfirmed"),

        SETTINGS_SCREEN_SHOWN("settingsScreenShown"),

        PLAYBACK_PLAY("playbackPlay"),
        PLAYBACK_PAUSE(
                "playbackPause"),
        PLAYBACK_SPEED(
                "playbackSpeedUp"),

        EMPTY_STATE_INVITE_CLICK("emptyScreenShareVoicepopTapped"),
        EMPTY_STATE_INVITE_SELECTED("emptyScreenShareMethodSelected"),

        /**
         * These two strings are used as user-property keys by logUserFavoriteLocales rather than
         * being logged as events there.
         */
        USER_FAVORITE_LANGUAGES("favouriteLanguages"),
        USER_FAVORITE_LANGUAGE_COUNT("favouriteLanguageCount"),
        TOTAL_TRANSCRIPTION_LENGTH("totalTranscriptionLength"),
        TOTAL_TRANSCRIPTION_COUNT("totalTranscriptionCount"),
        AUTO_SELECTED_LOCALE_USED("autoSelectedLocaleUsed"),

        WHATS_APP_BUTTON_CLICKED_TUTORIAL("whatsAppButtonClickedTutorial"),
        WHATS_APP_BUTTON_CLICKED_EMPTY_STATE("whatsAppButtonClickedEmptyState"),

        SUBSCRIPTIONS_TRIAL_END("subscriptionTrialend"),
        SUBSCRIPTIONS_OPENED_FROM_EXTENSION("subscriptionExtension"),
        SUBSCRIPTIONS_OPENED_FROM_APP("subscriptionApp"),
        SUBSCRIPTIONS_OPENED_FROM_FULL_SCREEN("subscriptionFullScreen"),
        SUBSCRIPTIONS_OPENED_FROM_SETTINGS("subscriptionSettings"),
        SUBSCRIPTIONS_OPENED_FROM_SETTINGS_UPGRADE("subscriptionUpgrade"),
        SUBSCRIPTIONS_LIST_OPENED("subscriptionView"),
        SUBSCRIPTIONS_SELECT("subscriptionSelect"),
        SUBSCRIPTIONS_SUCCESSFUL("subscriptionSuccessful"),
        /**
         * Used as a user-property key by logUserSubscriptionType.
         */
        SUBSCRIPTIONS_CURRENT_PLAN("subscriptionType"),

        AUTH_SCREEN_SHOWN("authScreenShown"),
        AUTH_COUNTRY_CODE_CHANGED("authCountryCodeChanged"),
        AUTH_SCREEN_SUCCEED("authScreenSuccess"),

        CODE_SCREEN_SHOWN("codeScreenShown"),
        CODE_ENTERED("codeScreenCodeEntered"),
        WRONG_CODE_ENTERED("codeScreenWrongCode"),
        CODE_SCREEN_SUCCEED("codeScreenSuccess"),
        CODE_SCREEN_RESEND_BTN_TOUCHED("codeScreenResendBtnTouched"),
        CODE_SCREEN_CODE_REQUESTED("codeScreenCodeRequested"),

        NAME_SCREEN_SHOWN("nameScreenShown"),
        NAME_SCREEN_SUCCEED("nameScreenSuccess"),

        PHOTO_SCREEN_SHOWN("photoScreenShown"),
        PHOTO_SCREEN_ADD_PHOTO("photoScreenAddPhotoActionSheetShown"),
        PHOTO_ADDING_SKIPPED("photoScreenSkipped"),
        PHOTO_ADDED("photoScreenPhotoAdded"),

        CONNECT_FRIENDS_SCREEN_SHOWN("connectWithFriendsScreenShown"),
        CONNECT_FRIENDS_SCREEN_CONNECT_TOUCHED("connectWithFriendsScreenConnectNowBtnTouched"),
        CONNECT_FRIENDS_SCREEN_LATER_TOUCHED("connectWithFriendsScreenLateBtnTouched"),

        TUTORIAL_CLOSED("tutorialCloseBtnTouched"),
        TUTORIAL_ALLOW_CONTACTS_TOUCHED("tutorialAllowContactsTouched"),
        TUTORIAL_SEND_VOICE_MESSAGE_TOUCHED("tutorialSendVoiceMessageTouched"),
        TUTORIAL_VOICE_TO_TEXT_TOUCHED("tutorialVoiceToTextTouched"),
        TUTORIAL_INVITE_TOUCHED("tutorialInviteTouched"),

        HOLD_TO_RECORD_TIP_SHOWN("holdToRecHintShown"),
        HOLD_TO_RECORD_TIP_BTN_TOUCHED("holdToRecHintBtnTouched"),
        TRANSCRIBE_HINT_SHOWN("transcribeHintShown"),
        TRANSCRIBE_HINT_BTN_TOUCHED("transcribeHintBtnTouched"),
        CHANGE_LANGUAGE_HINT_SHOWN("changeLanguageHintShown"),
        CHANGE_LANGUAGE_HINT_BTN_TOUCHED("changeLanguageHintBtnTouched"),

        INVITE_FRIENDS_SCREEN_SHOWN("inviteFriendsScreenShown"),
        INVITE_FRIENDS_SCREEN_INVITE_TOUCHED("inviteFriendsScreenInviteBtnTouched"),

        LOG_OUT("settingsScreenLogOut"),

        /**
         * Permission events come in Shown, Allowed and Rejected triples per permission.
         * logPermission picks one per call; the DECLINED constants send "Rejected" strings to
         * match PermissionStatus.REJECTED.
         */
        CONTACTS_PERMISSION_SHOWN("allowContactsShown"),
        CONTACTS_PERMISSION_ALLOWED("allowContactsAllowed"),
        CONTACTS_PERMISSION_DECLINED("allowContactsRejected"),

        MIC_PERMISSION_SHOWN("allowMicShown"),
        MIC_PERMISSION_ALLOWED("allowMicAllowed"),
        MIC_PERMISSION_DECLINED("allowMicRejected"),

        CAMERA_PERMISSION_SHOWN("allowCameraShown"),
        CAMERA_PERMISSION_ALLOWED("allowCameraAllowed"),
        CAMERA_PERMISSION_DECLINED("allowCameraRejected"),

        WRITE_PERMISSION_SHOWN("allowWriteShown"),
        WRITE_PERMISSION_ALLOWED("allowWriteAllowed"),
        WRITE_PERMISSION_DECLINED("allowWriteRejected"),

        VOICE_RECORDING_STARTED("voiceRecStarted"),
        VOICE_RECORDING_FINISHED("voiceRecFinished"),
        VOICE_RECORDING_CANCELED("voiceRecCanceled"),
        VOICE_RECORDING_SENT("voiceRecSent"),
        VOICE_RECORDING_DELIVERED("voiceRecDelivered"),
        VOICE_RECORDINGS_ENDING_FAILED("voiceRecSentFailed"),

        MIC_BUTTON_TOUCHED("micButtonTouch"),

        SEND_TO_SCREEN_SHOWN("sendToShown"),
        SEND_TO_SHARE_BUTTON_TOUCHED("sendToShareBtnTouched"),
        SEND_TO_SEND_BUTTON_TOUCHED("sendToSendBtnTouched"),
        SEND_TO_SEARCH_BUTTON_TOUCHED("sendToSearchBtnTouched"),
        SEND_TO_CLOSE_BUTTON_TOUCHED("sendToCloseBtnTouched"),
        SEND_TO_EXT_USER_SELECTED("sendToExt_userSelected"),

        MESSAGE_SENT("messageSent"),

        PLAYER_STARTED("playerStarted"),
        PLAYER_LOG_ITEM_PLAY_BUTTON_TOUCHED("playerLogItemPlayBtnTouched"),
        PLAYER_LOG_ITEM_REPLY_PLAY_BUTTON_TOUCHED("playerLogItemReplyPlayBtnTouched"),
        PLAYER_SONTACT_SELECTION_PLAY_BUTTON_TOUCHED("playerContactSelectionScrPlayBtnTouched"),
        PLAYER_AUTO_PLAY_NEXT_MESSAGE("playerNextMessageAutoPlay"),
        PLAYER_REWIND_BUTTON_TOUCHED("playerRewindBtnTouched"),
        PLAYER_SPEED_BUTTON_TOUCHED("playerSpeedBtnTouched"),
        PLAYER_TRANSCRIBE_BUTTON_TOUCHED("playerTranscribeBtnTouched"),
        PLAYER_TRANSCRIBE_BUTTON_CHOOSE_LANGUAGE_TOUCHED("playerTranscribeChooseLanguageBtnTouched"),
        PLAYER_TRANSCRIPTION_STARTED("playerTranscriptionStarted"),
        PLAYER_TRANSCRIPTION_END("playerTranscriptionEnd"),
        PLAYER_HIDE_TEXT_BUTTON_TOUCHED("plyerHideTextBtnTouched"),
        PLAYER_CHANGE_LANGUAGE_BUTTON_TOUCHED("playerChangeLanguageBtnTouched"),
        PLAYER_LANGUAGE_PICKER_CANCEL_BUTTON_TOUCHED("languagePickerCancelBtnTouched"),
        PLAYER_LANGUAGE_PICKER_LANGUAGE_CHOSEN("languagePickerLanguageChosen"),

        MAIN_SCREEN_SHOWN("mainScreenShown"),
        MAIN_SCREEN_OPEN_CONTACT("mainScreenContactCellTouched"),
        MAIN_SCREEN_CELL_OPTION_REVEALED("mainScreenCellOptionRevealed"),
        MAIN_SCREEN_PIN_OCCURRED("mainScreenPinOccured"),
        MAIN_SCREEN_MAKE_READ_OCCURRED("mainScreenMakeReadOccured"),
        MAIN_SCREEN_PROFILE_BUTTON_TOUCHED("profileTouched"),
        MAIN_SCREEN_PLUS_BUTTON_TOUCHED("plusBtnTouched"),
        MAIN_SCREEN_INVITE_FRIENDS_BUTTON_TOUCHED("mainScreenInviteFriendsBtnTouched"),

        LOG_SCREEN_SHOWN("logScreenShown"),
        LOG_SCREEN_PROFILE_BUTTON_TOUCHED("logScreenProfileButtonTouched"),
        LOG_SCREEN_REPLY_TRIGGERED("logScreenReplyTriggered"),
        LOG_SCREEN_REPLY_REMOVED("logScreenReplyRemoved"),

        MESSAGE_OPTION_REVEALED("messageOptionRevealed"),
        ACTION_FORWARD_TOUCHED("actionForwardTouched"),
        ACTION_SHARE_TOUCHED("actionShareTouched"),
        ACTION_MARK_AS_UNREAD("actionMarkAsUnread"),
        ACTION_MARK_AS_READ("actionMarkAsRead"),
        ACTION_DELETE_TOUCHED("actionDeleteTouched"),

        SETTINGS_SCREEN_PHOTO_TOUCHED("settingsScreenPhotoTouched"),
        SETTINGS_SCREEN_INVITE_CELL_TOUCHED("settingsScreenInviteBtnTouched"),
        SETTINGS_SCREEN_SEND_FEEDBACK_CELL_TOUCHED("settingsScreenSendFeedbackBtnTouched"),
        SETTINGS_SCREEN_LOG_OUT_TOUCHED("settingsScreenLogOutTouched"),
        SETTINGS_SCREEN_LOG_OUT_DIALOG("settingsScreenLogOutDialog"),
        SETTINGS_SCREEN_PHOTO_CHANGED("settingsScreenPhotoChanged"),
        SETTINGS_SCREEN_LANGUAGE_CHANGED("transcriptionLanguageHasChanged"),

        FOREIGN_PROFILE_USER_PIC_TOUCHED("foreignProfileUserPicTouched"),
        FOREIGN_PROFILE_SCREEN_SHOW("chatDetailsScreenShow"),
        NEW_CHAT_INVITE_USER_BTN_TOUCHED("newChatInviteUserBtnTouched");

        /**
         * Text sent to Amplitude for this event.
         */
        private final String text;

        EventType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private AnalyticsManager() {
    }

    /**
     * uid is a String, so this resolves to String.valueOf(Object): a null uid becomes the text
     * "null" instead of being passed through as null.
     */
    public static void setUser(final String uid) {
        Amplitude.getInstance().setUserId(String.valueOf(uid));
    }

    /**
     * Logs the event with no caller properties; the property object still carries the two UXCam
     * links.
     */
    public static void log(EventType event) {
        JSONObject eventProperties = new JSONObject();
        putUxCamTag(eventProperties);
        Amplitude.getInstance().logEvent(event.toString(), eventProperties);
    }

    /**
     * Each pair becomes one JSON property, in argument order, so a later pair with the same key
     * overwrites an earlier one. A pair that JSONObject rejects, such as a null key or a NaN or
     * infinite number, is printed and skipped, and the remaining pairs are still sent.
     */
    @SafeVarargs
    public static void log(EventType event, Pair<String, Object>... params) {
        JSONObject eventProperties = new JSONObject();
        for (Pair<String, Object> param : params) {
            try {
                eventProperties.put(param.first, param.second);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Added after the caller's pairs, so the UXCam links replace any caller property that uses
        // the same key.
        putUxCamTag(eventProperties);

        Amplitude.getInstance().logEvent(event.toString(), eventProperties);
    }

    /**
     * Adds the UXCam keys to the caller's own JSONObject, so the caller's object is changed by
     * this call. A null params fails inside putUxCamTag before anything is logged.
     */
    public static void log(EventType event, JSONObject params) {
        putUxCamTag(params);

        Amplitude.getInstance().logEvent(event.toString(), params);
    }

    /**
     * Logs the settings-change event first, then sets two user properties in one Identify call.
     * One is the locale list as the bracketed, comma-separated text produced by
     * FluentIterable.toString; the other is the number of locales. The iterable is walked once for
     * the text and again for the count, so it must support being iterated more than once.
     */
    public static void logUserFavoriteLocales(Iterable<SupportedLocale> locales) {
        AnalyticsManager.log(EventType.SETTINGS_CHANGE_LANGUAGE);
        Identify identify = new Identify()
                .set(EventType.USER_FAVORITE_LANGUAGES.toString(),
                        FluentIterable.from(locales)
                                .transform(locale -> locale.getLocale())
                                .toString())
                .set(EventType.USER_FAVORITE_LANGUAGE_COUNT.toString(),
                        FluentIterable.from(locales).size());
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Only sets the plan name as a user property; no event is logged.
     */
    public static void logUserSubscriptionType(String subscriptionName) {
        Identify identify = new Identify().set(EventType.SUBSCRIPTIONS_CURRENT_PLAN.toString(), subscriptionName);
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Writes both recording links under fixed keys. Both puts share one try block, so if the first
     * put throws, the second link is never added and the event goes out without either.
     */
    private static void putUxCamTag(JSONObject object) {
        try {
            object.put("UXCam: Session Recording link", UXCam.urlForCurrentSession());
            object.put("UXCam: User Recording link", UXCam.urlForCurrentUser());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switching on a String means a null permission throws NullPointerException. A permission
     * other than the four matched here logs nothing. A null status throws as well, but only when
     * the permission matched. Example: RECORD_AUDIO with REJECTED logs MIC_PERMISSION_DECLINED,
     * which is sent as "allowMicRejected".
     */
    public static void logPermission(String permission, PermissionStatus status) {
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                switch (status) {
                    case SHOWN:
                        AnalyticsManager.log(AnalyticsManager.EventType.MIC_PERMISSION_SHOWN);
                        break;
                    case ALLOWED:
                        AnalyticsManager.log(AnalyticsManager.EventType.MIC_PERMISSION_ALLOWED);
                        break;
                    case REJECTED:
                        AnalyticsManager.log(AnalyticsManager.EventType.MIC_PERMISSION_DECLINED);
                        break;
                }
                break;
            // READ_CONTACTS maps to the CONTACTS_* triple.
            case Manifest.permission.READ_CONTACTS:
                switch (status) {
                    case SHOWN:
                        AnalyticsManager.log(AnalyticsManager.EventType.CONTACTS_PERMISSION_SHOWN);
                        break;
                    case ALLOWED:
                        AnalyticsManager.log(AnalyticsManager.EventType.CONTACTS_PERMISSION_ALLOWED);
                        break;
                    case REJECTED:
                        AnalyticsManager.log(AnalyticsManager.EventType.CONTACTS_PERMISSION_DECLINED);
                        break;
                }
                break;
            // WRITE_EXTERNAL_STORAGE maps to the WRITE_* triple.
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                switch (status) {
                    case SHOWN:
                        AnalyticsManager.log(AnalyticsManager.EventType.WRITE_PERMISSION_SHOWN);
                        break;
                    case ALLOWED:
                        AnalyticsManager.log(AnalyticsManager.EventType.WRITE_PERMISSION_ALLOWED);
                        break;
                    case REJECTED:
                        AnalyticsManager.log(AnalyticsManager.EventType.WRITE_PERMISSION_DECLINED);
                        break;
                }
                break;
            // CAMERA maps to the CAMERA_* triple.
            case Manifest.permission.CAMERA:
                switch (status) {
                    case SHOWN:
                        AnalyticsManager.log(AnalyticsManager.EventType.CAMERA_PERMISSION_SHOWN);
                        break;
                    case ALLOWED:
                        AnalyticsManager.log(AnalyticsManager.EventType.CAMERA_PERMISSION_ALLOWED);
                        break;
                    case REJECTED:
                        AnalyticsManager.log(AnalyticsManager.EventType.CAMERA_PERMISSION_DECLINED);
                        break;
                }
                break;
        }
    }

}
