/*
 * Declares the backend HTTP API as a Retrofit interface, together with the JSON bodies it sends
 * and receives. Gson serializes the request classes under their @SerializedName keys and fills the
 * response classes, which are read only through getters. Each call returns an RxJava Single, so
 * nothing is sent until it is subscribed, and it then emits one parsed body or an error. Only the
 * audio upload is multipart, and each of its form fields is passed as a raw RequestBody.
 */
package com.telnono.voicepop.socket;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;

import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface NetworkService {

    /**
     * The result is typed as Object, so Gson parses the reply into generic structures rather than
     * a dedicated response class.
     */
    @POST("inapps/android/verify")
    Single<Object> verifySubscription(@Body VerifySubscriptionRequest data);

    @POST("user/register")
    Single<RegisterUserResponse> registerUser(@Body RegisterUserRequest data);

    @Multipart
    @POST("transcriptions/")
    Single<SendAudioFileResponse> sendAudioFileForTranscription(@Part("transcriptionId") RequestBody transcriptionId,
                                                                @Part("duration") RequestBody duration,
                                                                @Part("language") RequestBody language,
                                                                @Part("user") RequestBody user,
                                                                @Part("file\"; filename=\"audio\" ") RequestBody file);

    @GET("user/me")
    Single<GetUserInformationResponse> getUserInformation();


    /**
     * Nests the purchase details under a single "receipt" key, so the posted JSON is an object
     * holding one inner object.
     */
    final class VerifySubscriptionRequest {
        @SerializedName("receipt")
        private Receipt receipt;
        public VerifySubscriptionRequest(Receipt receipt) {
            this.receipt = receipt;
        }

        /**
         * Because subscription is a primitive, Gson always writes it, false included.
         */
        public static class Receipt{
            @SerializedName("packageName")
            String packageName;

            @SerializedName("productId")
            String productId;

            @SerializedName("purchaseToken")
            String purchaseToken;

            @SerializedName("subscription")
            boolean subscription;

            public Receipt(String packageName, String productId, String purchaseToken, boolean subscription) {
                this.packageName = packageName;
                this.productId = productId;
                this.purchaseToken = purchaseToken;
                this.subscription = subscription;
            }
        }

    }


    final class RegisterUserRequest {
        @SerializedName("deviceId")
        private String deviceId;

        public RegisterUserRequest(String deviceId) {
            this.deviceId = deviceId;
        }

    }



    /**
     * Gson sets these private fields by reflection, and any key missing from the reply keeps its
     * default: 0 for the ids and null for the token.
     */
    final class RegisterUserResponse {
        @SerializedName("id")
        private long id;

        @SerializedName("userId")
        private long userId;

        @SerializedName("token")
        private String token;

        public long getId() {
            return id;
        }

        public long getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }
    }


    final class SendAudioFileResponse {
        @SerializedName("transcriptionId")
        private long transcriptionId;

        public long getTranscriptionId() {
            return transcriptionId;
        }
    }

    /**
     * Absent keys leave the counters at 0 and subscriptions at null, so callers of
     * getSubscriptions must handle null as well as an empty list.
     */
    final class GetUserInformationResponse {
        @SerializedName("id")
        private long id;

        @SerializedName("remainingTranscriptions")
        private int remainingTranscriptions;

        @SerializedName("remainingDays")
        private int remainingDays;

        @SerializedName("pops")
        private int pops;

        @SerializedName("subscriptions")
        private ArrayList<GetUserInformationResponse.Subscription> subscriptions;

        public long getId() {
            return id;
        }

        public int getRemainingTranscriptions() {
            return remainingTranscriptions;
        }

        public int getRemainingDays() {
            return remainingDays;
        }

        public int getPops() {
            return pops;
        }

        public ArrayList<Subscription> getSubscriptions() {
            return subscriptions;
        }

        @Override
        public String toString() {
            return "GetUserInformationResponse{" +
                    "id=" + id +
                    ", remainingTranscriptions=" + remainingTranscriptions +
                    ", remainingDays=" + remainingDays +
                    ", pops=" + pops +
                    ", subscriptions=" + subscriptions +
                    '}';
        }

        /**
         * expired defaults to false when the key is missing from an entry.
         */
        public static class Subscription {
            @SerializedName("remoteId")
            private String remoteId;

            @SerializedName("expired")
            private boolean expired;

            public String getRemoteId() {
                return remoteId;
            }

            public boolean isExpired() {
                return expired;
            }

            @Override
            public String toString() {
                return "Subscription{" +
                        "remoteId='" + remoteId + '\'' +
                        ", expired=" + expired +
                        '}';
            }
        }
    }
}
