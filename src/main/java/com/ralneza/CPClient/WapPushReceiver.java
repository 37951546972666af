/*
 * Handles incoming WAP push broadcasts that carry connectivity WBXML. onReceive reads the header
 * and body from the intent, and parseAndRemoveWSP scans the header for a MAC and a security type.
 * checkMessageSecurity then uses those and the SIM identities to decide whether to accept the
 * message. An accepted body is decoded by WbxmlConverter, inserted through CPProfileProvider and
 * handed to CPParser with the id of the stored row. The steps share state through the mac,
 * securityType, bytesRead and rawData fields, so parseAndRemoveWSP must run, and rawData must be
 * set, before checkMessageSecurity is called.
 */
package com.ralneza.CPClient;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class WapPushReceiver extends BroadcastReceiver
{

    /**
     * Both helpers are created anew at the start of each onReceive with the receiving context.
     */
    WbxmlConverter wbxmlDecoder;
    CPParser msgHandler;

    /**
     * Output of readUintVar: the number of bytes its last call consumed, which parseAndRemoveWSP
     * adds to step past a length field.
     */
    int bytesRead = 0;
    /**
     * Set by parseAndRemoveWSP to one of the four pin constants below, or left null when the
     * header has no recognised type; stored in the "security" column.
     */
    String securityType;
    /**
     * Body bytes of the current push, kept so the network-pin check can verify the MAC against
     * them.
     */
    byte[] rawData;

    /**
     * Text after a 0x92 byte in the header, or null when there is none; stored in the "mMAC"
     * column.
     */
    private String mac;
    /**
     * securityType holds one of these four strings, and they are what gets stored in the database;
     * checkMessageSecurity only compares against networkPin.
     */
    static String networkPin = "netwpin";
    static String userPin = "userpin";
    static String userNetworkPin = "usernetwpin";
    static String userPinMac = "userpinmac";

    /**
     * Decodes a variable-length unsigned integer starting at offset. Each byte contributes 7 bits,
     * most significant group first, and a set top bit means another byte follows. Example: bytes
     * 0x81 0x05 give (1 << 7) | 5 = 133 with bytesRead = 2, while a single 0x05 gives 5 with
     * bytesRead = 1. The loop also stops at the array end, and the last byte read is then taken as
     * the final one.
     */
    private int readUintVar(byte[] msg, int offset)
    {
        int val = 0;
        bytesRead = 0;

        int count = offset;
        int byte_value = msg[count++]; 
        bytesRead++;
        
        while ((byte_value & 0x80) == (0x80) && count < msg.length)
        {
            byte_value = byte_value & 0x7f;
            val = (val << 7) | byte_value;
            byte_value = msg[count++]; 
            bytesRead++;
        }

        byte_value = byte_value & 0x7f;
        val = (val << 7) | byte_value;

        return val;
    }

    /**
     * Returns whether the message may be stored. When the security-only setting is "true", a
     * header missing either the MAC or the type is rejected. Otherwise a type without a MAC is
     * rejected, and a network-pin message is verified by CPCheckPinCodeDialog.checkNetwPin against
     * a SIM's subscriber id. A message with no type, or with one of the other three types, keeps
     * the initial true.
     */
    private boolean checkMessageSecurity(Context context)
    {
        boolean br = true;
        if (CPConfig.securityOnly.equals("true")
                && (mac == null || securityType == null))
        {
            br = false;
            if (CPConfig.logEnabled)
                Log.e("[CPClient]", "[WapPushReceiver.java]" + " "
                        + "CheckMessageSecurity() : "
                        + "Device need a protected message,But this Message no protect,so return and not save to db");
        }
        else
        {
            if (securityType != null)
            {
                if (mac!= null)
                {

                    if (securityType.equals(networkPin))
                    {
                        TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephone != null)
                        {
                            // On a multi-SIM device the message is accepted if it verifies against
                            // either SIM. A slot with an invalid subscription id counts as a
                            // failure for that slot, so with both slots empty the result is false.
                            if(SimUtils.isMultiSimEnabled(context))
                            {
                                boolean sim1_result = false;
                                boolean sim2_result = false;

                                if (SimUtils.getSubscriptionId(0) == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                                {
                                    sim1_result = false;
                                }
                                else
                                {
                                    // get the imsi of the SIM 1
                                    String subscriberId = telephone.getSubscriberId(SimUtils.getSubscriptionId(0));
                                    sim1_result = CPCheckPinCodeDialog.checkNetwPin(context, mac, rawData,
                                            subscriberId);
                                }

                                if (SimUtils.getSubscriptionId(1) == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                                {
                                    sim2_result = false;
                                }
                                else
                                {
                                    // get the imsi of the SIM 2
                                    String subscriberId = telephone.getSubscriberId(SimUtils.getSubscriptionId(1));
                                    sim2_result =CPCheckPinCodeDialog.checkNetwPin(context, mac, rawData,
                                            subscriberId);
                                }

                                if (CPConfig.logEnabled)
                                    Log.i("[CPClient]", "[WapPushReceiver.java]"
                                            + " " + "CheckMessageSecurity() : "
                                            + "Sim1_result: " + sim1_result
                                            + " , " + "Sim2_result: "
                                            + sim2_result);

                                if(sim1_result|| sim2_result)
                                    br = true;
                                else
                                    br = false;
                                
                            }
                            else
                            {
                                // The single-SIM path checks against the default subscriber id.
                                String subscriberId = telephone.getSubscriberId();

                                if (!CPCheckPinCodeDialog.checkNetwPin(context, mac, rawData, subscriberId))
                                {
                                    br = false;
                                    if (CPConfig.logEnabled)
                                        Log.e("[CPClient]", "[WapPushReceiver.java]"
                                                + " " + "CheckMessageSecurity() : "
                                                + "Message is protected with IMSI, but not commit with this SIM,so return and not save to db ");
                                }

                            }

                        }
                        else
                        {
                            // Without a TelephonyManager no subscriber id can be read, so a
                            // network-pin message is refused.
                            br = false;
                            if (CPConfig.logEnabled)
                                Log.e("[CPClient]", "[WapPushReceiver.java]"
                                        + " " + "CheckMessageSecurity() : "
                                        + "TelephonyManager is not available.");
                        }
                    }
                }
                else
                {
                    // securityType is set, but mac is missing
                    br = false;
                    if (CPConfig.logEnabled)
                        Log.e("[CPClient]", "[WapPushReceiver.java]" + " "
                                + "CheckMessageSecurity() : "
                                + "Message security body error,so return and not save to db");
                }
            }
        }

        return br;

    }

    /**
     * Resets mac, securityType and bytesRead first, so values from an earlier message never carry
     * over. The first byte then decides the index n_pdu where security data may start: above 31
     * means index 0, exactly 31 means a uintvar follows and the data starts after it, and below 31
     * means index 1. Example: header 1F 81 05 B6 reads a two-byte uintvar at index 1, so n_pdu = 1
     * + 2 = 3. The header array is only read here, never changed.
     */
    public void parseAndRemoveWSP(byte[] header)
    {
        
        mac = null;
        securityType = null;
        bytesRead = 0;
        
        byte headerCount = 1;
        
        int n_pdu = 1;
        int header_len = header.length;

        // Masking with 0xFF reads the byte as 0 to 255, so bytes of 0x80 and above count as
        // greater than 31 instead of negative.
        int datalen = (header[0] & 0xFF);
        if (datalen > 31)
        {
            n_pdu = 0;
        }
        else
        {
            if (header[0] >= 31)
            {
                if (header[0] == 31)
                {
                    // skip the uintvar length that follows the 0x1F quote
                    readUintVar(header, headerCount);
                    n_pdu = headerCount + bytesRead;
                }
                else
                    n_pdu = 0;
            }
        }

        // Look for security data
        if (n_pdu < header_len && header[n_pdu] == (byte) 0xB6)
        {
            int secValue = 0;
            // Scans every later byte: 0x92 starts a zero-terminated MAC string, 0x91 is followed
            // by one type byte, and all other bytes are passed over.
            for (int i = n_pdu + 1; i < header_len; i++)
            {
                switch (header[i])
                {
                    case (byte) 0x92:
                    {
                        // MAC is a zero-terminated string
                        int macStart = i + 1;
                        int mac_length = 0;
                        // Stops at the zero terminator or at the array end. i is left on the
                        // terminator, which the outer loop's increment then steps over. Example:
                        // 92 x y 00 gives a MAC of length 2.
                        for (i = macStart; i < header_len && header[i] != 0; i++)
                        {
                            mac_length++;
                        }
                        mac = new String(header, macStart, mac_length);
                        break;
                    }
                    case (byte) 0x91:
                        // A 0x91 in the last position has no value byte after it, so it is
                        // ignored.
                        if (i + 1 == header_len)
                            break;
                        // The value byte is sign-extended to int, which is why the cases compare
                        // with (byte) constants: the byte 0x80 becomes -128 and matches (byte)
                        // 0x80.
                        secValue = header[++i] | secValue;
                        switch (secValue)// securityType
                        {
                            case (byte) 0x80:
                                securityType = networkPin;
                                break;
                            case (byte) 0x81:
                                securityType = userPin;
                                break;
                            case (byte) 0x82:
                                securityType = userNetworkPin;
                                break;
                            case (byte) 0x83:
                                securityType = userPinMac;
                                break;
                            default:
                                // An unknown type value ends parsing at once, leaving securityType
                                // as it was and skipping the log lines below.
                                return;
                        }
                        break;
                }
            }
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " "
                        + "parseAndRemoveWSP() : " + "mMAC= " + mac);

            if (CPConfig.logEnabled)
                Log
                        .i("[CPClient]", "[WapPushReceiver.java]" + " "
                                + "parseAndRemoveWSP() : "
                                + " mSecurity= " + securityType);
        }
        
    }

    /**
     * Handles one push. Only messages whose MIME type is the connectivity WBXML type and that
     * carry a header go further. For those, CPConfig is loaded, the header is parsed, the security
     * check runs, and then the body is decoded and stored. Rejected or undecodable messages are
     * only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        wbxmlDecoder = new WbxmlConverter(context);
        msgHandler = new CPParser(context);

        if (intent != null)
        {
            byte[] header = intent.getByteArrayExtra("header");
            byte[] data = intent.getByteArrayExtra("data");
            // rawData comes from the same "data" extra as data and is what the network-pin check
            // reads.
            rawData=  intent.getByteArrayExtra("data");
            
            
            String mimeType = intent.getType();
            // Both ids fall back to -1 when absent and are only logged.
            int phoneID = intent.getIntExtra("phone", -1);
            int sub_key = intent.getIntExtra("subscription", -1);
            String msgType = intent.getStringExtra("msgType");

            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "header: " + SimUtils.bytesToHex(header));
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "data: " + SimUtils.bytesToHex(data));
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "mimeType  : " + mimeType);
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "msgType  : " + msgType);
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "phoneID  : " + phoneID);
            if (CPConfig.logEnabled)
                Log.i("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "
                        + "sub_key  : " + sub_key);

            if (mimeType.equals("application/vnd.wap.connectivity-wbxml")
                    && header != null)
            {
                
                // Loaded before parseAndRemoveWSP and checkMessageSecurity because both read
                // CPConfig fields, logEnabled and securityOnly.
                CPConfig.initSettings(context);
                
                parseAndRemoveWSP(header);

                if (!checkMessageSecurity(context))
                {
                    if (CPConfig.logEnabled)
                        Log.e("[CPClient]", "[WapPushReceiver.java]" + " "
                                + "onReceive() : " + "security error,so return");
                }
                else
                {
                    // Decode data
                    String payload = wbxmlDecoder.parseWBxml(SimUtils.bytesToHex(data));
                    // A result equal to the text "error" is treated as a failed decode, and
                    // nothing is stored.
                    if (!payload.equals("error"))
                    {

                        // Stores the MAC, security type, raw body and decoded payload; mac and
                        // securityType are null for a message without security data.
                        ContentValues values = new ContentValues();
                        values.put("mMAC", mac);
                        values.put("security", securityType);
                        values.put("rawdata", data);
                        values.put("payload", payload);
                        
                        context.getContentResolver().insert(CPProfileProvider.CONTENT_URI, values);

                        // Reads back every row and keeps the first column of the last row returned
                        // as the id passed to CPParser; with no rows the id stays 0.
                        Cursor c = context.getContentResolver().query(CPProfileProvider.CONTENT_URI, CPProfileProvider.COLUMNS, null, null, null);

                        
                        int newid = 0;
                        while (c.moveToNext())
                        {
                            newid = c.getInt(0);
                        }
                        c.close();
                        if (CPConfig.logEnabled)
                            Log.i("[CPClient]", "[WapPushReceiver.java]" + " "+ "onReceive() : " + "newid = " + newid);

                        msgHandler.parseWapPush(newid, payload);

                    }
                    else
                    {
                        if (CPConfig.logEnabled)
                            Log.e("[CPClient]", "[WapPushReceiver.java]" + " "+ "onReceive() : " + "rawDATA format error");
                    }
                }
            }
            else
            {
                if (CPConfig.logEnabled)
                    Log.e("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "+ "header is not suit for DM NIA/CP...");
            }

        }
        else
        {
            if (CPConfig.logEnabled)
                Log.e("[CPClient]", "[WapPushReceiver.java]" + " " + "onReceive() : "+ "Received null intent");
        }

    }

}
