/*
 * Holds a client profile deserialized by Gson from JSON keys named in @SerializedName, covering
 * the client's type, bonus and cashless balances with their limits, family-account settings, crew
 * and order filters, referral data and favourite addresses. Most getters return a raw field, while
 * others combine a flag with its value to give an effective limit, falling back to the full
 * balance, 100 or 0 when the flag is off. The copy constructor duplicates a profile field by
 * field. The nested Account, Employee and Favourite types carry list entries, and Favourite both
 * builds and parses a single address string in which "/" encloses the city and "*" encloses the
 * street part, with the entrance after the last "*".
 */
package com.zenrenix.obsavan.provider.client_info_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.vtm.selection.VtmCityManager;

@Keep
public class ClientInfo
{
   public static final int ADD_FAMILY_ACC_ID = -100;
   public static final int EDIT_FAMILY_ACC_ID = -200;

   public static final float MIN_RATING = 0.01f;

   public static final String INDIVIDUAL = "individual";

   /**
    * id value of a profile whose JSON carried no id, since an absent int field stays 0; checked by
    * isUncreatedUser.
    */
   private static final int UNCREATED_USER_ID = 0;

   /**
    * Package-private; outside callers reach it through getENTITY, and getClientType and
    * isEntityClientType compare clientType against it.
    */
   static final String ENTITY = "entity";

   @SerializedName("id")
   private int id;
   @SerializedName("name")
   private String name;
   @SerializedName("client_type")
   private String clientType;
   @SerializedName("employee_id")
   private int employeeId;
   @SerializedName("employee_name")
   private String employeeName;
   @SerializedName("obsavan_can_view_balance")
   private boolean obsavanCanViewBalance;
   @SerializedName("can_use_referral_codes")
   private boolean canUseReferralCodes;
   @SerializedName("can_use_promo_codes")
   private boolean canUsePromoCodes;
   @SerializedName("use_bonus_sum_rounding")
   private boolean useBonusSumRounding;
   @SerializedName("bonus_sum_rounding")
   private double bonusSumRounding;
   @SerializedName("use_bonus_account_history")
   private boolean useBonusAccountHistory;
   /**
    * Paired with cashlessLeft under the JSON keys for a minimum balance before cashless may be
    * used; a separate pair, useCashlessMinLimit and cashlessMinLimit, maps to the plain
    * min_balance keys.
    */
   @SerializedName("use_min_balance_for_use_cashless")
   private boolean useCashlessLeft;
   @SerializedName("min_balance_for_use_cashless")
   private double cashlessLeft;
   @SerializedName("use_min_balance_for_use_bonus")
   private boolean useBonusLeft;
   @SerializedName("min_balance_for_use_bonus")
   private double bonusLeft;
   @SerializedName("use_max_bonus_sum")
   private boolean useBonusMax;
   @SerializedName("max_bonus_sum")
   private double bonusMax;

   @SerializedName("use_cashless_account_history")
   private boolean useCashlessAccountHistory;
   @SerializedName("use_min_balance")
   private boolean useCashlessMinLimit;
   @SerializedName("min_balance")
   private double cashlessMinLimit;
   @SerializedName("email")
   private String email;
   @SerializedName("use_email_informing")
   private boolean useEmailInforming;
   @SerializedName("use_crew_groups_filter")
   private boolean useCrewGroupsFilter;
   @SerializedName("default_crew_group")
   private int defaultCrewGroup;
   @SerializedName("crew_groups_filter")
   private List<Integer> crewGroupsFilter;
   @SerializedName("birthday")
   private String birthday;
   @SerializedName("photo_time")
   private String photoTime;
   @SerializedName("photo_hash")
   private String photoHash;

   @SerializedName("can_use_special_transport")
   private boolean canUseJaldaTo;

   @SerializedName("use_order_bundle_type_filter")
   private boolean useOrderBundleTypeFilter;
   @SerializedName("order_bundle_type_filter")
   private List<Integer> crewOrderBundleTypeFilter;

   @SerializedName("can_use_tips")
   private boolean canUseTips;

   @SerializedName("use_cashless_account")
   private boolean useCashlessAccount;
   @SerializedName("balance")
   private double cashlessValue;
   @SerializedName("bonus_balance")
   private double bonusValue;
   /**
    * Gson keeps this -1.0 initializer when the key is absent, because the class has a public
    * no-argument constructor it can call; so -1.0 marks a rating not sent by the server.
    */
   @SerializedName("rating")
   private double rating = -1.0;
   @SerializedName("use_cashless")
   private boolean useCashlessByDefault;
   /**
    * Defaults to true for the same reason as rating: a missing use_orders key leaves simple orders
    * enabled.
    */
   @SerializedName("use_orders")
   private boolean useSimpleOrders = true;
   @SerializedName("can_use_bonus")
   private boolean useBonus;
   @SerializedName("can_replenish_balance_by_bank_card")
   private boolean canRefillBalanceByBankCard;

