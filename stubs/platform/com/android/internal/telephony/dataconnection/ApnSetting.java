/*
 * Stand-in for the platform's com.android.internal.telephony.dataconnection.ApnSetting, which the
 * phone's framework holds and android-all 15 no longer has. Only the member that CPMvnoReceiver
 * calls is here: it matches an APN row's MVNO type and data against the SIM records it is given.
 */
package com.android.internal.telephony.dataconnection;

import com.android.internal.telephony.uicc.IccRecords;

public class ApnSetting {

    public static boolean mvnoMatches(IccRecords r, String mvnoType, String matchData) {
        if (r == null || mvnoType == null || mvnoType.isEmpty() || matchData == null) {
            return false;
        }
        if (mvnoType.equalsIgnoreCase("spn")) {
            String spn = r.getServiceProviderName();
            return spn != null && spn.equalsIgnoreCase(matchData);
        }
        if (mvnoType.equalsIgnoreCase("imsi")) {
            return imsiMatches(matchData, r.getIMSI());
        }
        if (mvnoType.equalsIgnoreCase("gid")) {
            return startsWithIgnoreCase(r.getGid1(), matchData);
        }
        if (mvnoType.equalsIgnoreCase("iccid")) {
            return startsWithIgnoreCase(r.getIccId(), matchData);
        }
        return false;
    }

    // 'x' in the pattern stands for any digit of the IMSI
    private static boolean imsiMatches(String pattern, String imsi) {
        if (imsi == null || pattern.isEmpty() || imsi.length() < pattern.length()) {
            return false;
        }
        for (int i = 0; i < pattern.length(); i++) {
            char p = pattern.charAt(i);
            if (p != 'x' && p != 'X' && p != imsi.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value != null && !prefix.isEmpty()
                && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
