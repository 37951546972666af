/*
 * Stand-in for the phone's SIM under Robolectric, registered in robolectric.properties.
 * UiccController.getInstance() gives a controller whose getIccRecords(slot, family) hands out
 * SIM records holding what the run set on Robolectric's TelephonyManager: subscriber id (IMSI),
 * SIM operator name (service provider name), group id level 1 and SIM serial number (ICCID).
 */
package com.ralneza.CPClient.stubs;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.uicc.CarrierTestOverride;
import com.android.internal.telephony.uicc.IccRecords;
import com.android.internal.telephony.uicc.SIMRecords;
import com.android.internal.telephony.uicc.UiccController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

@Implements(value = UiccController.class, isInAndroidSdk = false)
public class ShadowUiccController {

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected static UiccController getInstance() {
        return Shadow.newInstance(UiccController.class, new Class<?>[] { Context.class },
                new Object[] { RuntimeEnvironment.getApplication() });
    }

    @Implementation
    protected IccRecords getIccRecords(int phoneId, int family) throws Exception {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // records of a SIM that no modem has loaded: only the fields the getters read are set
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        IccRecords records = (IccRecords) ((Unsafe) theUnsafe.get(null)).allocateInstance(SIMRecords.class);
        ReflectionHelpers.setField(IccRecords.class, records, "mCarrierTestOverride",
                ReflectionHelpers.callConstructor(CarrierTestOverride.class, ClassParameter.from(int.class, phoneId)));
        ReflectionHelpers.setField(IccRecords.class, records, "mImsi", tm.getSubscriberId());
        ReflectionHelpers.setField(IccRecords.class, records, "mSpn", tm.getSimOperatorName());
        ReflectionHelpers.setField(IccRecords.class, records, "mGid1", tm.getGroupIdLevel1());
        ReflectionHelpers.setField(IccRecords.class, records, "mFullIccId", tm.getSimSerialNumber());
        ReflectionHelpers.setField(IccRecords.class, records, "mIccId", tm.getSimSerialNumber());
        return records;
    }
}