   //START FAMILY ACCOUNT, SUPER USER
   @SerializedName("can_use_family_account")
   private boolean canUseFamilyAccount;
   @SerializedName("family_account_use_cashless")
   private boolean familyAccountUseCashless;
   @SerializedName("family_account_use_bonus")
   private boolean familyAccountUseBonus;
   @SerializedName("family_account_use_bank_card")
   private boolean familyAccountUseBankCard;
   @SerializedName("notify_family_member_create_order")
   private boolean notifyToCreateOrder;
   @SerializedName("notify_family_member_finish_order")
   private boolean notifyToFinishOrder;
   @SerializedName("employees")
   private List<Employee> employees;
   //END FAMILY ACCOUNT, SUPER USER

   @SerializedName("payment_gate_owner_id")
   private String paymentGateOwnerId;
   @SerializedName("invited_clients_count")
   private int invitedClientsCount;
   @SerializedName("referrer_bonus_total_sum")
   private double referrerBonusTotalSum;
   @SerializedName("finished_orders_count")
   private int tripsCount;

   @SerializedName("use_invoice_for_payment")
   private boolean useInvoiceForPayment;

   @SerializedName("no_cash_payment")
   private boolean cashDenied;

   /**
    * Each entry stores its address in the "/"- and "*"-delimited form that Favourite parses.
    */
   @SerializedName("favourite_addresses")
   private List<Favourite> favourites;

   @SerializedName("disable_sms")
   private boolean disableSMS;
   @SerializedName("disable_callback")
   private boolean disableCallback;

   @SerializedName("use_auction_orders")
   private boolean useAuctionOrders;
   @SerializedName("use_route_transport")
   private boolean useRouteTransport;
   @SerializedName("use_combined_orders_optionally")
   private boolean useCombinedOrders;

   @SerializedName("invite_referral_code")
   private String refCodeFromUsers;
   @SerializedName("invite_referral_code_used")
   private boolean isRefCodeFromUsersUsed;
   @SerializedName("referral_code")
   private String refCodeForSharing;
   @SerializedName("dispatcher_phone")
   private String dispatcherPhone;

   @SerializedName("use_max_bonus_percent")
   private boolean useBonusMaxPercent;
   @SerializedName("max_bonus_percent")
   private double bonusMaxPercent;
   @SerializedName("use_max_cashless_sum")
   private boolean useMaxCashlessSum;
   @SerializedName("max_cashless_sum")
   private double maxCashlessSum;
   @SerializedName("use_max_cashless_percent")
   private boolean useMaxCashlessPercent;
   @SerializedName("max_cashless_percent")
   private double maxCashlessPercent;

   @SerializedName("accounts")
   private List<Account> accounts;

   @SerializedName("client_can_add_new_addresses")
   private boolean canUserAddAddresses;

   @SerializedName("use_client_operator_chat")
   private boolean canUseDispatcherChat;

   public ClientInfo()
   {}

