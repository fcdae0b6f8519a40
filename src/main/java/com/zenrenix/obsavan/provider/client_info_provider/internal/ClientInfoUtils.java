/*
 * Static helpers over lists of ClientInfo accounts. They convert saved addresses to and from
 * favourites, filter and order the accounts offered to the user, look up family accounts, and
 * reset each account's stored payment choices through the PaymentManager singleton. The list
 * helpers treat a null list as empty and skip null entries, except copyClientInfos, which calls
 * methods on every element. applyPaymentDefaults does nothing until VtmCityManager has a selected
 * key.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.vtm.selection.VtmCityManager;

public abstract class ClientInfoUtils {

    /**
     * Builds one favourite per non-null history entry, in order, and returns an empty list for
     * null or empty input. The name is cleared on the intermediate address and given to the
     * favourite instead, so the label sits on the favourite and not on its address.
     */
    public static List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> history) {
        List<ClientInfo.Favourite> favourites = new ArrayList<>();

        if (history != null && !history.isEmpty()) {
            for (HistoryAddress historyAddress : history) {
                if (historyAddress != null) {
                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(historyAddress);
                    addressBeforeCreating.setName(null);

                    AddressAfterCreating addressAfterCreating = new AddressAfterCreating(addressBeforeCreating, true);
                    ClientInfo.Favourite favourite = new ClientInfo.Favourite(addressAfterCreating, historyAddress.getName());
                    favourites.add(favourite);
                }
            }
        }

        return favourites;
    }

    /**
     * Returns a new list holding every input element in the same order, whichever branch runs. A
     * null input gives an empty list, and a null element throws because its methods are called
     * first.
     */
    public static List<ClientInfo> copyClientInfos(List<ClientInfo> clientInfos) {
        List<ClientInfo> clients = new ArrayList<>();

        if (clientInfos != null) {
            for (ClientInfo clientInfo : clientInfos) {
                if (clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseless()) {
                    clients.add(clientInfo);
                } else {
                    clients.add(clientInfo);
                }
            }
        }

        return new ArrayList<>(clients);
    }

    /**
     * Serializes with a default Gson into a string and parses it back into a JSON tree, so Gson's
     * default rules apply, such as leaving out null fields.
     */
    public static JsonObject toJsonObject(ChangeEmployeeRequest changeEmployeeRequest) {
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(changeEmployeeRequest);

        return JsonParser.parseString(jsonRequest).getAsJsonObject();
    }

    /**
     * Does the same round trip as the overload above, for family-account change requests.
     */
    public static JsonObject toJsonObject(ChangeFamilyAccountRequest changeFamilyAccountRequest) {
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(changeFamilyAccountRequest);

        return JsonParser.parseString(jsonRequest).getAsJsonObject();
    }

    /**
     * Sorting with this comparator puts entity accounts first. Equal pairs keep their relative
     * order under a stable sort such as List.sort.
     */
    public static Comparator<ClientInfo> employeeComparator() {
        return (o1, o2) -> compareClientInfos(o1, o2);
    }

    /**
     * Returns the first non-null account that can use a family account, or null. It walks a copy
     * rather than the caller's list.
     */
    public static ClientInfo findCanUseFamilyAccount(List<ClientInfo> clientInfos) {
        if (clientInfos == null || clientInfos.isEmpty()) return null;

        ArrayList<ClientInfo> clientInfosCopy = new ArrayList<>(clientInfos);

        for (ClientInfo clientInfo : clientInfosCopy) {
            if (clientInfo == null) continue;

            if (clientInfo.isCanUseFamilyAccount()) return clientInfo;
        }

        return null;
    }
    
    /**
     * A null owner id on an account is skipped, and a null ownerId argument matches nothing,
     * because equals is false for null.
     */
    public static ClientInfo findFamilyAccountByOwnerId(List<ClientInfo> clientInfos, String ownerId) {
        if (clientInfos == null || clientInfos.isEmpty()) return null;

        ArrayList<ClientInfo> clientInfosCopy = new ArrayList<>(clientInfos);

        for (ClientInfo clientInfo : clientInfosCopy) {
            if (clientInfo == null) continue;

            if (clientInfo.isFamilyAccountForSimpleUser() && clientInfo.getPaymentGateOwnerId() != null && clientInfo.getPaymentGateOwnerId().equals(ownerId)) {
                return clientInfo;
            }
        }

        return null;
    }

    /**
     * Unlike the list helpers, a null client gives null rather than an empty list. Favourites with
     * an empty address are dropped, so the result can be shorter than getFavourites().
     */
    public static List<HistoryAddress> toHistoryAddresses(ClientInfo clientInfo) {
        if (clientInfo == null) return null;

        List<ClientInfo.Favourite> favourites = clientInfo.getFavourites();
        List<HistoryAddress> historyAddresses = new ArrayList<>();

        if (favourites != null && !favourites.isEmpty()) {
            for (ClientInfo.Favourite favourite : favourites) {
                if (favourite != null && !favourite.isEmptyAddress()) {
                    HistoryAddress historyAddress = new HistoryAddress(favourite);
                    historyAddresses.add(historyAddress);
                }
            }
        }

        return historyAddresses;
    }

    /**
     * Keeps every non-null account except simple-user family accounts marked useless. Because the
     * checks run in this order, an entity or super-user family account is kept before its
     * simple-user state is looked at. Any Throwable gives an empty list, never a partial one.
     */
    public static List<ClientInfo> filterAvailableClients(List<ClientInfo> clientInfos) {
        try {
            List<ClientInfo> clientInfosCopy;
            if (clientInfos != null) {
                clientInfosCopy = new ArrayList<>(clientInfos);
            } else {
                clientInfosCopy = new ArrayList<>();
            }

            List<ClientInfo> clients = new ArrayList<>();

            if (!clientInfosCopy.isEmpty()) {
                for (ClientInfo clientInfo : clientInfosCopy) {
                    if (clientInfo == null) continue;

                    if (clientInfo.isEntityClientType()) {
                        clients.add(clientInfo);
                    } else if (clientInfo.isFamilyAccountForSuperUser()) {
                        clients.add(clientInfo);
                    } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                        if (!clientInfo.isFamilyAccountUseless()) {
                            clients.add(clientInfo);
                        }
                    } else {
                        clients.add(clientInfo);
                    }
                }
            }

            return clients;
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    /**
     * Keeps the non-null accounts that can use the dispatcher chat. Every type branch adds the
     * account, so the type checks leave the result unchanged. Any Throwable gives an empty list.
     */
    public static List<ClientInfo> filterDispatcherChatClients(List<ClientInfo> clientInfos) {
        try {
            List<ClientInfo> clientInfosCopy;
            if (clientInfos != null) {
                clientInfosCopy = new ArrayList<>(clientInfos);
            } else {
                clientInfosCopy = new ArrayList<>();
            }

            List<ClientInfo> clients = new ArrayList<>();

            if (!clientInfosCopy.isEmpty()) {
                for (ClientInfo clientInfo : clientInfosCopy) {
                    if (clientInfo == null) continue;
                    if (!clientInfo.isCanUseDispatcherChat()) continue;

                    if (clientInfo.isEntityClientType()) {
                        clients.add(clientInfo);
                    } else if (clientInfo.isFamilyAccountForSuperUser()) {
                        clients.add(clientInfo);
                    } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                        clients.add(clientInfo);
                    } else {
                        clients.add(clientInfo);
                    }
                }
            }

            return clients;
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    /**
     * True as soon as one non-null account can use the dispatcher chat.
     */
    public static boolean hasDispatcherChatClients(List<ClientInfo> clientInfos) {
        if (clientInfos == null || clientInfos.isEmpty()) return false;

        for (ClientInfo clientInfo : clientInfos) {
            if (clientInfo == null) continue;

            if (clientInfo.isCanUseDispatcherChat()) return true;
        }

        return false;
    }

    /**
     * Возвращает -1 если o1 выше, возвращает 1 если o2 выше, возвращает 0 если они равны
     */
    public static int compareClientInfos(ClientInfo o1, ClientInfo o2) {
        // Entity accounts rank above all others, so entity against personal gives -1 and two
        // entities give 0 with no further test. Between two personal accounts, a simple-user
        // family account outranks a super-user one, and after that a positive employee id outranks
        // exactly 0. Only positive against 0 decides: employee ids 3 and 7 give 0, and so do -1
        // and 0.
        if (o1.isEntityClientType() && !o2.isEntityClientType()) {
            return -1;
        } else if (!o1.isEntityClientType() && o2.isEntityClientType()) {
            return 1;
        } else if (o1.isEntityClientType() && o2.isEntityClientType()) {
            return 0;
        } else {
            if (o2.isPersonalAccount() && o1.isPersonalAccount()) {
                if (o1.isFamilyAccountForSimpleUser() && o2.isFamilyAccountForSuperUser()) {
                    return -1;
                } else if (o1.isFamilyAccountForSuperUser() && o2.isFamilyAccountForSimpleUser()) {
                    return 1;
                } else if (o1.getEmployeeId() > 0 && o2.getEmployeeId() == 0) {
                    return -1;
                } else if (o1.getEmployeeId() == 0 && o2.getEmployeeId() > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else { // не оба личные счета: сравниваем только по сотруднику
                if (o1.getEmployeeId() > 0 && o2.getEmployeeId() == 0) {
                    return -1;
                } else if (o1.getEmployeeId() == 0 && o2.getEmployeeId() > 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
    
    /**
     * A super-user family account counts only when it has employees. Any simple-user family
     * account counts by itself.
     */
    public static boolean hasFamilyAccountUsers(List<ClientInfo> clientInfos) {
        if (clientInfos == null || clientInfos.isEmpty()) return false;
        
        for (ClientInfo clientInfo : clientInfos) {
            if (clientInfo == null) continue;
            
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return true;
            } else if (clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Brings each account's stored payment type, payment and bonus in PaymentManager into line
     * with what the account allows. oldSelectedClient may be null and is read only in the last
     * branch.
     */
    public static void applyPaymentDefaults(List<ClientInfo> clientInfos, ClientInfo oldSelectedClient) {
        if (clientInfos == null || clientInfos.isEmpty()) return;
        
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        
        if (vtmKey == null || vtmKey.isEmpty()) return;
        
        PaymentManager paymentManager = PaymentManager.getInstance();
        
        for (ClientInfo clientInfo : clientInfos) {
            if (clientInfo == null) continue;
            
            // Read once per account, so every check below sees the type as it was before this
            // iteration changed it. equals is called on it, so it must not be null.
            String paymentTypeForClient = paymentManager.getPaymentTypeForClient(clientInfo.getId());
            
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                // Covers a simple-user family account with no cards for its gate, or with cards
                // turned off. If the account may pay cashless, a card type is cleared and the type
                // is set to cashless whatever it was.
                if (PaymentManager.getInstance().getCardsForGate(clientInfo.getPaymentGateOwnerId()).isEmpty() || !paymentManager.isCardsEnabled()) {
                    if (paymentTypeForClient.equals("card")) {
                        if (clientInfo.isFamilyAccountUseCashless()) {
                            paymentManager.clearClientPayment(clientInfo.getId());
                            paymentManager.setPaymentTypeForClient("cashless", clientInfo.getId());
                        }
                    }
                    
                    if (clientInfo.isFamilyAccountUseCashless()) {
                        paymentManager.setPaymentTypeForClient("cashless", clientInfo.getId());
                    }
                }
            }
            
            // A QR type keeps its bonus only when card payment is allowed for the account.
            if (paymentTypeForClient.equals("qr")) {
                if (!paymentManager.isCardPaymentAllowedFor(clientInfo)) {
                    paymentManager.clearClientBonus(clientInfo.getId());
                }
            }
            
            // Accounts that pay cashless by default, other than simple-user family accounts, lose
            // both bonus and payment.
            if (clientInfo.useCashlessByDefault() && !clientInfo.isFamilyAccountForSimpleUser()) {
                paymentManager.clearClientBonus(clientInfo.getId());
                paymentManager.clearClientPayment(clientInfo.getId());
            }
            
            // A simple-user family account without bank card gets cashless with a cleared payment
            // when cashless is allowed. Otherwise both its payment and its bonus are cleared.
            if (clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBankCard() && clientInfo.isFamilyAccountUseCashless()) {
                paymentManager.setPaymentTypeForClient("cashless", clientInfo.getId());
                paymentManager.clearClientPayment(clientInfo.getId());
            } else if (clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBankCard() && !clientInfo.isFamilyAccountUseCashless()) {
                paymentManager.clearClientPayment(clientInfo.getId());
                paymentManager.clearClientBonus(clientInfo.getId());
            } else if (clientInfo.isPersonalAccount() && oldSelectedClient != null &&
                    oldSelectedClient.isFamilyAccountForSimpleUser() && !oldSelectedClient.isFamilyAccountUseBankCard() &&
                    !oldSelectedClient.isFamilyAccountUseCashless() && paymentTypeForClient.equals("card")) {
                // Reached for a personal account stored as card when the old selection was a
                // simple-user family account with neither bank card nor cashless. The account's
                // own saved card, if any, becomes the selected card.
                String cardId = paymentManager.getCardIdForClient(clientInfo.getId());
                
                if (cardId != null && !cardId.isEmpty()) {
                    paymentManager.getPaymentOptions().setSelectedCardId(cardId);
                }
            }
        }
    }

    /**
     * The non-null clients of the ENTITY type, in list order.
     */
    public static List<ClientInfo> getEntityList(List<ClientInfo> clientInfos) {
        List<ClientInfo> entities = new ArrayList<>();
        if (clientInfos != null) {
            for (ClientInfo clientInfo : clientInfos) {
                if (clientInfo != null && clientInfo.isEntityClientType()) {
                    entities.add(clientInfo);
                }
            }
        }
        return entities;
    }

    /**
     * A null list counts as empty. getEntityList never returns null.
     */
    public static boolean isEntityListEmpty(List<ClientInfo> entities) {
        return entities == null || entities.isEmpty();
    }

    /**
     * True when no client has employees.
     */
    public static boolean isEmployeeListEmpty(List<ClientInfo> clientInfos) {
        if (clientInfos != null) {
            for (ClientInfo clientInfo : clientInfos) {
                if (clientInfo != null && clientInfo.hasEmployees()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The client's own individual account when the list has one, else its first client; null for
     * an empty list.
     */
    public static ClientInfo getDefaultClient(List<ClientInfo> clientInfos) {
        // first holds the earliest non-null client while the loop looks for an individual one, so
        // a list of only nulls also gives null.
        ClientInfo first = null;
        if (clientInfos != null) {
            for (ClientInfo clientInfo : clientInfos) {
                if (clientInfo == null) continue;
                if (clientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL) {
                    return clientInfo;
                }
                if (first == null) {
                    first = clientInfo;
                }
            }
        }
        return first;
    }
}
