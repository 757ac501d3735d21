/*
 * Holds one subscription plan for display: its duration label, price text, currency, extra price
 * line, discount flag and percent, and whether the user already has it. The constructor sets all
 * seven fields, the getters only read them, and equals, hashCode and toString all cover the same
 * seven fields.
 */
package com.telnono.voicepop.subscription;

import java.util.Objects;

public class SubscriptionDetails {
    String duration;
    String price;
    String currency;
    String priceDetails;
    /**
     * The discount flag and percent are set independently: the list fragment builds the Annual
     * plan with true and the repository's sale percent, and the Monthly plan with false and 0.
     */
    boolean hasDiscount;
    int discountPercent;
    /**
     * In the list fragment, the Annual plan takes this from isHasYearTranscription and the Monthly
     * plan from hasSubscriptions.
     */
    boolean isActive;

    public SubscriptionDetails(String duration, String price, String currency, String priceDetails, boolean hasDiscount,
                               int discountPercent, boolean isActive) {
        this.duration = duration;
        this.price = price;
        this.currency = currency;
        this.priceDetails = priceDetails;
        this.hasDiscount = hasDiscount;
        this.discountPercent = discountPercent;
        this.isActive = isActive;
    }

    public String getDuration() {
        return duration;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceDetails() {
        return priceDetails;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        SubscriptionDetails that = (SubscriptionDetails) o;
        // The primitive fields are compared first and the strings through Objects.equals, so two
        // null strings count as equal instead of throwing.
        return hasDiscount == that.hasDiscount &&
                discountPercent == that.discountPercent &&
                isActive == that.isActive &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(price, that.price) &&
                Objects.equals(currency, that.currency) &&
                Objects.equals(priceDetails, that.priceDetails);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(duration, price, currency, priceDetails, hasDiscount, discountPercent, isActive);
    }

    @Override
    public String toString() {
        return "SubscriptionDetails{" +
                "duration='" + duration + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", priceDetails='" + priceDetails + '\'' +
                ", hasDiscount=" + hasDiscount +
                ", discountPercent=" + discountPercent +
                ", isActive=" + isActive +
                '}';
    }

}
