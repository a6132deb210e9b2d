/*
 * Orders ads by one selectable field (title, price, distance or age), breaks ties by
 * case-insensitive title, and flips the sign of the result when descending is set. Callers set the
 * field, the direction and the centre-distance flag through the setters before sorting. The
 * reference postcode is fixed at construction and used only when distances are missing and centre
 * distance is enabled.
 */
package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.Ad;

import java.util.Comparator;

public class AdComparator implements Comparator<Ad> {

    public enum SortField {
        TITLE,
        PRICE,
        DISTANCE,
        AGE
    }

    /**
     * Distance is the sort field until setSortField replaces it.
     */
    private SortField sortField = SortField.DISTANCE;

    private boolean descending;

    private boolean useCenterDistance;

    /**
     * The zip code that each ad's numeric zip code is measured against in the centre-distance
     * fallback.
     */
    private int referencePostcode;

    public AdComparator(int referencePostcode) {
        this.referencePostcode = referencePostcode;
    }
    @Override
    public int compare(Ad lhs, Ad rhs) {
        int compare = 0;
        switch (sortField) {
            case TITLE:
                // Ascending order puts ads with a null title first.
                if (lhs.getTitle() == null && rhs.getTitle() == null) {
                    compare = 0;
                } else if (lhs.getTitle() == null) {
                    compare = -1;
                } else if (rhs.getTitle() == null) {
                    compare = 1;
                } else {
                    compare = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
                break;
            case PRICE:
                // Equal prices leave compare at 0, so the title tie-break below decides their
                // order.
                if (lhs.getPrice() > rhs.getPrice()) {
                    compare = 1;
                } else if (lhs.getPrice() < rhs.getPrice()) {
                    compare = -1;
                }
                break;
            case DISTANCE:
                if (lhs.getDistance() != null && rhs.getDistance() != null) {
                    // Both distances must parse as integers; parseInt throws NumberFormatException
                    // otherwise.
                    int intLhs = Integer.parseInt(lhs.getDistance());
                    int intRhs = Integer.parseInt(rhs.getDistance());
                    if (intLhs > intRhs) {
                        compare = 1;
                    }
                    if (intLhs < intRhs) {
                        compare = -1;
                    }
                } else if (useCenterDistance) {
                    if (Math.abs(lhs.getZipCodeNumber() - referencePostcode) > Math.abs(rhs.getZipCodeNumber() - referencePostcode)) {
                        compare = 1;
                    } else if (Math.abs(lhs.getZipCodeNumber() - referencePostcode) < Math.abs(rhs.getZipCodeNumber() - referencePostcode)) {
                        compare = -1;
                    }
                } else {
                    // Without centre distance, an ad missing a distance sorts after one that has
                    // it.
                    if (lhs.getDistance() == null && rhs.getDistance() == null) {
                        compare = 0;
                    } else if (lhs.getDistance() == null) {
                        compare = 1;
                    } else if (rhs.getDistance() == null) {
                        compare = -1;
                    }
                }
                break;
            case AGE:
                // In ascending order an ad without a created date sorts before one that has it;
                // two dated ads compare chronologically.
                if (lhs.getCreatedDate() == null && rhs.getCreatedDate() == null) {
                    compare = 0;
                } else if (lhs.getCreatedDate() == null && rhs.getCreatedDate() != null) {
                    compare = -1;
                } else if (lhs.getCreatedDate() != null && rhs.getCreatedDate() == null) {
                    compare = 1;
                } else {
                    compare = lhs.getCreatedDate().compareTo(rhs.getCreatedDate());
                }
                break;
            default:

        }
        // Equal entries are ordered by title.
        if (compare==0 && lhs.getTitle() != null && rhs.getTitle() != null) {
            compare = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
        // The negation runs after the title tie-break, so descending order also reverses the title
        // order among otherwise equal ads.
        if (descending) {
            compare *= -1;
        }
        return compare;
    }

    public void setUseCenterDistance(boolean useCenterDistance) {
        this.useCenterDistance = useCenterDistance;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setSortField(SortField sortField) {
        this.sortField = sortField;
    }
}
