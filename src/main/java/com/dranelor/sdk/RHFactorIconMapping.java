/*
 * Bundles a happiness type, sentiment and icon with the ids that select them; the view scans a
 * list of these.
 */
package com.dranelor.sdk;

public class RHFactorIconMapping {
    RHHappinessType happinessType;
    RHHappinessSentiment sentimentType;
    RHHappinessFactorIconType factorIconType;

    public RHFactorIconMapping(RHHappinessType happinessType, RHHappinessSentiment sentimentType,
                               RHHappinessFactorIconType factorIconType, String[] idList) {
        this.happinessType = happinessType;
        this.sentimentType = sentimentType;
        this.factorIconType = factorIconType;
        this.idList = idList;
    }

    /**
     * Ids match by exact string equality; "DEFAULT" marks a type's fallback entry.
     */
    String[] idList;
}
