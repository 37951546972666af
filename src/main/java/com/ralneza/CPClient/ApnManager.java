/*
 * Writes provisioned APN settings into the telephony carriers provider and saves provisioned
 * browser bookmarks. commitAll resets two per-batch flags and calls commitNap once per APN.
 * commitNap finds the SIM's operator numeric, looks up current rows for that operator, and then
 * updates a row with the same name or creates a new one. When CPConfig.setDefault is "true", the
 * first "default" APN in a batch is made the preferred APN, and the first "mms" APN replaces the
 * MMS role of existing rows. All methods share static state that the constructor sets: the
 * Context, the ContentResolver and the MVNO filter values.
 */
package com.ralneza.CPClient;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Browser;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class ApnManager {

    private static final String CP_TAG = "[CPClient]";

    /**
     * Shared by every static method and set only by the constructor, so an ApnManager must be
     * constructed before commitAll, commitNap or saveBookmarks runs, or these stay unset.
     */
    private static Context context;
    private static ContentResolver resolver = null;
    /**
     * Overwritten on each commitNap call and read later by buildValues and the MMS query in
     * createApnAndSetDefault. An empty string in either field means no MVNO columns are written
     * and only non-MVNO rows are matched.
     */
    private static String mvnoType = "";
    private static String mvnoMatchData = "";
    private static String operatorName = null;

    /**
     * Stores the context in a static field, so the most recently constructed instance decides
     * which context every static call uses.
     */
    public ApnManager(Context context) {	
        ApnManager.context = context;
        resolver = context.getContentResolver();
    }
    
    /*****************************************************************
     * build the value of database
     *
     * @param isInsert
     *            create statement
     * @param apn_info
     *            the information of constructure
     * 
     * @return the value of ContentValues 
     *******************************************************************/
    private static ContentValues buildValues(boolean isInsert, ApnSettings apn_info, String mRawOperator) {
        // Builds the columns for one carriers row. An insert writes identity columns (mcc, mnc,
        // numeric, current, optional MVNO fields, type); an update writes only the name plus the
        // shared optional fields. Null fields, and an authType of -1, are left out, so an update
        // keeps the stored value for anything the provisioning data did not supply.
        ContentValues map = new ContentValues();
        if (isInsert) {
            // create
            String mcc = "";
            String mnc = "";
            
                // Splits the operator numeric after its third character, so "310260" gives mcc
                // "310" and mnc "260". A non-empty value needs at least three characters or
                // substring throws. A null or empty value leaves both mcc and mnc as empty
                // strings.
                if (mRawOperator != null && !mRawOperator.equals("")){
                    mcc = mRawOperator.substring(0, 3);
                    mnc = mRawOperator.substring(3, mRawOperator.length());
                }
                
                map.put(Telephony.Carriers.MCC, mcc);
                map.put(Telephony.Carriers.MNC, mnc);
                map.put(Telephony.Carriers.NUMERIC, mRawOperator);
                
                // Marked current=1 because every lookup in this class filters on current=1, so a
                // row created here can be found and updated by a later commit.
                map.put(Telephony.Carriers.CURRENT, 1);
                map.put(Telephony.Carriers.NAME, apn_info.name);
                // MVNO columns are written only when both the type and the match data are
                // non-empty; commitAll always passes empty strings, so its inserts carry no MVNO
                // columns.
                if (!"".equals(mvnoType) && !"".equals(mvnoMatchData)) {
                    map.put(Telephony.Carriers.MVNO_TYPE, mvnoType);
                    map.put(Telephony.Carriers.MVNO_MATCH_DATA, mvnoMatchData);
                }
        } else {
                if (CPConfig.logEnabled) {
                    Log.i(CP_TAG, "[CPMsgCommit.java] getNapContentValue():Update!");
                }
                //when update the nap setting, just change thhe name and it don't init others to empty
                map.put(Telephony.Carriers.NAME, apn_info.name);
        }        
        //Update the following settings when create or update    
        if (apn_info.apn!= null) {
            map.put(Telephony.Carriers.APN, apn_info.apn);
        }

        if (apn_info.proxy != null) {
            map.put(Telephony.Carriers.PROXY, apn_info.proxy);
        }

        if (apn_info.port != null) {
            map.put(Telephony.Carriers.PORT, apn_info.port);
        }
        
        // Type is set only on insert, so an update leaves the row's existing type list alone,
        // including any types that removeApnType has already taken out.
        if (isInsert) {
            if (apn_info.type!= null) {
                map.put(Telephony.Carriers.TYPE, apn_info.type);
            }
        }        
        
        // -1 means no authentication type was provisioned, so the stored column is left unchanged.
        if (apn_info.authType != -1) {
            map.put(Telephony.Carriers.AUTH_TYPE, apn_info.authType);
        }

        if (apn_info.user != null) {
            map.put(Telephony.Carriers.USER, apn_info.user);
        }

        if (apn_info.password != null) {
            map.put(Telephony.Carriers.PASSWORD, apn_info.password);
        }

        if (apn_info.mmsProxy != null) {
            map.put(Telephony.Carriers.MMSPROXY, apn_info.mmsProxy);
        }

        if (apn_info.mmsPort != null) {
            map.put(Telephony.Carriers.MMSPORT, apn_info.mmsPort);
        }

        if (apn_info.mmsc != null) {
            map.put(Telephony.Carriers.MMSC, apn_info.mmsc);
        }
        // These are put after the insert branch, so a provisioned mcc or mnc overwrites the value
        // split from the SIM operator; for example, mcc "001" would replace "310" while numeric
        // keeps the SIM's value.
        if (apn_info.mcc != null) {
            map.put(Telephony.Carriers.MCC, apn_info.mcc);
        }
        if (apn_info.mnc != null) {
            map.put(Telephony.Carriers.MNC, apn_info.mnc);
        }
        if (apn_info.protocol != null) {
            map.put(Telephony.Carriers.PROTOCOL, apn_info.protocol);
        }
        
        // A configuration string of exactly "true" also locks the row through the "read_only"
        // column; any other value leaves that column out.
        if (CPConfig.readOnly.equals("true")) {
            map.put("read_only", true);
        }
        
        return map;
    }
    
    /*****************************************************************
     * get the bookmarks from the wap push and save on local database
     *******************************************************************/
    public static void saveBookmarks()  {
        
        // Reads the list CPParser built; a null or empty list saves nothing.
        if (CPParser.apps == null || CPParser.apps.isEmpty()) { 
            return;
        }
        
        for (final CPParser.AppInfo app_info : CPParser.apps) {
            
            // Entries whose appId is "w4" are skipped here; every other application entry is
            // handed to saveBookmark.
            if ("w4".equals(app_info.appId)) {
                continue;
            }
            
            saveBookmark(app_info);
        }
    }
    
    /**
     * Saves one entry: it may update the browser homepage, then inserts one bookmark. Any
     * exception is caught and logged, so one bad entry does not stop the loop in saveBookmarks.
     */
    private static void saveBookmark(CPParser.AppInfo app_info) {
        try {
            Uri strUri = Browser.BOOKMARKS_URI;
            ContentValues values = new ContentValues();

            // The homepage update happens before the URL check, so an entry with a homepage but no
            // URL still changes the homepage.
            if (app_info.homepage != null) {
                ContentValues homepage = new ContentValues();
                homepage.put("homepage", app_info.homepage);
                context.getContentResolver().update(homepageUri, homepage, null, null);
            }

            // Without a URL there is nothing to bookmark, so nothing is inserted.
            if (app_info.url == null) {
                if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java]  doSaveBookmark()" + "Error: unknow URI");
                }
                return;
            }
            long currentTime = new Date().getTime(); 
            // The title falls back to the application name, and the next line replaces it with the
            // bookmark name when one is present.
            values.put(Browser.BookmarkColumns.TITLE, app_info.appName);
            if (app_info.bookmarkName != null) {
                    values.put(Browser.BookmarkColumns.TITLE, app_info.bookmarkName);
            }
            values.put(Browser.BookmarkColumns.URL, app_info.url);
            // CREATED is the current time in milliseconds since the epoch. DATE is 0, and
            // BOOKMARK=1 stores the row as a bookmark rather than a history entry.
            values.put(Browser.BookmarkColumns.CREATED, currentTime);
            values.put(Browser.BookmarkColumns.BOOKMARK, 1);
            values.put(Browser.BookmarkColumns.DATE, 0);

            context.getContentResolver().insert(strUri, values);
            

        } catch (Exception e) {
            // Logs any failure from the provider calls, such as a missing provider, and drops only
            // this entry.
            if (CPConfig.logEnabled) {
                Log.e(CP_TAG, "[CPMsgCommit.java]  doSaveBookmark() failed: " + e);
            }
            return;
        }

    }
    
    /**
     * Commits one APN for the SIM picked by iReqSubId. If no current row for the operator has the
     * same name, a new row is inserted; otherwise the first row in name order with that name is
     * updated. A null cursor returns with nothing written. The defaultApnPending and mmsApnPending
     * flags control the preferred-APN handling, so their values depend on earlier calls in the
     * same batch.
     */
    public static void commitNap(ApnSettings apn_info, int iReqSubId, String mMvnoType, String mMvnoMatchData) {
        String key = "";
        
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap()");
        }

        Cursor cursor = null;
        // Stored in static fields because buildValues and createApnAndSetDefault read them later
        // without taking them as parameters.
        mvnoType = mMvnoType;
        mvnoMatchData = mMvnoMatchData;
        operatorName = SystemProperties.get("gsm.sim.operator.alpha", "");
        if (operatorName == null) {
            operatorName = "";
        }
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : Operator SPN=\"" + operatorName +"\"");
        }
        // Line feeds in the SPN are turned into spaces, so "Op\nName" becomes "Op Name".
        operatorName = operatorName.replaceAll("\\n", " ");
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : SPN: (replaced LF with SP)" + operatorName);
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String mRawOperator = "";
        // Maps the requested slot to a subscription id, which may be INVALID_SUBSCRIPTION_ID when
        // no active subscription is found.
        int subId = SimUtils.getSubscriptionId(iReqSubId);
        if (telephonyManager != null){
            if (SimUtils.isMultiSimEnabled(context)) {
                mRawOperator = telephonyManager.getSimOperator(subId);
                // An empty operator for the requested subscription falls back to the default data
                // subscription. subId is reassigned, so preferred-APN changes later also go to
                // that subscription.
                if (mRawOperator == null || mRawOperator.equals("")) {                    
                    if (CPConfig.logEnabled) {
                     Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : not find operator, use default.");
                    }  
                    subId = SubscriptionManager.getDefaultDataSubscriptionId();
                    SubscriptionManager.getSlotIndex(subId);
                    mRawOperator = telephonyManager.getSimOperator(subId);
                }          
            }else {
                // With a single SIM the subscription is not used to look up the operator, although
                // subId is still passed on to setDefaultApnKey.
                mRawOperator = telephonyManager.getSimOperator();
            }
        }
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : operator numeric: " + mRawOperator + " subId: " + subId);
        }
        // Matches rows for this exact operator numeric that are marked current, for example
        // numeric="310260" AND current=1, in name order.
        String strOperator = "numeric=\"" + mRawOperator + "\"";
        strOperator+=" AND current=1";
        String [] projection = new String[] { "_id", "name", "apn", "type", "mvno_type" };    
        String sortOrder = "name ASC";
        cursor = resolver.query(Telephony.Carriers.CONTENT_URI, projection, strOperator, null, sortOrder);
        
        if (cursor == null) {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : Cursor is empty, return!");
            }
            return;
        } else {
            // No rows for this operator yet, so the APN is created without comparing names.
            if (cursor.getCount() == 0) {
                if (CPConfig.logEnabled) {
                    Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : no item in Telephony database,so new one");
                }
                if (CPConfig.setDefault.equals("true")) {
                    createApnAndSetDefault(apn_info, mRawOperator, subId);
                } else {
                    createApn(apn_info, mRawOperator);
                }         
            } else {
                // Walks the rows until one has the same name. The loop ends either through break
                // after an update, or by reaching the end after creating the APN on the last row.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String spn = cursor.getString(cursor.getColumnIndex("mvno_type"));
                    
                    if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : key = " +id +" name = "+ name +" spn = " +spn);
                    }
                    
                    // Names are compared exactly, including case. The update itself selects by
                    // operator, name and current=1, so all rows with this name are changed, not
                    // only the row at the cursor.
                    if (name != null && name.equals(apn_info.name)) {                 
                        if (CPConfig.logEnabled) {
                            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : find in Telephony database, so update");
                        }                                                            
                        key = id;
                        if (CPConfig.logEnabled) {
                            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : update key="+key);
                        }

                        updateApn(apn_info, name, mRawOperator);
                        // Only the first "default" APN in a batch sets the preferred APN. For
                        // "mms" a match only clears the flag, so existing MMS rows are not cleaned
                        // up when the MMS APN is an update.
                        if (CPConfig.setDefault.equals("true")) {
                            if ("default".equals(apn_info.type) && defaultApnPending) {
                                setDefaultApnKey(id, subId);
                                defaultApnPending = false;
                            }
                            if ("mms".equals(apn_info.type) && mmsApnPending) {
                                mmsApnPending = false;
                            }
                        }
                        break;
                    } else {     
                        if (CPConfig.logEnabled) {
                            Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : not find in Telephony database yet,so next");
                        }
                        // Advancing past the last row without a name match is the only way to
                        // reach the creation below; this check does not run on the matched row.
                        cursor.moveToNext();
                        if (cursor.isAfterLast()) {
                            if (CPConfig.logEnabled) {
                                Log.i(CP_TAG, "[CPMsgCommit.java] commitNap() : not find in Telephony database,so new one");
                            }
                            if (CPConfig.setDefault.equals("true")) {
                                createApnAndSetDefault(apn_info, mRawOperator, subId);
                            } else {
                                createApn(apn_info, mRawOperator);
                            }
                        }
                    }               

                }
            }         
            // Closed on every path that reaches here; the null-cursor path has already returned.
            cursor.close();
        }    
    }
    
    /**
     * Create one apn and set as default
     * @param apn_info
     * @param mRawOperator
     */
    private static void createApnAndSetDefault(ApnSettings apn_info, String mRawOperator, int subId){
        // Handles creation when setDefault is on, depending on apn_info.type. "default" creates
        // the row and, if still pending, makes it the preferred APN. "mms" clears the MMS role
        // from existing rows the first time in a batch and then creates the row. Any other type is
        // logged and nothing is inserted.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault()");
        }
               
        if ("default".equals(apn_info.type)){            
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): Default type");
            }
            createApn(apn_info, mRawOperator);                       
            // Query to get the id of this apn_info, and set as preferred one
            if (defaultApnPending) {
                // Looks the new row up again by operator and name to get its _id, because
                // createApn does not return the id. If several rows share the name, the first in
                // name order is used.
                String strOperator = "numeric=\"" + mRawOperator + "\"";
                strOperator+=" AND name=?";
                strOperator+=" AND current=1";           
                String [] projection = new String[] { "_id", "name", "apn", "type" };
                String sortOrder = "name ASC";
                Cursor cursor = resolver.query(Telephony.Carriers.CONTENT_URI, projection, strOperator,
                        new String[] { String.valueOf(apn_info.name) }, sortOrder);
                
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    String id        = cursor.getString(cursor.getColumnIndex("_id"));
                    if (apn_info.type.equals("default")) {
                        setDefaultApnKey(id, subId);
                        defaultApnPending = false;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Only exact type strings are handled, so a combined type such as "default,supl" falls
            // through to the invalid-type branch.
            if ("mms".equals(apn_info.type)) {
                if (mmsApnPending) {
                    if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type -first mms apn");
                    }
                    Cursor cursor = null;
                    String strOperator = "numeric=\"" + mRawOperator + "\"";
                    strOperator+=" AND current=1";

                    // Limits the cleanup to rows with the same MVNO identity. With no MVNO values
                    // it only touches rows whose mvno_type and match data are both empty.
                    if (!"".equals(mvnoType) && !"".equals(mvnoMatchData)) {
                        strOperator += " AND mvno_type='" + mvnoType + "' AND " + Telephony.Carriers.MVNO_MATCH_DATA + "=\"" + mvnoMatchData + "\"";
                    } else {
                        strOperator += " AND mvno_type='' AND " + Telephony.Carriers.MVNO_MATCH_DATA + "=\"\"";
                    }
                    String [] projection = new String[] { "_id", "name", "apn", "type" };    
                    String sortOrder = "name ASC";
                    cursor = resolver.query(Telephony.Carriers.CONTENT_URI, projection, strOperator, null, sortOrder);
                    if (cursor == null) {
                        if (CPConfig.logEnabled) {
                            Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type -null cursor, return");
                        }
                        return;
                    } else {
                        if (cursor.getCount() == 0) {
                            if (CPConfig.logEnabled) {
                                Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type - no records in cursor.");
                            }
                            if (CPConfig.logEnabled) {
                                Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type - the condition is " + strOperator);
                            }
                            // No existing rows conflict, so the flag is cleared and the APN is
                            // created right away.
                            mmsApnPending = false;
                            createApn(apn_info, mRawOperator);
                        } else {
                            if (CPConfig.logEnabled) {
                                Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type - " + cursor.getCount() + " record(s).");
                            }
                                cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                String id        = cursor.getString(cursor.getColumnIndex("_id"));
                                String name      = cursor.getString(cursor.getColumnIndex("name"));
                                String type      = cursor.getString(cursor.getColumnIndex("type"));

                                // Rows with an empty type or with "mms" or "*" count as
                                // MMS-capable. Rows that also act as default, such as
                                // "default,mms", keep their other roles and lose only "mms". Other
                                // MMS-capable rows, such as "mms" or "*", are deleted.
                                if (isMmsType(type)) {
                                    //need to find out mms type for create or replace.
                                    if (isDefaultMmsType(type)) {
                                        removeApnType(id, "mms");
                                    } else {
                                        deleteApn(id);
                                    }
                                }

                                cursor.moveToNext();
                                // The new MMS APN is created only after the last row has been
                                // handled, so it is not in the rows this loop cleans up.
                                if (cursor.isAfterLast()) {
                                    mmsApnPending = false;
                                    createApn(apn_info, mRawOperator);
                                }
                            }
                        }
                        cursor.close();
                    }
                } else {
                    if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDBAndSetAsDefault(): MMS type -not first mms apn");
                    }
                    // Later MMS APNs in the same batch are added beside the first one, without any
                    // cleanup.
                    createApn(apn_info, mRawOperator);
                }
            } else {
                // Neither "default" nor "mms", so this path writes nothing.
                if (CPConfig.logEnabled) {
                    Log.i(CP_TAG, "[CPMsgCommit.java]  CreateInfoToTelDBAndSetAsDefault():" + "Invalid type : " + apn_info.type);
                }
            }
        }
    }
    /**
     * Update one apn which has the same name of apninfo and & the same operator
     * 
     * @param apn_info
     * @param name
     * @param mRawOperator
     */
    private static void updateApn(ApnSettings apn_info, String name, String mRawOperator) {
        // Updates every current row with this operator and name, using the update value set from
        // buildValues. The name is passed as a bind argument, while the operator numeric is quoted
        // directly into the selection.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] UpdateInfoToTelDB()");
        }

        String strOperator = "numeric=\"" + mRawOperator + "\"";
        strOperator+=" AND name=?";
        strOperator+=" AND current=1";
        ContentValues map = buildValues(false, apn_info, mRawOperator);
        int num = resolver.update(Telephony.Carriers.CONTENT_URI, map, strOperator, new String[] { name });
        // Anything other than exactly one changed row, including zero rows or a duplicate name, is
        // treated as a failure and sends no broadcast.
        if (num != 1) {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] UpdateInfoToTelDB(): -Update Setting Error!");
            }
        } else {
            // Broadcast the successful update
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] UpdateInfoToTelDB(): -Update Setting Success!");
            }
            
            // Sent only inside this package, and only after an update that changed exactly one
            // row.
            Intent intent = new Intent("CPClient.intent.action.CommitUpdateSuccess");
            intent.setPackage("com.ralneza.CPClient");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Create one apn and not set default
     * 
     * @param apn_info
     * @param mRawOperator
     */
    private static void createApn(ApnSettings apn_info, String mRawOperator) {
        // Inserts a new row built by buildValues in insert mode and always sends the creation
        // broadcast.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDB()");
        }

        ContentValues map = buildValues(true, apn_info, mRawOperator);
        Uri insertUri = resolver.insert(Telephony.Carriers.CONTENT_URI,map);
        // A null insert URI only skips this log line; the creation broadcast below is still sent.
        if (insertUri != null) {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] CreateInfoToTelDB() insertUri: " + insertUri.toString());
            }
        }
        // Broadcast the creation
        Intent intent = new Intent("CPClient.intent.action.CommitCreateSuccess");
        intent.setPackage("com.ralneza.CPClient");
        context.sendBroadcast(intent);        
    }

    /**
     * Delete the desired Apn setting from the database
     * 
     * @param key
     *            the setting's key in the database
     */
    private static void deleteApn(String key) {
        // Deletes by _id. A count other than one is logged and does not stop the caller's loop.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] DeleteInfoFromTelDB(), key: "+key);
        }
        int num = resolver.delete(Telephony.Carriers.CONTENT_URI, "_id=\""+key+"\"", null);
        if (num != 1) {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] DeleteInfoFromTelDB(): -Delete Setting Error, num:"+num);
            }
        } else {
            if (CPConfig.logEnabled) {
                Log.i(CP_TAG, "[CPMsgCommit.java] DeleteInfoFromTelDB(): -Delete Setting Success!");
            }
        }
    }

    /*************************************************************************
     * set desired Apn setting as Preferred
     * 
     * @param key
     *            the setting's key in the database
     *************************************************************************/
    private static void setDefaultApnKey(String key, int subId) {
        // Makes the row with this _id the preferred APN for one subscription, by writing apn_id
        // through the preferapn URI with a subId path added.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] setDefaultApnKey() : " + "key = " + key + " subId = " + subId);
        }
       
        Uri uri = Uri.withAppendedPath(Uri.parse(PREFERRED_APN_URI), "/subId/" + subId);
        ContentValues values = new ContentValues();
        values.put("apn_id", key);
        resolver.update(uri, values, null, null);        
    }

    /**
     * Update the desired Apn setting type in the database
     * 
     * @param key
     *            the setting's key in the database
     */
    private static void removeApnType(String key, String removeType) {
        // Removes one entry from a row's comma-separated type list and leaves the rest. It reads
        // the row by _id first, so an unknown key changes nothing.
        if (CPConfig.logEnabled) {
            Log.i(CP_TAG, "[CPMsgCommit.java] UpdateApnTypeToTelDB(), key: "+key);
        }

        int num = 0;
        String strQuery = "_id=\""+key+"\"";
        Cursor cursor = null;
        String [] projection = new String[] { "_id", "name", "apn", "type" };
        String sortOrder = "name ASC";
        String newtypestr = "";
        cursor = resolver.query(Telephony.Carriers.CONTENT_URI, projection, strQuery, null, sortOrder);

        if (cursor != null) {
            boolean found = cursor.moveToFirst();
            if (found) {
                ContentValues content = new ContentValues();
                //get the current type
                String typestr = cursor.getString(cursor.getColumnIndex("type"));
                //if typestr is NullorEmpty, error
                if (TextUtils.isEmpty(typestr)) {
                    // An empty type list is left as it is; for an MMS cleanup this means a row
                    // with an empty type is neither changed nor deleted.
                    cursor.close();
                    return;
                }

                // Rebuilds the list without the removed type, keeping order: "default,mms,supl"
                // with "mms" removed gives "default,supl". Entries are compared exactly, so " mms"
                // with a space would be kept.
                String [] types = typestr.split(",");
                for (String type: types) {
                    if (!type.equals(removeType)) {
                        //if the new type string is empty, sign a new ","
                        if (newtypestr.equals("")) {
                            newtypestr = type;
                        } else {
                            newtypestr += "," + type;
                        }
                    }
                }
                // If every entry matched, an empty string is written; the MMS cleanup calls this
                // only for rows that also hold "default" or "*", so some type remains there.
                content.put("type", newtypestr);
                //Update the setting to database
                num = resolver.update(Telephony.Carriers.CONTENT_URI, content, strQuery, null);
                if (num != 1) {
                    if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java] UpdateApnTypeToTelDB(): -Update Setting Error, num:"+num);
                    }
                } else {
                    if (CPConfig.logEnabled) {
                        Log.i(CP_TAG, "[CPMsgCommit.java] UpdateApnTypeToTelDB(): -Update Setting Success!");
                    }
                }
            }
            cursor.close();
        }      
    }
        
    /**
     * Default is true to set the first DEFI as the default APN
     */
    public static boolean defaultApnPending = true;
    /**
     * Cleared after the first MMS APN in a batch has done its cleanup. commitAll sets both flags
     * back to true.
     */
    public static boolean mmsApnPending = true;
    public static boolean mmsCommitProxy = false;
    public static boolean mmsProgressNotification = false;
    
    /**
     * Commits a batch in list order, so the first "default" and the first "mms" entries in the
     * list get the special handling. The MVNO values are always empty here.
     */
    public static void commitAll(ArrayList<ApnSettings> apnSettings, int iReqSubId) {
        // Resetting both flags here makes each batch pick its own preferred APN and MMS
        // replacement, whatever earlier batches did.
        defaultApnPending = true;
        mmsApnPending = true;
        for (ApnSettings apn_info : apnSettings) {
            commitNap(apn_info, iReqSubId, "", "");            
        }
    }
    
    private static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";
    private static final Uri homepageUri = Uri.parse("content://browser/homepage");
       
    /**
     * Tells whether a type list includes MMS: "mms" and "default,mms" give true, "*" gives true,
     * "default,supl" gives false. A null or empty list gives true, so a row without types counts
     * as MMS-capable.
     */
    private static boolean isMmsType(String types) {
        boolean mmsTypeFound = true;

        if (!TextUtils.isEmpty(types)) {
            String [] typeStrArray = types.split(",");
            for (String curTypeStr: typeStrArray) {
                if (curTypeStr.equals("mms")) {
                    return mmsTypeFound;
                }
                if (curTypeStr.equals("*")) {
                    return mmsTypeFound;
                }
            }
            return !mmsTypeFound;
        }
        return mmsTypeFound;
    }

    /**
     * True only when the list has "mms" together with "default" or "*": "default,mms" gives true,
     * while "mms" and "*" alone give false. A null or empty list gives true, which sends such rows
     * to removeApnType rather than deleteApn.
     */
    private static boolean isDefaultMmsType(String types) {
        boolean mmsTypeFound = true;

        if (!TextUtils.isEmpty(types)) {
            String [] typeStrArray = types.split(",");
            boolean hasMms = false;
            for (String curTypeStr: typeStrArray) {
                if (curTypeStr.equals("mms")) {
                    hasMms = true;
                    break;
                }
            }
            
            if (hasMms) {
                for (String curTypeStr: typeStrArray) {
                    if (curTypeStr.equals("default")) {
                        return mmsTypeFound;
                    }
                    if (curTypeStr.equals("*")) {
                        return mmsTypeFound;
                    }
                }
            }

            return !mmsTypeFound;
        }
        return mmsTypeFound;
    }
}