   /**
    * Assignments share references: crewGroupsFilter, crewOrderBundleTypeFilter, employees and
    * favourites point to the same lists as in other, and only accounts gets a new list, holding
    * the same Account objects. A null other leaves every field at its initializer, so rating stays
    * -1.0 and useSimpleOrders stays true.
    */
   public ClientInfo(ClientInfo other)
   {
      if(other != null)
      {
         this.useBonus = other.useBonus;
         this.bonusValue = other.bonusValue;
         this.useBonusLeft = other.useBonusLeft;
         this.bonusLeft = other.bonusLeft;
         this.useBonusMax = other.useBonusMax;
         this.bonusMax = other.bonusMax;
         this.cashlessValue = other.cashlessValue;
         this.useCashlessLeft = other.useCashlessLeft;
         this.cashlessLeft = other.cashlessLeft;
         this.useCashlessMinLimit = other.useCashlessMinLimit;
         this.cashlessMinLimit = other.cashlessMinLimit;
         this.useCashlessByDefault = other.useCashlessByDefault;
         this.refCodeForSharing = other.refCodeForSharing;
         this.refCodeFromUsers = other.refCodeFromUsers;
         this.isRefCodeFromUsersUsed = other.isRefCodeFromUsersUsed;
         this.email = other.email;
         this.useEmailInforming = other.useEmailInforming;
         this.useCrewGroupsFilter = other.useCrewGroupsFilter;
         this.defaultCrewGroup = other.defaultCrewGroup;
         this.crewGroupsFilter = other.crewGroupsFilter;
         this.id = other.id;
         this.name = other.name;
         this.employeeId = other.employeeId;
         this.employeeName = other.employeeName;
         this.clientType = other.clientType;
         this.obsavanCanViewBalance = other.obsavanCanViewBalance;
         this.canUseReferralCodes = other.canUseReferralCodes;
         this.canUsePromoCodes = other.canUsePromoCodes;
         this.useBonusSumRounding = other.useBonusSumRounding;
         this.bonusSumRounding = other.bonusSumRounding;
         this.rating = other.rating;
         this.birthday = other.birthday;
         this.canUseJaldaTo = other.canUseJaldaTo;
         this.useOrderBundleTypeFilter = other.useOrderBundleTypeFilter;
         this.crewOrderBundleTypeFilter = other.crewOrderBundleTypeFilter;
         this.canUseTips = other.canUseTips;
         this.useCashlessAccount = other.useCashlessAccount;
         this.canRefillBalanceByBankCard = other.canRefillBalanceByBankCard;
         this.canUseFamilyAccount = other.canUseFamilyAccount;
         this.familyAccountUseCashless = other.familyAccountUseCashless;
         this.familyAccountUseBonus = other.familyAccountUseBonus;
         this.familyAccountUseBankCard = other.familyAccountUseBankCard;
         this.notifyToCreateOrder = other.notifyToCreateOrder;
         this.notifyToFinishOrder = other.notifyToFinishOrder;
         this.employees = other.employees;
         this.paymentGateOwnerId = other.paymentGateOwnerId;
         this.invitedClientsCount = other.invitedClientsCount;
         this.referrerBonusTotalSum = other.referrerBonusTotalSum;
         this.tripsCount = other.tripsCount;
         this.useCashlessAccountHistory = other.useCashlessAccountHistory;
         this.useBonusAccountHistory = other.useBonusAccountHistory;
         this.cashDenied = other.cashDenied;
         this.favourites = other.favourites;
         this.disableSMS = other.disableSMS;
         this.disableCallback = other.disableCallback;
         this.useInvoiceForPayment = other.useInvoiceForPayment;
         this.useAuctionOrders = other.useAuctionOrders;
         this.useRouteTransport = other.useRouteTransport;
         this.useCombinedOrders = other.useCombinedOrders;
         this.dispatcherPhone = other.dispatcherPhone;
         this.useBonusMaxPercent = other.useBonusMaxPercent;
         this.bonusMaxPercent = other.bonusMaxPercent;
         this.useMaxCashlessSum = other.useMaxCashlessSum;
         this.maxCashlessSum = other.maxCashlessSum;
         this.useMaxCashlessPercent = other.useMaxCashlessPercent;
         this.maxCashlessPercent = other.maxCashlessPercent;
         this.useSimpleOrders = other.useSimpleOrders;
         this.photoTime = other.photoTime;
         this.photoHash = other.photoHash;
         // An empty source list is not copied, so the copy's accounts stays null rather than
         // becoming an empty list.
         if(!ArrayUtils.isNullOrEmpty(other.accounts))
         {
            this.accounts = new ArrayList<>();
            this.accounts.addAll(other.accounts);
         }
         this.canUserAddAddresses = other.canUserAddAddresses;
         this.photoHash = other.photoHash;
         this.photoTime = other.photoTime;
         this.canUseDispatcherChat = other.canUseDispatcherChat;
      }
   }

   public static String getENTITY()
   {
      return ENTITY;
   }

   public boolean canUseAuctionOrders()
   {
      return useAuctionOrders;
   }

   public boolean canUseRouteTransport()
   {
      return useRouteTransport;
   }

   public boolean canUseSimpleOrders()
   {
      return useSimpleOrders;
   }

   public boolean canUseJaldaTo()
   {
      return canUseJaldaTo;
   }

   /**
    * With a minimum balance configured, only the balance is compared and the useBonus flag is not
    * consulted: bonusLeft 50 with bonusValue 40 gives false, and bonusValue 50 gives true. Without
    * it, bonuses need useBonus and a balance strictly above 0.
    */
   public boolean canWorkWithBonuses()
   {
      if(useBonusLeft())
      {
         return getBonusValue() >= getBonusLeft();
      }
      else
      {
         return useBonus() && getBonusValue() > 0;
      }
   }

   //region Family Account
   public boolean isFamilyAccountUseless()
   {
      // familyAccountUseBonus is not part of the test, so a profile whose only family flag is
      // bonus use still counts as useless here.
      return !canUseFamilyAccount && !familyAccountUseCashless && !familyAccountUseBankCard;
   }

   public boolean isPersonalAccount()
   {
      // An employeeName that is present but empty still passes, unlike in
      // isFamilyAccountForSimpleUser, which requires a non-empty name.
      return (clientType != null &&
              clientType.equals(ClientInfo.INDIVIDUAL) &&
              employeeId == 0 &&
              employeeName != null);
   }

   public boolean isFamilyAccountForSimpleUser()
   {
      // Marks a member of someone else's family account: an individual with a positive employeeId,
      // a non-empty employeeName, and no employees list of their own.
      return (clientType != null &&
              clientType.equals(ClientInfo.INDIVIDUAL) &&
              employeeId > 0 &&
              employeeName != null &&
              !employeeName.isEmpty() &&
              !hasEmployees());
   }

   public boolean isFamilyAccountForSuperUser()
   {
      // Needs only an individual type and the can_use_family_account flag; the employees list is
      // not checked.
      return (clientType != null &&
              clientType.equals(ClientInfo.INDIVIDUAL) &&
              isCanUseFamilyAccount());
   }
   //endregion

