/*
 * Activity that asks the user for a PIN, checks it against a MAC carried in its starting intent,
 * and then either forwards the message to MVNO lookup or deletes it. onCreate copies the intent's
 * mac, security and rawdata extras into static fields, and the static checks and
 * checkInputPassword read those fields, so onCreate must run before any check that relies on them.
 * The positive button calls checkInputPassword. For "userpin" that keys HMAC-SHA1 with the PIN
 * bytes; for "usernetwpin" it keys it with a hex key built from the scrambled IMSI and the PIN; in
 * both cases the message is the raw data. A match sends GetMvno for a chosen SIM slot through
 * requestMvno, while the Cancel button or running out of retries sends MsgDelete.
 */
package com.ralneza.CPClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CPCheckPinCodeDialog extends Activity {
    
    private static final String TAG = "[CPClient]";
    
    Context context;
    /**
     * Launching intent, kept so requestMvno can copy its NotificationID and ApplyData extras into
     * the forwarded broadcast.
     */
    Intent intent;
    NotificationManager notificationManager;
        
    /**
     * The notification is cancelled on a correct PIN, on the Cancel button and after the last
     * failed retry, but not when the SIM is not ready or the dialog is cancelled by other means.
     */
    int notificationId;
    
    /**
     * Set from the NeedPWDialog extra; when false, onCreate finishes at once without showing
     * anything.
     */
    private boolean needPwDialog = false;    
    
    private int maxRetry = 0;              // Allowable retry times for password
    /**
     * Incremented before each check of a non-empty PIN. With maxRetry 3, the first two wrong PINs
     * clear the field and the third ends the screen; with maxRetry 0 or 1, the first wrong PIN
     * does.
     */
    private int retryCount = 0;            // Number of password attempts made so far
    
    /**
     * Per-SIM results of the usernetwpin check on a multi-SIM device, read by the positive-button
     * handler to pick slot 0 before slot 1. Each flag is only reassigned when its slot has a valid
     * subscription.
     */
    private boolean verifySim1 = false;
    private boolean verifySim2 = false;
    
    private final static String DEFAULT_MAC = "";
    private final static String DEFAULT_SECURITY = "";
    /**
     * These are static, so one value is shared by every instance and by the static check methods.
     * onCreate overwrites them from the intent and turns a null mac or security into an empty
     * string, while rawData can stay null.
     */
    private static String mac = DEFAULT_MAC;
    private static String security = DEFAULT_SECURITY;
    private static byte[] rawData;

    /**
     * Values of the security extra that select the check in checkInputPassword; any other value,
     * including the empty default, makes that check return false.
     */
    private static String USER_PIN_SECURITY = "userpin";
    private static String USER_NETW_PIN_SECURITY = "usernetwpin";
    
    /**
     * Index constants for scramble and buildPinCandidate: a 15-character IMSI gets the 9 prefix
     * and others get 1, the scrambled result is always 16 characters, and positions 14 and 15 are
     * tested for the 'f' pad. CHAR_PADDING is prepended as the digit 3 to every PIN character.
     */
    private final static int SUBSTR_START = 0;
    private final static int PREFIX_SHORT_LEN = 1;
    private final static int CHAR_PADDING = 3;
    private final static int PREFIX_LONG_LEN = 9;
    private final static int SUBSTR_END = 13;
    private final static int PAD_INDEX = 14;
    private final static int IMSI_LENGTH = 15;
    private final static int SCRAMBLE_LENGTH = 16;
    
    /**
     * Algorithm name used both for Mac.getInstance and for the SecretKeySpec in hmacSha1.
     */
    private static String MAC_ALGORITHM = "HmacSHA1";
    private static char PAD_CHAR = 'f'; 
    
    /*
     *  Check NETWPIN: compares the given MAC with the HMAC of the
     *  scrambled IMSI keyed by the raw data.
     */ 

    public static boolean checkNetwPin(Context context, String networkPinMAC,
            byte[] networkPinRAW, String curIMSI) {
        // Unlike checkUserNetwPin, the MAC and the raw data come from the arguments, not the
        // static fields, and the key is the scrambled IMSI alone, with no PIN digits appended.
        boolean checkResult = false;

        // A null or empty IMSI cannot be scrambled, so the check fails before any HMAC is
        // computed.
        if (curIMSI == null || "".equals(curIMSI)) {
            if (CPConfig.logEnabled) {
                Log.i(TAG, "[CPCheckPinCodeDialog.java] CheckNETWPIN() : IMSI is not available, return.");
            }
            return checkResult;
        }
        String scrambledIMSI = scramble(curIMSI);

        try {
            // Key is the scrambled IMSI read as hex and the message is the raw data; the digest
            // text is compared to the given MAC ignoring case.
            String netwPinHMAC = SimUtils.bytesToHex(hmacSha1(
                    hexToBytes(scrambledIMSI), networkPinRAW));
            if (networkPinMAC.compareToIgnoreCase(netwPinHMAC) == 0) {
                checkResult = true;
                if (CPConfig.logEnabled) {
                Log.i(TAG, "[CPCheckPinCodeDialog.java] CheckNETWPIN() : NETWPIN correct");
                }
           }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return checkResult;
    }
    
    /**
     * Checks a PIN in usernetwpin mode against the static mac and rawData set in onCreate. The key
     * is the hex bytes of buildPinCandidate's string and the message is rawData; the result is
     * false when no candidate can be built or the HMAC throws.
     */
    public static boolean checkUserNetwPin(String userPin, String curIMSI) {
        boolean checkResult = false;

        String re_pw = buildPinCandidate(userPin, curIMSI);
        if (re_pw == null) {
            if (CPConfig.logEnabled) {
            Log.i(TAG, "[CPCheckPinCodeDialog.java] checkUserNetwPIN() : re_pw is not available, return.");
            }
            return checkResult;
        }

        try {
            String userNetwPinHMAC = SimUtils.bytesToHex(hmacSha1(
                    hexToBytes(re_pw), rawData));
            
            if (mac.compareToIgnoreCase(userNetwPinHMAC) == 0) {
                checkResult = true;
                if (CPConfig.logEnabled) {
                Log.i(TAG, "[CPCheckPinCodeDialog.java] checkUserNetwPIN() : USERNETWPIN correct");
                }
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
     
        return checkResult;
    }
    
    /**
     * Computes HMAC-SHA1 over value using keyString as the raw key; a new Mac instance is created
     * on each call.
     */
    public static byte[] hmacSha1(byte[] keyString, byte[] value)
            throws NoSuchAlgorithmException, InvalidKeyException {

        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        SecretKeySpec key = new SecretKeySpec(keyString, 0, keyString.length, MAC_ALGORITHM);
        mac.init(key);
        return mac.doFinal(value);
    }

    /**
     * Builds the hex string whose bytes key the usernetwpin HMAC: the scrambled IMSI followed by a
     * 3 before each PIN character. For IMSI 123456789012345 and PIN 1234, the scrambled part is
     * 1932547698103254 and the suffix is 31323334, giving 193254769810325431323334. Returns null
     * for a null or empty IMSI.
     */
    private static String buildPinCandidate(String userPin, String curIMSI) {
        String result = null;

        char[] userPinChar = userPin.toCharArray();
        String userAdd = "";

        if (curIMSI == null || "".equals(curIMSI)) {
            if (CPConfig.logEnabled) {
            Log.i(TAG, "[CPCheckPinCodeDialog.java] curIMSI is available, return");
            }
            return result;
        }

        String scrambledIMSI = scramble(curIMSI);
        char[] scrambledIMSIChar = scrambledIMSI.toCharArray();

        for (int i = 0; i < userPinChar.length; i++) {
            // CHAR_PADDING is an int, so adding it to the character's string yields the two
            // characters 3 and that character. For digits 0 to 9 this equals their ASCII code in
            // hex, so '7' becomes 37.
            userAdd = userAdd.concat(CHAR_PADDING + String.valueOf(userPinChar[i]));
        }

        // When both of the last two scrambled positions hold 'f', only the first 13 characters are
        // kept before the PIN suffix; otherwise all 16 are kept.
        if (scrambledIMSIChar[PAD_INDEX] == PAD_CHAR
                && scrambledIMSIChar[IMSI_LENGTH] == PAD_CHAR) {
            result = scrambledIMSI.substring(SUBSTR_START, SUBSTR_END)
                    + userAdd;
        } else {
            result = scrambledIMSI + userAdd;
        }
        return result;
    }

    /**
     * Parses s as one unsigned hex number and returns BigInteger's two's-complement bytes. Leading
     * zero bytes are dropped, and a 0x00 byte is added when the top bit is set: 1932 gives 0x19
     * 0x32, while ff gives 0x00 0xff.
     */
    public static byte[] hexToBytes(String s) {
        byte[] b;
        try {
            b = new BigInteger(s, 16).toByteArray();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            if (CPConfig.logEnabled) {
            Log.i(TAG, "CPCheckPinCodeDialog() NumberFormatException");
            }
            b = "0".getBytes();
        }
        return b;
    }

    // Prefixes the IMSI with a length digit and swaps each digit pair, padding with 'f'.
    private static String scramble(String curIMSI) {
        String curIMSIPrefix = "";

        // A 15-character IMSI gets the prefix 9 and any other length gets 1; the character pairs
        // are then swapped, so 123456789012345 becomes 9123456789012345 and then 1932547698103254.
        if (curIMSI.length() == IMSI_LENGTH) {
            curIMSIPrefix = PREFIX_LONG_LEN + curIMSI;
        } else {
            curIMSIPrefix = PREFIX_SHORT_LEN + curIMSI;
        }
        char[] chars = curIMSIPrefix.toCharArray();
        char[] c = new char[SCRAMBLE_LENGTH];

        // Walks the even indices up to 14 and swaps each full pair. When a single character is
        // left over, the 'f' pad goes first and that character second, so 14-digit 12345678901234
        // becomes 11325476981032f4; characters past the sixteenth are ignored.
        for (int i = 0; i < SCRAMBLE_LENGTH; i = i + 2) {
            if ((i < (chars.length - 1))) {
                c[i] = chars[i + 1];
                c[i + 1] = chars[i];
            } else if (i == (chars.length - 1)) {
                c[i] = PAD_CHAR;
                c[i + 1] = chars[i];
            }

        }
        return String.valueOf(c);
    }
    
    /**
     * Builds and shows the PIN dialog. The positive button gets an empty listener so that the
     * button exists, and after show() its click handler is replaced, which keeps the dialog open
     * after a wrong PIN; getButton only returns the button once the dialog is shown.
     */
    private void showPwDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(
                R.layout.cpclient_input_pin_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cpclient_dialog_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.cpclient_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
        // The Cancel button sends MsgDelete, limited to this package and carrying the notification
        // ID, then cancels the notification and finishes.
        builder.setNegativeButton(R.string.cpclient_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CPConfig.logEnabled) {
                        Log.i(TAG, "[CPCheckPinCodeDialog.java] showPWDialog() : Press Cancel on dialog,so delete message on db");
                        }

                        //Remove Notification from Apply
                        Intent intent = new Intent("CPClient.intent.action.MsgDelete");
                        intent.setPackage("com.ralneza.CPClient");
                        intent.putExtra("NotificationID", notificationId);
                        sendBroadcast(intent);

                        notificationManager.cancel(notificationId);
                        dialog.dismiss();
                        finish();
                    }
                });
        
        // Any other cancel of the dialog, such as the back key, only closes it and finishes;
        // unlike the Cancel button, it sends no MsgDelete and leaves the notification in place.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {                
                if (CPConfig.logEnabled) {
                Log.i(TAG, "[CPCheckPinCodeDialog.java] showPWDialog() : Press Cancel on Keyboard,so this dialog is canceled");
                }
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {                            
                            // Each press first requires a ready SIM; otherwise the dialog closes
                            // without counting a retry or touching the notification.
                            TelephonyManager tm = (TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            
                            if (tm != null
                                    && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {

                                EditText inputPwdText = dialogView
                                        .findViewById(R.id.et_input_password);
                                String inputPwd = inputPwdText.getText().toString();

                                // Empty input shows a toast and does not count as an attempt.
                                if ((inputPwd != null) && (!inputPwd.equals(""))) {
                                    // Check whether password is valid or not

                                    retryCount = retryCount + 1;
                                    
                                    // On success the slot for MVNO lookup depends on the security
                                    // mode. userpin uses the slot of the default data
                                    // subscription; usernetwpin uses slot 0 if SIM 1 matched, else
                                    // slot 1 if SIM 2 matched, else the default data slot;
                                    // single-SIM devices use slot 0.
                                    if(checkInputPassword(inputPwd)){
                                    // If password is correct, remove notification
                                        if (SimUtils.isMultiSimEnabled(context)) {
                                            int slot = -1;
                                            if (CPConfig.logEnabled) {
                                            Log.i(TAG, "[CPCheckPinCodeDialog.java] onClick() : security: " + security
                                                    + ", Default is " + SubscriptionManager.getDefaultDataSubscriptionId());
                                            }
                                            if (security.equals(USER_PIN_SECURITY)) {
                                               
                                                slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
                                            } else if (security.equals(USER_NETW_PIN_SECURITY)) {                                                                                            
                                                
                                                if (verifySim1) {
                                                    slot = 0;
                                                } else if (verifySim2) {
                                                    slot = 1;
                                                } else {
                                                    slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
                                                }
                                                
                                            } else {
                                                slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
                                            }
                                            requestMvno(slot);
                                        } else {
                                            requestMvno(0);
                                        }
                                        
                                        notificationManager.cancel(notificationId);
                                        dialog.dismiss();
                                        finish(); 

                                    } else {
                                        Toast.makeText(context,
                                                context.getResources()
                                                        .getString(R.string.cpclient_pw_error),
                                                Toast.LENGTH_SHORT).show();
                                        if (CPConfig.logEnabled) {
                                        Log.i(TAG, "[CPCheckPinCodeDialog.java] onClick() : Incorrect PIN code, mUserRetrytimes:"+ retryCount + "/" + maxRetry);
                                        }
                                        // Below the limit the field is cleared for another try; at
                                        // the limit the message is deleted the same way as with
                                        // the Cancel button.
                                        if (retryCount < maxRetry) {
                                            inputPwdText.setText("");
                                        } else {

                                                // If wrong password , remove notification  
                                                if (CPConfig.logEnabled) {
                                                Log.i(TAG, "[CPCheckPinCodeDialog.java] showPWDialog() : Error PW Retry, so delete message on db");
                                                }
                                                
                                                //Remove notification from apply
                                                Intent intent = new Intent("CPClient.intent.action.MsgDelete");
                                                intent.setPackage("com.ralneza.CPClient");
                                                intent.putExtra("NotificationID", notificationId);
                                                sendBroadcast(intent);

                                                notificationManager.cancel(notificationId);
                                                dialog.dismiss();
                                                finish();
                                        }
                                    } // end password, couldn't pass
                                } else {                       
                                        // if password is empty
                                    if (CPConfig.logEnabled) {
                                    Log.i(TAG, "[CPCheckPinCodeDialog.java] onClick() : PIN code is empty.");
                                    }
                                    Toast.makeText(context,
                                            context.getResources().getString(
                                                    R.string.cpclient_pw_empty),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // if sim not enable
                                if (CPConfig.logEnabled) {
                                Log.i(TAG, "[CPCheckPinCodeDialog.java] onClick() : SIM is not available.");
                                }
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(
                                                R.string.cpclient_sim_not_available),
                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                finish();
                            }
                        }
                    });
    }

    /**
     * Sends GetMvno, limited to this package and handled by CPMvnoReceiver. It carries the
     * launching intent's NotificationID and ApplyData plus the chosen slot, and the receiver
     * answers with MsgApply.
     */
    void requestMvno(int slot){
        
        Intent newIntent = new Intent("CPClient.intent.action.GetMvno");
        newIntent.setPackage("com.ralneza.CPClient");
        newIntent.putExtra("NotificationID", intent.getIntExtra("NotificationID", 0));
        newIntent.putExtra("slotID", slot);
        newIntent.putExtra("ApplyData", intent.getSerializableExtra("ApplyData"));
        sendBroadcast(newIntent);
    }
    
    /**
     * Picks the check from the static security value. userpin keys HMAC-SHA1 with the PIN's bytes
     * in the platform default charset and compares the result with mac; usernetwpin delegates to
     * checkUserNetwPin with each SIM's IMSI; any other value returns false.
     */
    boolean checkInputPassword(String inputPwd) {
        boolean result = false;
        if (security.equals(USER_PIN_SECURITY)) {
            try {
                String userPinHMAC = SimUtils.bytesToHex(hmacSha1(inputPwd.getBytes(), rawData));
                if (mac.compareToIgnoreCase(userPinHMAC) == 0) {
                    result = true;
                    if (CPConfig.logEnabled) {
                    Log.i(TAG, "[CPCheckPinCodeDialog.java] checkInputPassword() : USERPIN correct");
                    }
                } else {
                    result = false;
                }
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else if (security.equals(USER_NETW_PIN_SECURITY)) {            
            
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            
            if (tm == null) {
                result = false;
                if (CPConfig.logEnabled) {
                Log.e(TAG, "[CPCheckPinCodeDialog.java] checkInputPassword() : TelephonyManager is not available.");
                }
            } else if (SimUtils.isMultiSimEnabled(context)) {
                int subId_1 = SimUtils.getSubscriptionId(0);
                if (subId_1 != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    verifySim1 = checkUserNetwPin(inputPwd, tm.getSubscriberId(subId_1));                
                } 
                int subId_2 = SimUtils.getSubscriptionId(1);
                if (subId_2 != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    verifySim2 = checkUserNetwPin(inputPwd, tm.getSubscriberId(subId_2));
                }
                
                if (CPConfig.logEnabled) {
                Log.e(TAG, "[CPCheckPinCodeDialog.java] checkInputPassword() : mVerifySim_1: "
                        + verifySim1 + ", mVerifySim_2:" + verifySim2);
                }
                
                if (verifySim1 || verifySim2) {
                    result = true;
                } else {
                    result = false;
                }                
            } else {                
                // On single-SIM devices the default subscriber IMSI is used.
                result = checkUserNetwPin(inputPwd, tm.getSubscriberId());
            }
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        intent = getIntent();        

              
        // Settings must load before passwordRetries and the logEnabled flag are read below.
        CPConfig.initSettings(context);     

        // Get notification id
        notificationId = intent.getIntExtra("NotificationID", 0);
        maxRetry = Integer.valueOf(CPConfig.passwordRetries);
        retryCount = 0;

        needPwDialog = intent.getBooleanExtra("NeedPWDialog", false);
        
        // These extras fill the static fields the checks read. A missing mac or security becomes
        // an empty string, so the later equals and compareToIgnoreCase calls have a non-null
        // receiver; a missing rawdata is only logged.
        mac = intent.getStringExtra("mac");
        security = intent.getStringExtra("security");        
        rawData = intent.getByteArrayExtra("rawdata");
        
        if (mac == null) {
            if (CPConfig.logEnabled) {
            Log.i(TAG, "[CPCheckPinCodeDialog.java] onCreate() : mac not found");
            }
            mac = "";
        }
        
        if (security == null) {
            if (CPConfig.logEnabled) {
            Log.i(TAG, "[CPCheckPinCodeDialog.java] onCreate() : security not found");
            }
            security = "";
        }
        
        if (rawData == null) {
            if (CPConfig.logEnabled) {
            Log.i(TAG, "[CPCheckPinCodeDialog.java] onCreate() : rawdata not found");
            }
        }
        
        if (CPConfig.logEnabled) {
        Log.i(TAG, "[CPCheckPinCodeDialog.java] onCreate() : mac: " + mac);
        Log.i(TAG, "[CPCheckPinCodeDialog.java] onCreate() : security: " + security);
        }
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Without NeedPWDialog the activity closes at once and sends no broadcast.
        if (needPwDialog) {
            showPwDialog();
        } else {
            finish();
        }
    }
    
}
