/*
 * Plain holder for maximum, user and admin PIN error counts.
 */
package org.weltedex.jacknji11;

public class JC_CT1_PIN_COUNTERS {
   public long ulMaxPinErrors;
   public long ulUserPinErrors;
   public long ulAdminPinErrors;
}
