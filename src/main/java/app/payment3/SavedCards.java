/*
 * Keeps payment cards in memory in two static collections: a flat list for the current user and a
 * map from client key to that client's cards. Nothing here is saved to storage, so the cards live
 * only as long as the process. setCards and setClientCards store the lists they receive without
 * copying them, so later changes made by the caller show up here, and getCards hands out the live
 * list.
 */
package app.payment3;

import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Сохраненные карты, хранятся в оперативной памяти.
 */
public abstract class SavedCards {
    /**
     * Not final, because clearCards and setCards replace the list; a reference taken earlier keeps
     * pointing to the old one.
     */
    public static List<CardForStorage> cards = new ArrayList<>();
    /**
     * Final and cleared in place; each value is the list last set for that client key.
     */
    public static final Map<String, List<CardForStorage>> cardsByClient = new HashMap<>();

    public static void removeCard(CardForStorage card) {
        // Removes the first element equal to the card, or nothing if it is absent.
        cards.remove(card);
    }

    public static void clearCards() {
        cards = new ArrayList<>();
    }

    public static void clearClientCards() {
        cardsByClient.clear();
    }

    public static List<CardForStorage> getAllClientCards() {
        // Merges every client's cards, skipping nulls and cards already added (compared with
        // equals), so a card shared by two clients appears once.
        List<CardForStorage> allCards = new ArrayList<>();
        for (List<CardForStorage> cardList : cardsByClient.values()) {
            for (CardForStorage card : cardList) {
                if (card != null && !allCards.contains(card)) {
                    allCards.add(card);
                }
            }
        }

        return allCards;
    }

    public static List<CardForStorage> getCards() {
        return cards;
    }

    public static int getCardCount() {
        return cards.size();
    }

    /**
     * Always returns a new list, empty for a null or empty key or an unknown client, holding only
     * the cards marked family-available.
     */
    public static List<CardForStorage> getFamilyCards(String clientKey) {
        if (clientKey == null || clientKey.isEmpty()) {
            return new ArrayList<>();
        }

        final List<CardForStorage> clientCards = cardsByClient.get(clientKey);
        if (clientCards != null) {
            final List<CardForStorage> familyCards = new ArrayList<>();
            for (CardForStorage card : clientCards) {
                if (card != null && card.isFamilyAvailable()) {
                    familyCards.add(card);
                }
            }
            return familyCards;
        }

        return new ArrayList<>();
    }

    public static void addCard(CardForStorage card) {
        cards.add(card);
    }

    public static void setCards(List<CardForStorage> value) {
        cards = value;
    }

    public static void setClientCards(String clientKey, List<CardForStorage> value) {
        // Ignores a null or empty key and a null list; otherwise replaces the client's earlier
        // list.
        if (clientKey == null || clientKey.isEmpty() || value == null) {
            return;
        }

        cardsByClient.put(clientKey, value);
    }
}
