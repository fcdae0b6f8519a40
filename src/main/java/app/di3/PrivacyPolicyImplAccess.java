/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.di3;

public abstract class PrivacyPolicyImplAccess {
}