   public Account copyAccount(Account personalAccount)
   {
      // The passed Account is changed in place and returned as the same instance, taking this
      // client's id, the obsavanCanViewBalance flag as its selection state, and the client name as
      // display name. A null argument yields a new Account with default fields instead.
      if(personalAccount != null)
      {
         Account.setId2(personalAccount, id);
         // The selection state follows obsavanCanViewBalance.
         Account.setSelected(personalAccount, obsavanCanViewBalance);
         Account.setDisplayName(personalAccount, this.name);
         return personalAccount;
      }
      else
      {
         return new Account();
      }
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;
      if(obj == null || getClass() != obj.getClass())
         return false;

      ClientInfo clientInfo = (ClientInfo)obj;

      // Two profiles match only on equal id and names equal ignoring case; a null name on this
      // side makes any other instance unequal, even one with the same id and a null name.
      return id == clientInfo.id && name != null && name.equalsIgnoreCase(clientInfo.name);
   }

   public double getAbsoluteBonusMaxValue()
   {
      // When no bonus cap is set, the whole bonus balance counts as the cap: useBonusMax false
      // with bonusValue 120 gives 120.
      return useBonusMax ? bonusMax : bonusValue;
   }

   public List<Account> getAccounts()
   {
      return accounts;
   }

   public String getBirthday()
   {
      return birthday;
   }

   public double getBonusLeft()
   {
      return bonusLeft;
   }

   public double getBonusLeftValue()
   {
      // Returns 0 when the minimum is disabled, so callers can subtract it without checking the
      // flag.
      return useBonusLeft ? bonusLeft : 0;
   }

   public double getBonusMax()
   {
      return bonusMax;
   }

   public double getBonusMaxPercent()
   {
      return bonusMaxPercent;
   }

   public double getBonusSumRounding()
   {
      // A configured step is raised to at least 0.01 when rounding is on: 0 becomes 0.01 and 0.5
      // stays 0.5. With rounding off the result is 0.
      return isUseBonusSumRounding() ? Math.max(bonusSumRounding, 0.01) : 0;
   }

   public double getBonusValue()
   {
      return bonusValue;
   }

   public double getCashlessLeft()
   {
      return cashlessLeft;
   }

   public double getCashlessMinLimit()
   {
      return cashlessMinLimit;
   }

   public double getCashlessValue()
   {
      return cashlessValue;
   }

   public ClientType getClientType()
   {
      // Only the exact string "entity" maps to ENTITY; null, "individual" or any unknown value
      // maps to INDIVIDUAL. isIndividualClientType is stricter and returns false for null or
      // unknown values.
      if(clientType != null)
      {
         switch(clientType)
         {
            case ENTITY:
               return ClientType.ENTITY;
            case INDIVIDUAL:
            default:
               return ClientType.INDIVIDUAL;
         }
      }
      else
      {
         return ClientType.INDIVIDUAL;
      }
   }

   public List<Integer> getCrewGroupsFilter()
   {
      return crewGroupsFilter;
   }

   @NonNull
   public List<Integer> getCrewOrderBundleTypeFilter()
   {
      // The stored list is returned only when the filter flag and canUseJaldaTo are both set and
      // the list exists; otherwise a fresh empty list is returned, keeping the @NonNull contract.
      if(useOrderBundleTypeFilter && canUseJaldaTo && crewOrderBundleTypeFilter != null)
      {
         return crewOrderBundleTypeFilter;
      }
      else
      {
         return new ArrayList<>();
      }
   }

   public int getDefaultCrewGroup()
   {
      return defaultCrewGroup;
   }

   @NonNull
   public String getDispatcherPhone()
   {
      // Never returns null: a missing or empty phone becomes "", and a present one is trimmed.
      return ((dispatcherPhone != null && !dispatcherPhone.isEmpty()) ? dispatcherPhone.trim() : "");
   }

   public String getEmail()
   {
      return email;
   }

   public int getEmployeeId()
   {
      return employeeId;
   }

   public String getEmployeeName()
   {
      return employeeName;
   }

   public List<Employee> getEmployees()
   {
      return employees;
   }

   public List<Favourite> getFavourites()
   {
      return favourites;
   }

   public int getId()
   {
      return id;
   }

   public int getInvitedClientsCount()
   {
      return invitedClientsCount;
   }

   public double getMaxCashlessPercent()
   {
      // The percent is capped at 100 and falls back to 100 when disabled or not positive: 150
      // gives 100, 30 gives 30, and 0 gives 100.
      return (isUseMaxCashlessPercent() && maxCashlessPercent > 0) ? Math.min(100, maxCashlessPercent) : 100;
   }

   public double getMaxCashlessSum()
   {
      // Without a positive configured cap, the whole cashless balance is the limit:
      // useMaxCashlessSum false with cashlessValue 75 gives 75.
      return (isUseMaxCashlessSum() && maxCashlessSum > 0) ? maxCashlessSum : cashlessValue;
   }

