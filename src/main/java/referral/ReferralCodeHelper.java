/*
 * Reads referral codes from the current client held by the ClientInfoManager singleton, guarding
 * against clients not yet loaded and mapping missing codes to an empty string or false.
 */
package referral;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;

import clientinfo.ClientInfoManager;

public abstract class ReferralCodeHelper {

    public static boolean hasSharingRefCode() {
        return ClientInfoManager.getInstance().hasClientsLoaded() &&
                !TextUtils.isEmpty(ClientInfoManager.getInstance().getCurrentClient().getRefCodeForSharing());
    }

    public static boolean isUsersRefCodeUsed() {
        return ClientInfoManager.getInstance().hasClientsLoaded() &&
                ClientInfoManager.getInstance().getCurrentClient().isRefCodeFromUsersUsed();
    }

    /**
     * Checks the client for null instead of calling hasClientsLoaded, and returns an empty string
     * for a family account for a simple user or when the client has no code.
     */
    public static String getUsersRefCode() {
        String usersRefCode = "";
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();

        if (currentClient != null && !currentClient.isFamilyAccountForSimpleUser()) {
            String currentClientRefCodeFromUsers = currentClient.getRefCodeFromUsers();
            if (currentClientRefCodeFromUsers != null) usersRefCode = currentClientRefCodeFromUsers;
        }

        return usersRefCode;
    }

    /**
     * Never returns null: an unloaded client list and a null code both give an empty string.
     */
    public static String getSharingRefCode() {
        String sharingRefCode = ClientInfoManager.getInstance().hasClientsLoaded()
                ? ClientInfoManager.getInstance().getCurrentClient().getRefCodeForSharing()
                : "";
        return sharingRefCode != null ? sharingRefCode : "";
    }

}
