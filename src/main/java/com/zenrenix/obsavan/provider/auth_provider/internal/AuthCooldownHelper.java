/*
 * Tracks two independent 60-second cooldowns: one runs from the last SMS request time and one from
 * the last password recovery time, and both times are stored in AuthStorage. A start method stamps
 * the current time, the elapsed-seconds methods derive the age from it, and the active checks and
 * mm:ss formatters build on that age. The nested exceptions carry no message and are thrown by
 * AuthRequestsHelper, so the exception type alone tells callers which server result occurred.
 */
package com.zenrenix.obsavan.provider.auth_provider.internal;

import app.auth2.AuthStorage;
import io.reactivex.rxjava3.core.Single;

import java.util.Date;
import java.util.Locale;

public class AuthCooldownHelper {

    /**
     * Callers match these exceptions by class, not by message; the server codes each one stands
     * for are chosen in AuthRequestsHelper.
     */
    public static class CardBlockedException extends RuntimeException {

        static final long serialVersionUID = 1L;
    }

    public static class CardNotAllowedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class PhoneBlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class CodeAttemptsExceededException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class CodeExpiredException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class PhoneAlreadyUsedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ProfileLockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AccountBlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class SessionExpiredException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class InvalidCodeException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class PasswordChangeRequiredException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class PasswordResetRequiredException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ClientBlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ServiceUnavailableException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AccessDeniedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class UnusedAuthException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    /**
     * Returns null when no SMS request was recorded; integer division truncates, so 59999 ms gives
     * 59. A clock set back after recording gives a negative value.
     */
    public Long getFirstElapsedSeconds() {
        Date lastSmsRequestTime = AuthStorage.getLastSmsRequestTime();
        if (lastSmsRequestTime == null)
            return null;
        long diffInMillies = (new Date()).getTime() - lastSmsRequestTime.getTime();
        return diffInMillies / 1000L;
    }

    public Long getSecondElapsedSeconds() {
        Date lastPasswordRecoveryTime = AuthStorage.getLastPasswordRecoveryTime();
        if (lastPasswordRecoveryTime == null)
            return null;
        long diffInMillies = (new Date()).getTime() - lastPasswordRecoveryTime.getTime();
        return diffInMillies / 1000L;
    }

    public String getFirstRemainingTime() {
        Long elapsedSeconds = getFirstElapsedSeconds();

        // An empty string, not 00:00, means no request was ever recorded.
        if (elapsedSeconds == null)
            return "";

        // Worked values: elapsed 15 leaves 45, shown as 00:45; elapsed 0 shows 01:00; elapsed 75
        // gives -15, both parts clamp to 0 and show 00:00; elapsed -30 gives 90, shown as 01:30.
        long remainingMinutes = Math.max(0, (60 - elapsedSeconds) / 60);
        long remainingSeconds = Math.max(0, (60 - elapsedSeconds) % 60);

        return String.format(Locale.US, "%1$02d:%2$02d", remainingMinutes, remainingSeconds);
    }

    public String getSecondRemainingTime() {
        Long elapsedSeconds = getSecondElapsedSeconds();

        if (elapsedSeconds == null)
            return "";

        long remainingMinutes = Math.max(0, (60 - elapsedSeconds) / 60);
        long remainingSeconds = Math.max(0, (60 - elapsedSeconds) % 60);

        return String.format(Locale.US, "%1$02d:%2$02d", remainingMinutes, remainingSeconds);
    }

    public boolean isFirstCooldownActive() {
        Long elapsedSeconds = getFirstElapsedSeconds();

        boolean result = false;

        // Negative elapsed time counts as inactive, while getFirstRemainingTime would still show
        // more than a minute for it.
        if (elapsedSeconds != null && elapsedSeconds >= 0 && elapsedSeconds < 60) {
            result = true;
        }

        return result;
    }

    public boolean isSecondCooldownActive() {
        Long elapsedSeconds = getSecondElapsedSeconds();

        boolean result = false;

        if (elapsedSeconds != null && elapsedSeconds >= 0 && elapsedSeconds < 60) {
            result = true;
        }

        return result;
    }

    public void startFirstCooldown() {
        AuthStorage.setLastSmsRequestTime(new Date());
    }

    public void startSecondCooldown() {
        AuthStorage.setLastPasswordRecoveryTime(new Date());
    }

    /**
     * Single.just evaluates its argument at this call, not on subscription, so a Single that is
     * kept and subscribed later reports the state from when it was built.
     */
    public Single<Boolean> getFirstCooldownResult(){
        return Single.just(isFirstCooldownActive());
    }
}