   public String getName()
   {
      return name;
   }

   public String getPaymentGateOwnerId()
   {
      return paymentGateOwnerId;
   }

   public String getPhotoHash()
   {
      return photoHash;
   }

   public String getPhotoTime()
   {
      return photoTime;
   }

   public double getRating()
   {
      // The raw rating goes through NumberUtils2.round with 2 as its second argument, so the -1.0
      // default also passes through this call.
      return NumberUtils2.round(rating, 2);
   }

   public String getRefCodeForSharing()
   {
      return refCodeForSharing;
   }

   public String getRefCodeFromUsers()
   {
      return refCodeFromUsers;
   }

   public double getReferrerBonusTotalSum()
   {
      return referrerBonusTotalSum;
   }

   public double getRelativeBonusMaxValue()
   {
      // Returns 0 when the percent cap is off.
      return useBonusMaxPercent ? bonusMaxPercent : 0;
   }

   public int getTripsCount()
   {
      return tripsCount;
   }

   public boolean hasEmployees()
   {
      return employees != null && !employees.isEmpty();
   }

   public boolean isCanRefillBalanceByBankCard()
   {
      // Refill by bank card also requires obsavanCanViewBalance, so either flag being false hides
      // it.
      return canRefillBalanceByBankCard && obsavanCanViewBalance;
   }

   public boolean isCanUseDispatcherChat()
   {
      return canUseDispatcherChat;
   }

   public boolean isCanUseFamilyAccount()
   {
      return canUseFamilyAccount;
   }

   public boolean isCanUsePromoCodes()
   {
      return canUsePromoCodes;
   }

   public boolean isCanUseReferralCodes()
   {
      return canUseReferralCodes;
   }

   public boolean isCanUseTips()
   {
      return canUseTips;
   }

   public boolean isCanUserAddAddresses()
   {
      return canUserAddAddresses;
   }

   public boolean isCashDenied()
   {
      return cashDenied;
   }

   public boolean isDisableCallback()
   {
      return disableCallback;
   }

   public boolean isDisableSMS()
   {
      return disableSMS;
   }

   public boolean isEntityClientType()
   {
      return clientType != null && clientType.equals(ENTITY);
   }

   public boolean isFamilyAccountUseBankCard()
   {
      return familyAccountUseBankCard;
   }

   public boolean isFamilyAccountUseBonus()
   {
      return familyAccountUseBonus;
   }

   public boolean isFamilyAccountUseCashless()
   {
      return familyAccountUseCashless;
   }

   public boolean isIndividualClientType()
   {
      return clientType != null && clientType.equals(INDIVIDUAL);
   }

   public boolean isProfilePhotoDeleted()
   {
      // Reports deletion when no hash is present but a photo time is, which separates a removed
      // photo from a profile that never had one, where both are empty.
      return (photoHash == null || photoHash.isEmpty()) && photoTime != null && !photoTime.isEmpty();
   }

   public boolean isRefCodeFromUsersUsed()
   {
      return isRefCodeFromUsersUsed;
   }

   public boolean isObsavanCanViewBalance()
   {
      return obsavanCanViewBalance;
   }

   public boolean isUncreatedUser()
   {
      return this.id == UNCREATED_USER_ID;
   }

   public boolean isUseBonusAccountHistory()
   {
      // Bonus history is offered only when bonuses themselves are enabled.
      return useBonusAccountHistory && useBonus;
   }

   public boolean isUseBonusMaxPercent()
   {
      return useBonusMaxPercent;
   }

   public boolean isUseBonusSumRounding()
   {
      return useBonusSumRounding;
   }

   public boolean isUseCashlessAccount()
   {
      return useCashlessAccount;
   }

   public boolean isUseCashlessAccountHistory()
   {
      // Cashless history likewise depends on the cashless account being enabled.
      return useCashlessAccountHistory && useCashlessAccount;
   }

   public boolean isUseCombinedOrders()
   {
      return useCombinedOrders;
   }

   public boolean isUseCrewGroupsFilter()
   {
      return useCrewGroupsFilter;
   }

   public boolean isUseEmailInforming()
   {
      return useEmailInforming;
   }

   public boolean isUseInvoiceForPayment()
   {
      // Invoices need three things at once: the invoice flag, permission to view the balance, and
      // the entity client type.
      return useInvoiceForPayment && obsavanCanViewBalance && isEntityClientType();
   }

   public boolean isUseMaxCashlessAmount()
   {
      return isUseMaxCashlessSum() || isUseMaxCashlessPercent();
   }

   public boolean isUseMaxCashlessPercent()
   {
      // A non-positive configured percent counts as disabled even when the flag is set.
      return useMaxCashlessPercent && maxCashlessPercent > 0;
   }

   public boolean isUseMaxCashlessSum()
   {
      // A non-positive configured sum counts as disabled even when the flag is set.
      return useMaxCashlessSum && maxCashlessSum > 0;
   }

