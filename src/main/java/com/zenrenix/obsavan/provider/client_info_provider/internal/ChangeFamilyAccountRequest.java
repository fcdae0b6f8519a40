/*
 * Holds the family account options for one client in immutable fields, set once in the constructor
 * and read through getters. These are which payment sources family members may use and whether
 * they are notified when an order is created or finished. Fields marked @Expose serialize under
 * snake_case names when Gson is built to honour that annotation. cardId and familyAvailable carry
 * values that such a serializer does not send.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChangeFamilyAccountRequest {

  @Expose
  @SerializedName("client_id")
  private final int id;

  @Expose
  @SerializedName("family_account_use_cashless")
  private final boolean useCashless;

  @Expose
  @SerializedName("family_account_use_bonus")
  private final boolean useBonus;

  @Expose
  @SerializedName("family_account_use_bank_card")
  private final boolean useBankCard;

  @Nullable
  private final String cardId;

  @Expose
  @SerializedName("notify_family_member_create_order")
  private final boolean useCreateOrder;

  @Expose
  @SerializedName("notify_family_member_finish_order")
  private final boolean useFinishOrder;

  /**
   * Transient, so Gson skips it by default. It travels with the object only for local checks
   * through isFamilyAvailable.
   */
  private transient final boolean familyAvailable;

  public ChangeFamilyAccountRequest(
      int id,
      boolean useCashless,
      boolean useBonus,
      boolean useBankCard,
      boolean useCreateOrder,
      boolean useFinishOrder,
      @Nullable String cardId,
      boolean familyAvailable) {

    this.id = id;
    this.useCashless = useCashless;
    this.useBonus = useBonus;
    this.useBankCard = useBankCard;
    this.useCreateOrder = useCreateOrder;
    this.useFinishOrder = useFinishOrder;
    this.cardId = cardId;
    this.familyAvailable = familyAvailable;
  }

  public @Nullable String getCardId() {
    return cardId;
  }

  public int getId() {
    return id;
  }

  public boolean isFamilyAvailable() {
    return familyAvailable;
  }

  public boolean isUseBankCard() {
    return useBankCard;
  }

  public boolean isUseBonus() {
    return useBonus;
  }

  public boolean isUseCashless() {
    return useCashless;
  }

  public boolean isUseCreateOrder() {
    return useCreateOrder;
  }

  public boolean isUseFinishOrder() {
    return useFinishOrder;
  }

  @Override
  public @NonNull String toString() {
    return "ChangeFamilyAccountRequest{" +
        "id=" + id +
        ", useCashless=" + useCashless +
        ", useBonus=" + useBonus +
        ", useBankCard=" + useBankCard +
        ", useCreateOrder=" + useCreateOrder +
        ", useFinishOrder=" + useFinishOrder +
        ", cardId='" + cardId + '\'' +
        ", familyAvailable=" + familyAvailable +
        '}';
  }
}
