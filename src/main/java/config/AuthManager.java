/*
 * Acts as a process-wide singleton facade for sign-in, combining persisted auth values
 * (AuthStorage), server-driven settings (AuthSettings), network requests (AuthRequestsHelper), two
 * cooldown timers, phone formatting and referral-session data. Each network action is wrapped in
 * an RxJava Single built with fromCallable, so the request runs only on subscription, and its
 * result then passes through a handler that throws for error codes, sets the finished flag or
 * starts a cooldown. Most referral-session methods act only while an AnalyticsTracker instance
 * exists. A successful clearAfterLogout wipes stored credentials and drops the singleton, so the
 * next getInstance builds a fresh manager.
 */
package config;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import obsavan.analytics.AnalyticsTracker;
import app.auth2.AuthSettings;
import app.auth2.AuthStorage;
import app.auth2.ReferralManager;
import com.zenrenix.obsavan.provider.auth_provider.models.ConstAuthParams;
import clientinfo.ClientInfoManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthRequestsHelper;
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper;
import com.zenrenix.obsavan.provider.auth_provider.internal.data_provider.AuthHelper;
import com.zenrenix.obsavan.provider.auth_provider.models.PhoneParams;
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.ui.auth.models.AuthParams;
import com.zenrenix.obsavan.utils.ArrayUtils;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import logging.ErrorLogger;
import app.session.ReferralData;
import security.WrongAuthTokenException;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class AuthManager {

    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully built
     * object; clearInstance and clearAfterLogout reset it to null, while callers still holding the
     * old reference keep using that old object.
     */
    public static volatile AuthManager instance;

    /**
     * clearSubscriptions empties this container; CompositeDisposable.clear disposes what it holds
     * but still accepts new subscriptions afterwards.
     */
    public final CompositeDisposable subscriptions = new CompositeDisposable();
    public final AuthRequestsHelper requests = new AuthRequestsHelper();
    /**
     * Holds two independent cooldowns: the first is started by handleLoginResult and checked at
     * the start of signInWithCredentials, the second is started by handleTimeout after
     * checkPhoneRegistered succeeds.
     */
    public final AuthCooldownHelper timer = new AuthCooldownHelper();
    public final PhoneNumberHelper formatter = new PhoneNumberHelper();
    public final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    public final ReferralManager session = new ReferralManager();

    public ConstAuthParams config;
    public AuthParams authParams;
    /**
     * Once completeSignal has been called, new subscribers get only the completion, so resetSignal
     * must swap in a fresh subject before anything can be emitted again.
     */
    public BehaviorSubject signal = BehaviorSubject.create();

    /**
     * Raw list that hasPendingAgreements casts to UserAgreement elements; it is filled by
     * loadAgreements or acceptAgreements and cleared once a submit succeeds.
     */
    public List agreements;
    /**
     * Set to true by mapVerificationResult when the server reports a wrong auth token; no code
     * here resets it to false.
     */
    public boolean blocked;
    /**
     * Set to true by the success callbacks of registerPhone, registerUser and verifyPhoneCode, or
     * directly through setFinished.
     */
    public boolean finished;
    public boolean ready;

    /**
     * The outer null check skips locking once an instance exists; the inner check stops two
     * threads that both passed the outer check from each creating a manager.
     */
    public static AuthManager getInstance() {

        if (instance == null) {

            synchronized (AuthManager.class) {

                if (instance == null) {

                    instance = new AuthManager();
                }
            }
        }

        return instance;
    }

    /**
     * Creates a random UUID only when the stored agreements id is empty, so repeated calls keep
     * the first id; getOrCreateDeviceId applies the same rule and also returns the id.
     */
    public static void ensureUuid() {

        if (AuthStorage.getAgreementsId().isEmpty()) {

            AuthStorage.setAgreementsId(UUID.randomUUID().toString());
        }
    }

    /**
     * Like the other referral-session wrappers, this does nothing when no AnalyticsTracker
     * instance exists.
     */
    public void startSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.clearInstallReferrer();
        }
    }

    /**
     * Returns false whenever the tracker is absent, whatever the session holds.
     */
    public boolean isSessionActive() {

        return AnalyticsTracker.getInstance() != null && session.isFirstRun();
    }

    public void resetSession() {

        session.clearCodeFromLink();
    }

    public void stopSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.clearProcessedCode();
        }
    }

    public boolean isReady() {

        return ready;
    }

    /** Marks the manager ready; ApplicationProvider calls it once, before its own getters run. */
    public void initialize() {

        ready = true;
    }

    public void clearLoginData() {

        AuthStorage.clearPhoneInputParam();
    }

    public void clearSubscriptions() {

        subscriptions.clear();
    }

    /**
     * The isEmpty guard covers null, and the match is case-insensitive on the whole string:
     * "LOGIN_PASS_CODE" matches here, but "login_pass" does not, because it only matches
     * isPasswordLogin.
     */
    public boolean isPassCodeLogin() {

        String authMethod = AuthSettings.getAuthMethod();

        return !TextUtils.isEmpty(authMethod) && authMethod.equalsIgnoreCase("login_pass_code");
    }

    public void clearAuthData() {

        AuthStorage.clearPhoneNumber();
    }

    public void clearAgreements() {

        agreements = null;
    }

    public boolean isPasswordLogin() {

        String authMethod = AuthSettings.getAuthMethod();

        return !TextUtils.isEmpty(authMethod) && authMethod.equalsIgnoreCase("login_pass");
    }

    /**
     * The photo lives in the app's internal files directory; the boolean result of delete is
     * ignored.
     */
    public void deleteProfilePhoto() {

        File file = new File(ObsavanApplication.getApplication().getFilesDir(), "profile.jpg");

        if (file.exists()) {

            file.delete();
        }
    }

    /**
     * Recreates the subject when it is null, so onComplete is never called on a null field.
     */
    public void completeSignal() {

        if (signal == null) {

            resetSignal();
        }

        signal.onComplete();
    }

    /**
     * Returns true when the tracker is absent, the reverse of the guard used in the other session
     * methods.
     */
    public boolean isSessionNotStarted() {

        return AnalyticsTracker.getInstance() == null || session.isReferralProcessed();
    }

    public void clearLastLogin() {

        AuthStorage.clearTempAuth();
    }

    /**
     * isTokenValid runs on subscription; a true result goes through clearAfterLogout, which wipes
     * stored credentials and drops the singleton before true is emitted.
     */
    public Single loadPhoneStatus() {

        return Single.fromCallable(requests::isTokenValid)
                .map(valid -> clearAfterLogout(valid));
    }

    /**
     * True only when no auth token is stored and settings force registration;
     * isPendingVerification uses the same check against isRegistrationMandatory.
     */
    public boolean isUnregistered() {

        return !hasStoredPhone() && AuthSettings.isRegistrationForced();
    }

    public void clearAuthState() {

        AuthStorage.clearUserName();
    }

    public void clearCachedUser() {

        AuthStorage.clearNeedToAuthorize();
    }

    public boolean hasPhone() {

        return AuthStorage.isNeedToAuthorize();
    }

    /**
     * Null or empty codes are ignored, so any temp auth value that is already stored is kept.
     */
    public void setStoredCode(String code) {

        if (code == null || code.isEmpty()) {

            return;
        }

        AuthStorage.setTempAuth(code);
    }

    public void clearInstance() {

        instance = null;
    }

    public boolean isFinished() {

        return finished;
    }

    /**
     * The field and the agreements id are set before the empty check, so an empty list still
     * replaces the stored agreements and then throws IllegalArgumentException on the caller's
     * thread rather than as a Single error. The JSON is built at once, but the request waits for
     * subscription; a successful submit clears the list.
     */
    public Single acceptAgreements(List agreements) {

        this.agreements = agreements;

        ensureUuid();

        if (ArrayUtils.isNullOrEmpty(agreements)) {

            throw new IllegalArgumentException("agreements empty error");
        }

        JsonObject jsonObject = requests.buildAgreementsJson(agreements);

        return Single.fromCallable(() -> submitAgreements(jsonObject))
                .map(success -> clearAgreementsIf(success));
    }

    /**
     * Arguments are forwarded by position to sendSignUpRequest, which normalizes the first one.
     * handleCodeResult turns error codes into exceptions and emits true only for 0, and
     * doOnSuccess then sets finished.
     */
    public Single registerPhone(String phone,
                             String lastName,
                             String firstName,
                             String middleName,
                             Boolean referralsEnabled,
                             String referralCode) {

        return Single.fromCallable(() -> sendSignUpRequest(phone, lastName, firstName, middleName, referralsEnabled, referralCode))
                .map(code -> handleCodeResult(code))
                .doOnSuccess(success -> markFinished(success));
    }

    public boolean isSessionLocked() {

        return session.isNewsReferral();
    }

    public void setAuthParams(AuthParams authParams) {

        this.authParams = authParams;
    }

    /**
     * Arguments are reordered when they are forwarded: phoneNumber and currentPassword go third
     * and fourth, ahead of confirmPassword and name, so keep that order in step with both
     * signatures. Any nonzero code is handed to throwForErrorCode.
     */
    public Single registerUser(String phone,
                            String newUser,
                            String confirmPassword,
                            String name,
                            String phoneNumber,
                            String currentPassword,
                            Boolean hasAccount,
                            String program) {

        return Single.fromCallable(() -> sendRegistrationRequest(phone, newUser, phoneNumber, currentPassword, confirmPassword, name, hasAccount, program))
                .map(code -> handleCodeValidation(code))
                .doOnSuccess(success -> markCompleted(success));
    }

    public boolean isPhoneCodeLogin() {

        String authMethod = AuthSettings.getAuthMethod();

        return !TextUtils.isEmpty(authMethod) && authMethod.equalsIgnoreCase("phone_code");
    }

    public void setSessionListener(ReferralManager.ReferralType referralType) {

        session.setReferralType(referralType);
    }

    /**
     * Validation failures come back as Single.error, so they reach the subscriber instead of being
     * thrown; sign is not checked. The resulting pair is emitted unchanged.
     */
    public Single verifyPhoneCode(String phone,
                               String sign,
                               String userName) {

        if (phone == null || phone.isEmpty()) {

            return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
        }

        if (userName == null || userName.isEmpty()) {

            return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
        }

        return Single.fromCallable(() -> requestPhoneVerification(phone, sign, userName))
                .doOnSuccess(result -> markPairProcessed(result));
    }

    /**
     * While agreements are in use this always returns false. Otherwise any difference counts, so a
     * stored 6 against a current 5 returns true here, although isNotTermsAccepted would return
     * false.
     */
    public boolean isCodeChanged() {

        if (isAuthorizing()) {

            return false;
        }

        // The stored privacy policy version differs from the current one
        return AuthStorage.getPrivacyPolicyVersion() != getCodeVersion();
    }

    public void setConfig(ConstAuthParams config) {

        this.config = config;
    }

    public String serializeAgreements(List userAgreements) {

        return requests.joinAcceptedAgreementIds(userAgreements);
    }

    public boolean hasActiveSession() {

        return session.getInstallReferrer() != null;
    }

    public void pauseSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.markFirstRun();
        }
    }

    /**
     * storeCodeLength copies this settings value into storage, after which isCodeChanged and
     * isNotTermsAccepted both return false until the settings version changes.
     */
    public final int getCodeVersion() {

        return AuthSettings.getPrivacyPolicyVersion();
    }

    public boolean isResendAvailable() {

        return timer.isFirstCooldownActive();
    }

    public void resumeSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.markReferralProcessed();
        }
    }

    /**
     * Unlike ensureUuid, this returns the id that is either read from storage or freshly generated
     * and saved.
     */
    public String getOrCreateDeviceId() {

        String id = AuthStorage.getAgreementsId();

        if (id.isEmpty()) {

            id = UUID.randomUUID().toString();

            AuthStorage.setAgreementsId(id);
        }

        return id;
    }

    public boolean isCodeRequestLocked() {

        return timer.isSecondCooldownActive();
    }

    public void clearUserId() {

        AuthStorage.setNeedToAuthorize();
    }

    /**
     * Returns the auth code length from settings.
     */
    public int getAttemptCount() {

        return AuthSettings.getAuthCodeLength();
    }

    public boolean isPendingVerification() {

        return !hasStoredPhone() && AuthSettings.isRegistrationMandatory();
    }

    public void setFinished(boolean finished) {

        this.finished = finished;
    }

    public AuthParams getAuthParams() {

        return authParams;
    }

    public boolean isAuthorizing() {

        return AuthSettings.isAgreementsUsed();
    }

    public void setPhoneNumber(String phoneNumber) {

        AuthStorage.setPhoneInputParam(phoneNumber);
    }

    public String getStoredPhone() {

        return AuthStorage.getAuthToken();
    }

    public boolean isSmsCodeSent() {

        return AuthSettings.isCallAuthCodeUsed();
    }

    /**
     * Saves the code only when the tracker exists and the code is non-empty; otherwise the stored
     * value is left as it is.
     */
    public void updateSessionToken(String processedCode) {

        if (AnalyticsTracker.getInstance() != null
                && processedCode != null
                && !processedCode.isEmpty()) {

            session.saveProcessedCode(processedCode);
        }
    }

    public BehaviorSubject getSignal() {

        return signal;
    }

    public boolean isPhoneVerified() {

        return AuthSettings.isEmailBlacklistUsed();
    }

    public void setSessionPhone(String phone) {

        session.setPendingCode(phone);
    }

    public String getSessionToken() {

        return session.getPendingCode();
    }

    public boolean isEmailVerified() {

        return AuthSettings.isEmailAuthCodeUsed();
    }

    public void setBlocked(boolean blocked) {

        this.blocked = blocked;
    }

    public String formatPhone(String phone) {

        return formatter.normalizePhone(phone);
    }

    public boolean isPasswordSet() {

        return AuthSettings.isAccountDeletionAllowed();
    }

    public boolean isNotSetUp() {

        return !AuthSettings.isClientNameHidden();
    }

    public Long getResendTimeout() {

        return timer.getFirstElapsedSeconds();
    }

    /**
     * True only when call-based codes are unused and isSessionExpired is also false.
     */
    public boolean isUnverified() {

        return !AuthSettings.isCallAuthCodeUsed() && !isSessionExpired();
    }

    public boolean isNotCodeExpired() {

        return !AuthSettings.isDateOfBirthHidden();
    }

    public String getLinkCode() {

        return session.getCodeFromLink();
    }

    /**
     * AuthHelper picks a regex from the phone and the configured phone params list, and that regex
     * is then matched against the same phone.
     */
    public boolean isPhoneValid(String phone) {

        return AuthSettings.matchesRegex(phone, AuthHelper.getPhoneRegexp(phone, getPhoneParamsList()));
    }

    /**
     * The first-cooldown flag is resolved first; if it is active, startVerification throws
     * UnusedAuthException inside flatMap, so the subscriber gets an error and no request is sent.
     * Otherwise the request runs, and a code of 0 starts the first cooldown.
     */
    public Single signInWithCredentials(String password,
                                     String phone,
                                     String email,
                                     String nickname,
                                     String username) {

        return timer.getFirstCooldownResult()
                .flatMap(cooldownActive -> startVerification(phone, password, email, nickname, username, cooldownActive))
                .map(result -> handleLoginResult((Integer) result));
    }

    public ConstAuthParams getConfig() {

        return config;
    }

    /**
     * Requires a stored auth token and no pending reauthorization flag.
     */
    public boolean isAuthorized() {

        return hasStoredPhone() && !AuthStorage.isNeedToAuthorize();
    }

    /**
     * The phone reaches requestPasswordRecovery as given, without normalizePhone; a true result
     * starts the second cooldown.
     */
    public Single checkPhoneRegistered(String phone) {

        if (phone == null || phone.isEmpty()) {

            return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
        }

        return Single.fromCallable(() -> checkPhoneExists(phone))
                .map(success -> handleTimeout(success));
    }

    public FirebaseAuth getFirebaseAuth() {

        return firebaseAuth;
    }

    /**
     * Stored 3 against current 5 gives true; equal or higher stored versions give false.
     */
    public boolean isNotTermsAccepted() {

        return AuthStorage.getPrivacyPolicyVersion() < AuthSettings.getPrivacyPolicyVersion();
    }

    /**
     * Returns false when agreements are unused or the list is empty, skips null entries, and stops
     * at the first unaccepted item: [accepted, null, unaccepted] gives true.
     */
    public boolean hasPendingAgreements() {

        if (!isAuthorizing()) {

            return false;
        }

        if (ArrayUtils.isNullOrEmpty(agreements)) {

            return false;
        }

        for (UserAgreement item : (List<UserAgreement>) agreements) {

            if (item == null) {

                continue;
            }

            if (!item.isAccepted()) {

                return true;
            }
        }

        return false;
    }

    public boolean isWorkDone(String userName) {

        return AuthHelper.isWorkDone(userName);
    }

    public void resetSignal() {

        signal = BehaviorSubject.create();
    }

    public Long getResendDelay() {

        return timer.getSecondElapsedSeconds();
    }

    /**
     * A wrong-token code sets blocked before throwing, and the flag stays set after the error is
     * handled. Any other code becomes true for 0 and false otherwise, without throwing.
     */
    public final SingleSource mapVerificationResult(Integer code) throws WrongAuthTokenException {

        if (WrongAuthTokenException.isWrongAuthToken(code)) {

            setBlocked(true);

            throw new WrongAuthTokenException();
        }

        return Single.just(code == 0);
    }

    public boolean isSessionExpired() {

        return AuthSettings.isEmailAuthCodeEnabled();
    }

    public String getSessionKey() {

        return session.getMailConfirmedUrl();
    }

    /**
     * Normalizes the phone before sending the token request; the raw Integer code is returned for
     * mapVerificationResult to interpret.
     */
    public final Integer fetchStatusCode(String normalizedPhone) {

        return requests.sendTokenRequest(normalizePhone(normalizedPhone));
    }

    public boolean matchesStoredCredentials(String field1, String field2) {

        return AuthSettings.matchesRegex(field1, field2);
    }

    public ReferralData getSessionProfile() {

        if (AnalyticsTracker.getInstance() != null) {

            return session.getInstallReferrer();
        }

        return null;
    }

    /**
     * On true, removes the token, temp auth, phone number, user name and phone input param, then
     * drops the singleton; the reauthorization flag and agreements id stay. On false nothing
     * changes.
     */
    public final Boolean clearAfterLogout(Boolean authenticated) {

        if (authenticated) {

            AuthStorage.clearAuthToken();
            AuthStorage.clearTempAuth();
            AuthStorage.clearPhoneNumber();
            AuthStorage.clearUserName();
            AuthStorage.clearPhoneInputParam();

            clearInstance();
        }

        return authenticated;
    }

    public void storeCodeLength() {

        AuthStorage.setPrivacyPolicyVersion(getCodeVersion());
    }

    /**
     * Compares the raw input with the mask derived from the stored phone input param.
     */
    public int getPhoneIndex(String raw) {

        return formatter.getDigitsDifference(raw, getFormattedPhone());
    }

    public final Integer sendSignUpRequest(String login,
                                           String newPassword,
                                           String phone,
                                           String code,
                                           Boolean allowSMS,
                                           String methodString) {

        return requests.confirmAuthCode(normalizePhone(login),
                newPassword,
                phone,
                code,
                allowSMS,
                methodString);
    }

    /**
     * Applied to the login or phone in fetchStatusCode, sendSignUpRequest, sendRegistrationRequest
     * and requestAuthCode, and inside getPhoneDisplay.
     */
    public String normalizePhone(String phone) {

        return formatter.stripToPhoneChars(phone);
    }

    /**
     * throwForErrorCode sees every result, including 0, and only 0 yields true;
     * handleCodeValidation skips the call for 0 and returns true for any code that does not throw.
     */
    public final Boolean handleCodeResult(Integer result) {

        requests.throwForErrorCode(result);

        return result == 0;
    }

    /**
     * Looks up the phone params entry using the phone input param saved by setPhoneNumber.
     */
    public PhoneParams buildPhoneParams() {

        return AuthHelper.findPhoneParams(getStoredToken(), getPhoneParamsList());
    }

    public final void markFinished(Boolean success) {

        finished = true;
    }

    /**
     * Returns the phone input param, not the auth token; getFormattedPhone, getCountryCode and
     * buildPhoneParams all key off it.
     */
    public String getStoredToken() {

        return AuthStorage.getPhoneInputParam();
    }

    public final Integer sendRegistrationRequest(String phoneNumber,
                                                 String shortLogin,
                                                 String newLogin,
                                                 String newLogin2,
                                                 String newPassword,
                                                 String newPassword2,
                                                 Boolean withAgreements,
                                                 String codeString) {

        return requests.registerNewClient(normalizePhone(phoneNumber),
                shortLogin,
                newLogin,
                newLogin2,
                newPassword,
                newPassword2,
                withAgreements,
                codeString);
    }

    /**
     * The mask is chosen by matching the stored phone input param against the settings phone
     * params list.
     */
    public String getFormattedPhone() {

        return AuthHelper.getPhoneMask(getStoredToken(), getPhoneParamsList());
    }

    public final Boolean handleCodeValidation(Integer code) {

        if (code != 0) {

            requests.throwForErrorCode(code);
        }

        return true;
    }

    public String getStoredLogin() {

        return AuthStorage.getPhoneNumber();
    }

    public final void markCompleted(Boolean finished) {

        this.finished = true;
    }

    public List getPhoneParamsList() {

        return AuthSettings.getPhoneParamsList();
    }

    public final Pair requestPhoneVerification(String phone,
                                               String sign,
                                               String userName) {

        return requests.fetchCredentials(phone, sign, userName);
    }

    public final void markPairProcessed(Pair result) {

        finished = true;
    }

    /**
     * Keeps only the trailing digits of the mask from getFormattedPhone.
     */
    public String getNormalizedPhone() {

        return formatter.getTrailingDigits(getFormattedPhone());
    }

    /**
     * Used by loadAgreements to cache the fetched list and make sure an agreements id exists
     * before the list is emitted.
     */
    public final List storeAgreements(List agreements) {

        this.agreements = agreements;
        ensureUuid();

        return agreements;
    }

    public String getCountryCode() {

        return AuthHelper.getPhoneRegexp(getStoredToken(), getPhoneParamsList());
    }

    /**
     * Normalizes first, then keeps the part before a hash character.
     */
    public String getPhoneDisplay(String phone) {

        return formatter.getPartBeforeHash(normalizePhone(phone));
    }

    public final Boolean submitAgreements(JsonObject jsonObject) throws IOException {

        return requests.sendAndCheckSuccess(jsonObject);
    }

    public String getSessionSecret() {

        return session.getProcessedCode();
    }

    public final Boolean clearAgreementsIf(Boolean success) {

        if (success) {

            agreements = null;
        }

        return success;
    }

    public String getStoredEmail() {

        return AuthStorage.getUserName();
    }

    public final Integer requestAuthCode(String login,
                                         String newPassword,
                                         String newPassword2,
                                         String password,
                                         String phoneNumber) {

        return requests.sendRegistrationRequest(normalizePhone(login), newPassword, newPassword2, password, phoneNumber);
    }

    public List getAgreements() {

        return agreements;
    }

    /**
     * Throwing here, inside flatMap, turns an active cooldown into an error of the outer Single;
     * otherwise the request is deferred until subscription.
     */
    public final SingleSource startVerification(String phone,
                                       String password,
                                       String email,
                                       String nickname,
                                       String username,
                                       Boolean cooldownActive) {

        if (cooldownActive) {

            throw new AuthCooldownHelper.UnusedAuthException();
        }

        return Single.fromCallable(() -> requestAuthCode(phone, password, email, nickname, username));
    }

    /**
     * Prefers the current client's name, trimmed; a name that is only spaces passes the non-empty
     * check and comes back as "" rather than falling back to the stored user name, which is used
     * only when the client or its name is missing.
     */
    public String getClientName() {

        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        String clientName = null;

        if (clientInfo != null
                && clientInfo.getName() != null
                && !clientInfo.getName().isEmpty()) {

            clientName = clientInfo.getName().trim();
        }

        if (clientName == null) {

            clientName = AuthStorage.getUserName();
        }

        return clientName;
    }

    /**
     * A result of 0 starts the first cooldown and returns true; any other result goes to
     * throwForErrorCode, and if that does not throw, false is returned.
     */
    public final Boolean handleLoginResult(Integer result) {

        if (result.equals(0)) {

            timer.startFirstCooldown();
        }

        if (result != 0) {

            requests.throwForErrorCode(result);
        }

        return result.equals(0);
    }

    public String getCodeHash() {

        return timer.getFirstRemainingTime();
    }

    public final Boolean checkPhoneExists(String normalized) {

        return requests.requestPasswordRecovery(normalized);
    }

    public String getCodeToken() {

        return timer.getSecondRemainingTime();
    }

    /**
     * Starts the second cooldown only on success, and passes the flag through unchanged.
     */
    public final Boolean handleTimeout(Boolean success) {

        if (success) {

            timer.startSecondCooldown();
        }

        return success;
    }

    public void disposeSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.incrementRunCounter();
        }
    }

    /**
     * The fetched list is cast to a raw List and cached through storeAgreements before it is
     * emitted.
     */
    public Single loadAgreements() {

        return Single.fromCallable(requests::getUserAgreements)
                .map(list -> storeAgreements((List) list));
    }

    public boolean isFirstRun() {

        return AuthSettings.isPasswordRecoveryEnabled();
    }

    public boolean isRemembered() {

        return !TextUtils.isEmpty(AuthStorage.getAuthToken());
    }

    public boolean hasSession() {

        return session.getLinkUri() != null;
    }

    /** Set in storage when the server asked the user to sign in again. */
    public boolean isReauthRequired() {

        return AuthStorage.isNeedToAuthorize();
    }

    public boolean hasStoredPhone() {

        return !TextUtils.isEmpty(getStoredPhone());
    }

    /**
     * The intent must carry data, but the result then depends only on the session's stored link
     * URI, not on the intent's own data.
     */
    public boolean hasSessionFromIntent(Intent intent) {

        if (intent == null) {

            return false;
        }

        if (intent.getData() == null) {

            return false;
        }

        return session.getLinkUri() != null;
    }

    /**
     * The stored phone number is read and the log line written when this method is called, not on
     * subscription, so a number changed in between is not picked up.
     */
    public Single loadStatus() {

        ErrorLogger.getInstance().log(AuthManager.class, "LOADING", "I started");

        String storedLogin = AuthStorage.getPhoneNumber();

        return Single.fromCallable(() -> fetchStatusCode(storedLogin))
                .flatMap(code -> mapVerificationResult(code));
    }

    public boolean hasPendingSession() {

        return session.isDiscountReferral();
    }

    /**
     * Requires more than one phone params entry and the phone_code auth method.
     */
    public boolean isMultiAccount() {

        return getPhoneParamsList().size() > 1 && isPhoneCodeLogin();
    }

    public void cancelSession() {

        session.clearReferralType();
    }

    public boolean isPhoneConfirmed() {

        return AuthSettings.isEmailCheckNone();
    }

    public boolean isOfflineMode() {

        return false;
    }

    public void clearStoredState() {

        AuthStorage.clearLastSmsRequestTime();
    }

    public boolean isPhoneLocked() {

        return AuthSettings.isEmailCheckAll();
    }

    public void resetSessionInfo() {

        session.processReferral();
    }

    public void clearStoredCode() {

        AuthStorage.clearLastPasswordRecoveryTime();
    }

    public boolean isEmailLocked() {

        return AuthSettings.isEmailCheckSingle();
    }

    public void refreshSession() {

        if (AnalyticsTracker.getInstance() != null) {

            session.sendInstallReferrerEvent();
        }
    }

    public void endSession() {

        session.clearLinkUri();
    }

    /**
     * True only while the run counter is exactly 1; each disposeSession call with a tracker
     * present increments it.
     */
    public boolean isSessionActiveState() {

        return AnalyticsTracker.getInstance() != null && session.getRunCounter() == 1;
    }

    public void clearUserData() {

        AuthStorage.clearAuthToken();
    }
}