   public boolean needToNotifyCreateOrder()
   {
      return notifyToCreateOrder;
   }

   public boolean needToNotifyFinishOrder()
   {
      return notifyToFinishOrder;
   }

   public void setCanUseJaldaTo(boolean canUseJaldaTo)
   {
      this.canUseJaldaTo = canUseJaldaTo;
   }

   public void setClientType(String clientType)
   {
      this.clientType = clientType;
   }

   public void setCrewGroupsFilter(List<Integer> crewGroupsFilter)
   {
      this.crewGroupsFilter = crewGroupsFilter;
   }

   public void setDefaultCrewGroup(int defaultCrewGroup)
   {
      this.defaultCrewGroup = defaultCrewGroup;
   }

   public void setEmail(String email)
   {
      this.email = email;
   }

   public void setFamilyAccountUseBankCard(boolean familyAccountUseBankCard)
   {
      this.familyAccountUseBankCard = familyAccountUseBankCard;
   }

   public void setFamilyAccountUseCashless(boolean familyAccountUseCashless)
   {
      this.familyAccountUseCashless = familyAccountUseCashless;
   }

   public void setFavourites(List<Favourite> favourites)
   {
      this.favourites = favourites;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   public void setUseCrewGroupsFilter(boolean useCrewGroupsFilter)
   {
      this.useCrewGroupsFilter = useCrewGroupsFilter;
   }

   public void setUseEmailInforming(boolean useEmailInforming)
   {
      this.useEmailInforming = useEmailInforming;
   }

   @NonNull
   @Override
   public String toString()
   {
      return "ClientInfo{" +
             "id=" + id +
             ", name='" + name + '\'' +
             ", type=" + clientType + '\'' +
             '}';
   }

   public boolean useBonus()
   {
      return useBonus;
   }

   public boolean useBonusLeft()
   {
      return useBonusLeft;
   }

   public boolean useBonusMax()
   {
      return useBonusMax;
   }

   public boolean useCashlessByDefault()
   {
      return useCashlessByDefault;
   }

   public boolean useCashlessLeft()
   {
      return useCashlessLeft;
   }

   public boolean useCashlessMinLimit()
   {
      return useCashlessMinLimit;
   }

   @Keep
   public enum ClientType
   {
      ENTITY,
      INDIVIDUAL
   }

   /**
    * id, displayName and selected carry no JSON annotations and are set by copyAccount through the
    * static setters; name, accountKind and balance come from JSON.
    */
   public static class Account
   {
      public int id;
      @SerializedName("name")
      @Expose
      private String name;
      @SerializedName("account_kind")
      @Expose
      private int accountKind;
      @SerializedName("balance")
      @Expose
      private double balance;
      public String displayName;
      public boolean selected;

      public double getBalance()
      {
         return balance;
      }

      public int getAccountKind()
      {
         return accountKind;
      }

      public String getName2()
      {
         return name;
      }

      public String getDisplayName()
      {
         return displayName;
      }

      public int getId2()
      {
         return id;
      }

      public boolean isEmpty()
      {
         // An account counts as empty when all three JSON fields are at their defaults, as happens
         // for the new Account returned by copyAccount on null input.
         return (accountKind == 0 && name == null && balance == 0);
      }

      public boolean isSelected()
      {
         return selected;
      }

      public static void setDisplayName(Account account, String displayName)
      {
         account.displayName = displayName;
      }

      public static void setId2(Account personalAccount, int id)
      {
         personalAccount.id = id;
      }

      public static void setSelected(Account account, boolean selected)
      {
         account.selected = selected;
      }
   }

   @Keep
   public static class Employee
   {
      @SerializedName("id")
      private int id;
      @SerializedName("name")
      private String name;
      @SerializedName("phone")
      private String phone;

      public int getId()
      {
         return id;
      }

      public String getName()
      {
         return name;
      }

      public String getPhone()
      {
         return phone;
      }
   }

   @Keep
   public static class Favourite
   {
      @SerializedName("name")
      private String name;
      @SerializedName("address")
      private String address;
      @SerializedName("lat")
      private double lat;
      @SerializedName("lon")
      private double lon;

      /**
       * With a null search address every field stays at its default, so isEmptyAddress then
       * returns true. POI results are stored in the built "poi /city/ *street*entrance" form, and
       * other results keep the search's own address text.
       */
      public Favourite(AddressAfterCreating addressFromSearch, String name)
      {
         if(addressFromSearch != null)
         {
            this.name = name;
            this.lat = addressFromSearch.getLatitude();
            this.lon = addressFromSearch.getLongitude();

            if(addressFromSearch.getIsPoiObject())
            {
               this.address = buildPoiTmAddress(addressFromSearch);
            }
            else
            {
               this.address = addressFromSearch.getTmAddress();
            }
         }
      }

      public boolean isEmptyAddress()
      {
         // Coordinates count as unset only when both are exactly 0.
         return (name == null || name.isEmpty()) && (address == null || address.isEmpty()) && (lat == 0 && lon == 0);
      }

      public String getEntrance()
      {
         if(address != null && !address.isEmpty())
         {
            // The entrance is the text after the last "*", trimmed: "Mall /Springfield/ *Main St
            // 5*2" gives "2". A trailing "*" with nothing after it, or no "*" at all, gives null.
            final int entranceSeparatorPos = address.lastIndexOf("*");
            if(entranceSeparatorPos != -1)
            {
               String entrance = address.substring(entranceSeparatorPos + 1);
               if(!entrance.isEmpty())
               {
                  return entrance.trim();
               }
            }
         }

         return null;
      }

      public double getLatitude()
      {
         return lat;
      }

      public double getLongitude()
      {
         return lon;
      }

      public String getName()
      {
         return name;
      }

      public String getPoiAddress()
      {
         if(address != null && !address.isEmpty())
         {
            final int firstAddressSeparatorPos = address.indexOf("*");
            final int lastAddressSeparatorPos = address.lastIndexOf("*");
            // Needs two distinct "*" positions; in "Mall /Springfield/ *Main St 5*2" the text
            // between them is "Main St 5". A single "*" gives null.
            if(firstAddressSeparatorPos > -1 && lastAddressSeparatorPos > -1 && firstAddressSeparatorPos != lastAddressSeparatorPos)
            {
               return address.substring(firstAddressSeparatorPos + 1, lastAddressSeparatorPos);
            }
         }
         return null;
      }

      // Address
      public String getSubtitle()
      {
         // Yields the stored text before the first "/" plus the text after the last "/", with the
         // entrance removed; see getAddressFromTM for a traced value.
         return getAddressFromTM();
      }

      public String getSubtitleFromPoiAddress()
      {
         if(address != null && !address.isEmpty())
         {
            // getCityFromPoiAddress returns "" rather than null, so only poi needs a null check
            // here.
            String city = getCityFromPoiAddress();
            String poi = getPoiAddress();

            // For "Mall /Springfield/ *Main St 5*2" this gives "Springfield, Main St 5". With no
            // city it gives the POI address alone, which is null when the address has fewer than
            // two "*".
            if(!city.isEmpty() && poi != null && !poi.isEmpty())
            {
               return city + ", " + poi;
            }
            else if(!city.isEmpty() && (poi == null || poi.isEmpty()))
            {
               return city;
            }
            else
            {
               // Reached when the city is empty, so the result may be null even though the address
               // is non-empty.
               return poi;
            }
         }
         else
         {
            return "";
         }
      }

      // City
      public String getTitle()
      {
         return getCityFromTM();
      }

      public String getTitleFromPoiAddress()
      {
         if(address != null && !address.isEmpty())
         {
            // For "Mall /Springfield/ *Main St 5*2" the text before the first "/" gives "Mall".
            final int addressSeparatorPos = address.indexOf("/");
            if(addressSeparatorPos != -1)
            {
               return address.substring(0, addressSeparatorPos).trim();
            }
            else
            {
               // With no "/", the title is whatever precedes the first "*", but only when a second
               // "*" exists.
               int firstSeparatorPos = address.indexOf("*");
               int lastSeparatorPos = address.lastIndexOf("*");
               if(firstSeparatorPos != -1 && lastSeparatorPos != -1 && firstSeparatorPos != lastSeparatorPos)
               {
                  return address.substring(0, firstSeparatorPos).trim();
               }
            }
         }
         return "";
      }

      public String getTmAddress()
      {
         return address;
      }

      public boolean isPoi()
      {
         // An address counts as a POI only when two "*" enclose a non-empty part.
         String poiAddress = getPoiAddress();
         return (poiAddress != null && !poiAddress.isEmpty());
      }

      @NonNull
      @Override
      public String toString()
      {
         return "Favourite{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
      }

      private String buildPoiTmAddress(AddressAfterCreating addressFromSearch)
      {
         // The "/" positions are taken from getAddress(), but the cut is applied to getTmAddress()
         // at those same positions. Fewer than two distinct "/" keeps the tm address unchanged.
         final int addressSeparatorPos = addressFromSearch.getAddress().indexOf("/");
         final int lastAddressSeparatorPos = addressFromSearch.getAddress().lastIndexOf("/");

         if(addressSeparatorPos == -1 || lastAddressSeparatorPos == -1 || addressSeparatorPos == lastAddressSeparatorPos)
         {
            return addressFromSearch.getTmAddress();
         }
         else
         {
            String notFormattedTmAddress = addressFromSearch.getTmAddress().substring(addressSeparatorPos + 1, lastAddressSeparatorPos);

            String city = getCityFromPoiAddress(notFormattedTmAddress);
            String address = getAddressFromPoiAddress(notFormattedTmAddress, city);
            // A null entrance becomes "", so the result then ends with the closing "*".
            String entrance = (addressFromSearch.getTmEntrance() != null ? addressFromSearch.getTmEntrance() : "");

            // With poi "Mall", city "Springfield", street "Main St 5" and entrance "2", the result
            // is "Mall /Springfield/ *Main St 5*2", the form the getters above parse.
            return addressFromSearch.getPoi() + " /" + city + "/" + " *" + address + "*" + entrance;
         }
      }

      private String getAddressFromPoiAddress(String notFormattedTmAddress, String city)
      {
         String address = notFormattedTmAddress;

         // replace removes every occurrence of the city, after which one leading comma, one
         // trailing comma and outer spaces are stripped: "Springfield, Main St 5" with city
         // "Springfield" becomes "Main St 5". If the city equals the whole text the result is "",
         // and if the city is absent the text comes back unchanged.
         if(notFormattedTmAddress.contains(city))
         {
            address = address.replace(city, "");

            if(address.startsWith(","))
            {
               address = address.substring(1);
            }

            if(address.endsWith(","))
            {
               address = address.substring(0, address.length() - 1);
            }

            address = address.trim();
         }

         return address;
      }

      private String getAddressFromTM()
      {
         if(this.address != null && !this.address.isEmpty())
         {
            int firstAddressSeparatorPos = this.address.indexOf("/");
            int secondAddressSeparatorPos = this.address.lastIndexOf("/");
            // Example: "Center /Springfield/, Main St 5*2" gives title "Center " and subtitle ",
            // Main St 5*2". Dropping the leading comma gives "Main St 5*2", joining gives "Center
            // Main St 5*2", and cutting at the last "*" returns "Center Main St 5".
            if(firstAddressSeparatorPos > -1 && secondAddressSeparatorPos > -1 && firstAddressSeparatorPos != secondAddressSeparatorPos)
            {
               String title = this.address.substring(0, firstAddressSeparatorPos);
               String subtitle = this.address.substring(secondAddressSeparatorPos + 1);
               if(subtitle.startsWith(","))
               {
                  subtitle = subtitle.substring(1).trim();
               }
               subtitle = title + subtitle;

               int entrancePos = subtitle.lastIndexOf("*");
               if(entrancePos != -1)
               {
                  return subtitle.substring(0, entrancePos).trim();
               }
               else
               {
                  return subtitle.trim();
               }
            }
         }
         return "";
      }

      private String getCityFromPoiAddress()
      {
         if(this.address != null && !this.address.isEmpty())
         {
            int firstAddressSeparatorPos = this.address.indexOf("/");
            int secondAddressSeparatorPos = this.address.lastIndexOf("/");
            // Returns the trimmed text between the first and last "/", or "" when there are fewer
            // than two.
            if(firstAddressSeparatorPos > -1 && secondAddressSeparatorPos > -1 && firstAddressSeparatorPos != secondAddressSeparatorPos)
            {
               return this.address.substring(firstAddressSeparatorPos + 1, secondAddressSeparatorPos).trim();
            }
         }
         return "";
      }

      private String getCityFromPoiAddress(String notFormattedTmAddress)
      {
         // getCities(true) provides the known city list; each token is matched against it ignoring
         // case, tokens are tried in address order, and the list's own spelling is returned for
         // the first match.
         final List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);

         if(cities != null && !cities.isEmpty())
         {
            String addressSeparator = ", ";
            // StringTokenizer treats each character of ", " as a separate delimiter, so
            // "Springfield, Main St 5" yields the tokens "Springfield", "Main", "St" and "5".
            StringTokenizer tokenizer = new StringTokenizer(notFormattedTmAddress, addressSeparator, false);

            while(tokenizer.hasMoreElements())
            {
               String partOfAddress = tokenizer.nextToken().trim();

               for(CityInfo city : cities)
               {
                  if(city.getName().equalsIgnoreCase(partOfAddress))
                  {
                     return city.getName();
                  }
               }
            }
         }

         String addressSeparator = ", ";
         // Without a list match, the city is the trimmed text before the first ", ": "Springfield,
         // Main St 5" gives "Springfield". With no such separator, or an empty prefix, the whole
         // input is returned.
         int separatorPos = notFormattedTmAddress.indexOf(addressSeparator);
         if(separatorPos != -1)
         {
            final String city = notFormattedTmAddress.substring(0, separatorPos).trim();
            if(!city.isEmpty())
            {
               return city;
            }
         }
         return notFormattedTmAddress;
      }

      private String getCityFromTM()
      {
         if(this.address != null && !this.address.isEmpty())
         {
            int firstAddressSeparatorPos = this.address.indexOf("/");
            int secondAddressSeparatorPos = this.address.lastIndexOf("/");
            // Same slash rule as getCityFromPoiAddress(): "Mall /Springfield/ *Main St 5*2" gives
            // "Springfield", and fewer than two "/" gives "".
            if(firstAddressSeparatorPos > -1 && secondAddressSeparatorPos > -1 && firstAddressSeparatorPos != secondAddressSeparatorPos)
            {
               String title = this.address.substring(firstAddressSeparatorPos + 1, secondAddressSeparatorPos);
               return title.trim();
            }
         }
         return "";
      }
   }
}
