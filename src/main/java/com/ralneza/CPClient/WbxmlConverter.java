/*
 * Turns a WAP client-provisioning document, given as a string of hex digit pairs, into XML text.
 * parseWBxml reads the header's string table length and copies the table into the stringtable
 * field as one character per byte. It then walks the body one byte pair at a time, routing each
 * pair through a chain of state flags to one of the decode methods. Those methods return XML
 * fragments and set or clear the flags as elements open and close. The decoders share codePage and
 * pending_code for code page switches, and readStringTableEntry reads stringtable, which stays
 * null until parseWBxml sets it.
 */
package com.ralneza.CPClient;

import android.content.Context;
import android.util.Log;

public class WbxmlConverter {
	/**
	 * Character copy of stringtable, rebuilt from it on every readStringTableEntry call.
	 */
	char [] stringtableArray;
	/**
	 * Table length in hex characters, twice its byte count; in the two-byte length case it also
	 * counts the 2 characters of the second length byte.
	 */
	int stringtable_length;
	
    /**
     * Set by a c6 token until the 01 that ends the characteristic's attribute list; while set,
     * parseWBxml sends every pair to decodeCharacteristicType.
     */
    boolean inCharacteristic = false;
    /**
     * Set by the 87 token that opens a parm and cleared by the 01 that closes it, with or without
     * a value.
     */
    boolean inParam = false;
    /**
     * Set by the 06 token; while it and inParam are both set, pairs are decoded as attribute
     * values.
     */
    boolean inValue = false;
    /**
     * Set by an 03 token; later pairs are read as literal characters by checkAscii until a 00
     * pair, or the version's closing 01, clears it.
     */
    boolean convertToAscii_flag = false;
    /**
     * Set by 83 so that the next value pair is read as a string table offset.
     */
    boolean inStringRef = false;
    /**
     * Set by a first 00 pair; a following 00 or 01 then selects code page 0 or 1 instead of being
     * read as a token.
     */
    boolean pending_code = false;
    /**
     * Set when the GPRSPDP name is emitted, so the next value token uses the GPRSPDP mapping.
     */
    boolean inGprsPdp = false;
    /**
     * Set by c5 while the root element's attributes are being read.
     */
    boolean inHeader = false;
    /**
     * Set after version=" is written and cleared by the 01 that closes the quoted version.
     */
    boolean wap_doc_version_flag = false;
    /**
     * Page chosen by the last switch; it selects which name, value and type tables apply.
     */
    int codePage = 0;
    String result, stringtable;
    /**
     * Open wap-provisioningdoc elements still waiting for a closing 01.
     */
    int docDepth = 0; 
    /**
     * Open characteristic elements; also sets the indentation of nested output.
     */
    int charDepth = 0;
    
    /**
     * Returns the XML text, or "error" when the header or table length is out of range.
     */
    public String parseWBxml(String _payLoad){
    	// Characters 0-5 are taken as three one-byte header fields and skipped, so the table
    	// starts at index 8 unless the length takes two bytes.
    	int parse_counter = 8;
    	char [] payLoadArray = _payLoad.toCharArray();   	
	    
	    if (payLoadArray.length < 8) {
	    	if (CPConfig.logEnabled)
	    		Log.e("[CPClient]","[CPRawdataConverter.java] parseWBxml() : payLoad is too short");
	    	return "error";
	    }
	    // Each hex digit comes from Character.getNumericValue, so "0a" gives 0*16+10 = 10 bytes,
	    // doubled to 20 characters: the table spans indices 8-27 and the body starts at 28.
	    stringtable_length = Character.getNumericValue(payLoadArray[6])*16+Character.getNumericValue(payLoadArray[7]);
	    stringtable_length <<= 1;
	    // getNumericValue returns -1 for a character with no numeric value, which can make the
	    // length negative.
	    if (stringtable_length < 0 || 8+stringtable_length > payLoadArray.length) {
	    	if (CPConfig.logEnabled)
	    		Log.e("[CPClient]","[CPRawdataConverter.java] parseWBxml() : stringtable_length is out of range");
	    	return "error";
	    }
	    // The body is everything after the string table.
	    String CP_string = _payLoad.substring(8+stringtable_length);
	    char [] rawdataArray = CP_string.toCharArray();
	    
	    // Only the text buffers are reset here; the flags, depths and codePage keep their values
	    // from any earlier call on this instance.
	    stringtable = "";
	    result = "";    
	    
	    // A doubled length above 0xfe means the length byte was 0x80 or more. In that case the
	    // next byte pair is read as well: the first byte's low 7 bits are the high base-128 digit,
	    // and the second byte itself takes 2 more characters ahead of the table.
	    if (stringtable_length > 0xfe) {
	    	// -1 marks a payload too short to hold the second length byte, which forces the error
	    	// return below.
	    	int extra_length = (payLoadArray.length < 10) ? -1 :
	    		(Character.getNumericValue(payLoadArray[8])*16+Character.getNumericValue(payLoadArray[9]))<<1;
	    	stringtable_length = ((stringtable_length & 0xfe) << 7) + 2 + extra_length;
	    	if (extra_length < 0 || 8+stringtable_length > payLoadArray.length) {
	    		if (CPConfig.logEnabled)
	    			Log.e("[CPClient]","[CPRawdataConverter.java] parseWBxml() : stringtable_length is out of range");
	    		return "error";
	    	}
	    	// For example, "81" then "05" gives 256 + 2 + 10 = 268 characters (a 133-byte table),
	    	// so the body starts at index 276 and the table is read from index 10.
		    CP_string = _payLoad.substring(8+stringtable_length);
		    rawdataArray = CP_string.toCharArray();
		    // The table is read after the second length byte.
		    parse_counter = 10;
	    }
	    
	    if (CPConfig.parserLogEnabled) {
	    	// Printing a char array this way gives its type and hash code, not its characters.
	    	Log.i("[CPClient]","[CPRawdataConverter.java] payLoad: "+_payLoad+" , payLoadArray: "+payLoadArray.toString());
	    	Log.i("[CPClient]","[CPRawdataConverter.java] rawData: "+CP_string+" , rawDataArray: "+rawdataArray.toString());
	    }
	    
    	// Each pair becomes one character, so stringtable holds one character per byte and a byte
    	// offset indexes it directly.
    	for (int i=parse_counter; i < 8+stringtable_length; i+=2) {
    		if (CPConfig.parserLogEnabled)
    			Log.i("[CPClient]","[CPRawdataConverter.java] payLoadArray["+i+"]: "+payLoadArray[i]+" , payLoadArray["+(i+1)+"]: "+payLoadArray[i+1]);
    		// For example, "41" gives 4*16+1 = 65, the character 'A'.
    		int temp = Character.getNumericValue(payLoadArray[i])*16+Character.getNumericValue(payLoadArray[i+1]);
    		String aChar = String.valueOf((char) temp);
    		if (CPConfig.parserLogEnabled)
    			Log.i("[CPClient]","i="+i+" temp = "+temp+" aChar="+aChar);
    		/** 0: string terminator becomes a line break **/
    		if (temp == 0) aChar="\n";
    		// Entries end in "\n", which readStringTableEntry uses as its stop mark.
    		stringtable = stringtable+aChar;
    	}
	    
	    if (CPConfig.parserLogEnabled) {
	    	Log.i("[CPClient]","[CPRawdataConverter.java] stringtable_length: "+stringtable_length+" , stringtable: "+stringtable);
	    }    	    	    	
    	
	    String rawdataXML = "";
    	// The i + 1 bound drops a trailing odd character instead of reading past the end.
    	for (int i = 0; i + 1 < CP_string.length(); i+=2) {
    		String data = CP_string.substring(i, i+2);
    		if (CPConfig.parserLogEnabled)
    			Log.i("[CPClient]","[CPRawdataConverter.java] data: "+data+", characteristic_flag: "+inCharacteristic+", parm_flag: "+inParam+", header_flag: "+inHeader+", value_flag: "+inValue+", convertToAscii_flag: "+convertToAscii_flag+", wap_doc_version_flag: "+wap_doc_version_flag);
    		// Branch order matters: the first test that matches wins, and "45" means a plain root
    		// element outside the header but the version attribute inside it.
    		if ((data.equals("45")) &&
    				(!inCharacteristic) &&  !(inParam) &&
    				!(inHeader)) {
    			rawdataXML += "\n<wap-provisioningdoc>";
    			docDepth++;
    		} else if ((data.equals("c5")) &&
    				(!inCharacteristic) &&
    				!(inParam)) {
    			rawdataXML += "\n<wap-provisioningdoc ";
    			docDepth++;
    			inHeader = true;
    		} else if ((data.equals("45")) &&
    				(!inCharacteristic) && !(inParam) && (inHeader)) {
    			// The version follows as an inline string that checkWapDocVersion and checkAscii
    			// write before the closing quote.
    			rawdataXML += "version=\"";
    			wap_doc_version_flag = true;
    		} else if ((data.equals("46")) &&
    				(!inCharacteristic) && !(inParam) && (inHeader)) {
    			// "46" writes a fixed version of 1.0 and closes the start tag in one step.
    			rawdataXML += "version=\"1.0\">";
    		} else if (((data.equals("01")) && !(inCharacteristic) && (!(inParam))  &&(inHeader) && !(wap_doc_version_flag) )) {
    			// The start tag is already closed by the "46" branch, so only the header state
    			// needs ending here.
    			rawdataXML += "";
    			inHeader = false;
    		} else if ((data.equals("c6") && !inValue) ||
        			(inCharacteristic)) {    
        		rawdataXML += decodeCharacteristicType(data);
        		// Depth rises after decoding, so the opening tag is indented by the depth before
        		// this element.
        		if (data.equals("c6"))
        			charDepth++;
    		}  else if ( (data.equals("87")) || (inParam && !inValue && !convertToAscii_flag)) {
    			if ((data.equals("87"))&&(inValue))
    				rawdataXML += decodeAttributeValue(data);
    	        else 
    	        	rawdataXML += decodeAttributeToken(data);
    		} else if ((wap_doc_version_flag) && !(convertToAscii_flag))
    			rawdataXML += checkWapDocVersion(data);
    		else if ((inValue) && (inParam) && !(convertToAscii_flag))
    			rawdataXML += decodeAttributeValue(data);
    		else if (convertToAscii_flag) {
    			rawdataXML += checkAscii(data);
    		} else if ((!inParam) && (!inCharacteristic) && data.equals("01"))    	
    			if (charDepth > 0 ) {
    				String tab = "";
    				// Uses charDepth-1 tabs, matching the indentation the opening tag got; a
    				// first-level characteristic opens and closes with no tabs.
    				for (int j=1; j < charDepth; j++)
    					tab +="\t";
    				charDepth--;
    				rawdataXML += "\n"+tab+"</characteristic>";
    			}
			else if (docDepth > 0) {
				docDepth--;
				rawdataXML += "\n</wap-provisioningdoc>";
			} else {
				if (CPConfig.logEnabled)
					Log.e("[CPClient]","[CPRawdataConverter.java] parseWBxml() : rawdataXML is error");
				rawdataXML = "error";
			}
    	}
    	if (CPConfig.logEnabled) {
    		Log.i("[CPClient]","[CPRawdataConverter.java] parseWBxml() : payLoad= "+_payLoad);
    		Log.i("[CPClient]","[CPRawdataConverter.java] parseWBxml() : rawData= "+CP_string);
    		Log.i("[CPClient]","[CPRawdataConverter.java] parseWBxml() : ------------rawdataXML Start---------------------- ");
    		Log.i("[CPClient]","[CPRawdataConverter.java] parseWBxml() : rawdataXML= "+rawdataXML);
    		Log.i("[CPClient]","[CPRawdataConverter.java] parseWBxml() : ------------rawdataXML End---------------------- ");
    	}    		
    	// Pairs that match no branch add nothing to the output.
    	return rawdataXML;
    }
    
    /**
     * Does no setup; every field starts from its declared value.
     */
    public WbxmlConverter(Context context) {
    }
       
    /**
     * Decodes a pair inside a parm start tag, returning its XML fragment and updating inParam,
     * inValue, codePage and pending_code.
     */
    public String decodeAttributeToken(String data) {
        // 00 starts a code page switch, so the pair after it is read as a page number, not a
        // token.
        if ((data.equals("00")) && (!pending_code)) {
        	pending_code = true;
        	return "";
        } else {
        	if ((pending_code) && (data.equals("00"))) {
        		codePage = 0;
        		pending_code = false;
        		return "";
        	} else if ((pending_code) && (data.equals("01"))) {
        		codePage = 1;
        		pending_code = false;
        		return "";
        	}
        }
        if (data.equals("87")) {
        	// The leading "\n\t" plus charDepth-1 tabs puts a parm one level deeper than its
        	// characteristic.
        	String tab = "";
			for (int j=1; j < charDepth; j++)
				tab +="\t";
        	inParam = true;
        	return "\n\t"+tab+"<parm ";
        }
        // Checked after the page switch, because 00 01 selects page 1 and must not close the parm.
        if ((data.equals("01")) && (!pending_code)) {
        	inParam = false;
        	return "/>";
        }
        // Opens the value attribute; the value's pairs then go to decodeAttributeValue.
        if (data.equals("06")) {
        	inValue = true;
        	return "value=\"";
        }
               
        // Names for code page 0.
        if (codePage==0) {
	        if (data.equals("07")) return "name=\"NAME\" ";
	        if (data.equals("08")) return "name=\"NAP-ADDRESS\" ";
	        if (data.equals("09")) return "name=\"NAP-ADDRTYPE\" ";
	        if (data.equals("0a")) return "name=\"CALLTYPE\" ";	
	        if (data.equals("0b")) return "name=\"VALIDUNTIL\" ";
	        if (data.equals("0c")) return "name=\"AUTHTYPE\" ";
	        if (data.equals("0d")) return "name=\"AUTHNAME\" ";
	        if (data.equals("0e")) return "name=\"AUTHSECRET\" ";
	        if (data.equals("10")) return "name=\"BEARER\" ";
	        if (data.equals("11")) return "name=\"NAPID\" ";
	        if (data.equals("12")) return "name=\"COUNTRY\" ";	
	        if (data.equals("13")) return "name=\"NETWORK\" ";	
	        if (data.equals("14")) return "name=\"INTERNET\" ";	
	        if (data.equals("15")) return "name=\"PROXY-ID\" ";	
	        if (data.equals("16")) return "name=\"PROXY-PROVIDER-ID\" ";	
	        if (data.equals("17")) return "name=\"DOMAIN\" ";	
	        if (data.equals("18")) return "name=\"PROVURL\" ";	
	        if (data.equals("19")) return "name=\"PXAUTH-TYPE\" ";	
	        if (data.equals("1a")) return "name=\"PXAUTH-ID\" ";	
	        if (data.equals("1b")) return "name=\"PXAUTH-PW\" ";	
	        if (data.equals("1c")) return "name=\"STARTPAGE\" ";	
	        if (data.equals("1d")) return "name=\"BASAUTH-ID\" ";	
	        if (data.equals("1e")) return "name=\"BASAUTH-PW\" ";	
	        if (data.equals("1f")) return "name=\"PUSHENABLED\" ";	
	        if (data.equals("20")) return "name=\"PXADDR\" ";	
	        if (data.equals("21")) return "name=\"PXADDRTYPE\" ";	
	        if (data.equals("22")) return "name=\"TO-NAPID\" ";	
	        if (data.equals("23")) return "name=\"PORTNBR\" ";	
	        if (data.equals("24")) return "name=\"SERVICE\" ";	
	        if (data.equals("25")) return "name=\"LINKSPEED\" ";	
	        if (data.equals("26")) return "name=\"DNLINKSPEED\" ";	
	        if (data.equals("27")) return "name=\"LOCAL-ADDR\" ";	
	        if (data.equals("28")) return "name=\"LOCAL-ADDRTYPE\" ";	
	        if (data.equals("29")) return "name=\"CONTEXT-ALLOW\" ";	
	        if (data.equals("2a")) return "name=\"TRUST\" ";	
	        if (data.equals("2b")) return "name=\"MASTER\" ";	
	        if (data.equals("2c")) return "name=\"SID\" ";	
	        if (data.equals("2d")) return "name=\"SOC\" ";	
	        if (data.equals("2e")) return "name=\"WSP-VERSION\" ";	
	        if (data.equals("2f")) return "name=\"PHYSICAL-PROXY-ID\" ";	
	        if (data.equals("30")) return "name=\"CLIENT-ID\" ";	
	        if (data.equals("31")) return "name=\"DELIVERY-ERR-SDU\" ";	
	        if (data.equals("32")) return "name=\"DELIVERY-ORDER\" ";	
	        if (data.equals("33")) return "name=\"TRAFFIC-CLASS\" ";	
	        if (data.equals("34")) return "name=\"MAX-SDU-SIZE\" ";	
	        if (data.equals("35")) return "name=\"MAX-BITRATE-UPLINK\" ";	
	        if (data.equals("36")) return "name=\"MAX-BITRATE-DNLINK\" ";	
	        if (data.equals("37")) return "name=\"RESIDUAL-BER\" ";	
	        if (data.equals("38")) return "name=\"SDU-ERROR-RATIO\" ";	
	        if (data.equals("39")) return "name=\"TRAFFIC-HANDL-PRIO\" ";	
	        if (data.equals("3a")) return "name=\"TRANSFER-DELAY\" ";	
	        if (data.equals("3b")) return "name=\"GUARANTEED-BITRATE-UPLINK\" ";	
	        if (data.equals("3c")) return "name=\"GUARANTEED-BITRATE-DNLINK\" ";	
	        if (data.equals("3d")) return "name=\"PXADDR-FQDN\" ";	
	        if (data.equals("3e")) return "name=\"PROXY-PW\" ";	
	        if (data.equals("3f")) return "name=\"PPGAUTH-TYPE\" ";	
	        if (data.equals("47")) return "name=\"PULLENABLED\" ";	
	        if (data.equals("48")) return "name=\"DNS-ADDR\" ";	
	        if (data.equals("49")) return "name=\"MAX-NUM-RETRY\" ";	
	        if (data.equals("4a")) return "name=\"FIRST-RETRY-TIMEOUT\" ";	
	        if (data.equals("4b")) return "name=\"REREG-THRESHOLD\" ";	
	        if (data.equals("4c")) return "name=\"T-BIT\" ";	
	        if (data.equals("4e")) return "name=\"AUTH-ENTITY\" ";	
	        if (data.equals("4f")) return "name=\"SPI\" ";	
	        if (data.equals("60")) return "name=\"DIRECTION\" ";	
	        if (data.equals("61")) return "name=\"DNS-ADDRTYPE\" ";
	        if (data.equals("62")) return "name=\"DNS-PRIORITY\" ";
	        if (data.equals("63")) return "name=\"SOURCE-STATISTICS-DESCRIPTOR\" ";	
	        if (data.equals("64")) return "name=\"SIGNALLING-INDICATION\" ";	
	        if (data.equals("65")) return "name=\"DEFGW\" ";	
	        if (data.equals("66")) return "name=\"NETWORKMASK\" ";	
	        if (data.equals("67")) return "name=\"USECB\" ";	
	        if (data.equals("68")) return "name=\"CBNBR\" ";	
	        if (data.equals("69")) return "name=\"PPPCOMP\" ";	
	        if (data.equals("6a")) return "name=\"USEPTXTLOG\" ";	
	        if (data.equals("6b")) {
	        	// Tells decodeAttributeValue to apply the GPRSPDP value mapping to the next value
	        	// token.
	        	inGprsPdp = true;
	        	return "name=\"GPRSPDP\" ";	
	        }
	        if (data.equals("6c")) return "name=\"MODEMINIT\" ";	
	        if (data.equals("6d")) return "name=\"IPADDRFROMSERVER\" ";	
	        if (data.equals("6e")) return "name=\"IPDNSADDRFROMSERVER\" ";	
	        if (data.equals("6f")) return "name=\"IPV6ADDRFROMSERVER\" ";	
	        if (data.equals("70")) return "name=\"IFNETWORKS\" ";
        }
        // Code page 1 reuses some byte values with different names; 2e, for example, is
        // WSP-VERSION on page 0 and AACCEPT here.
        if (codePage==1) {
	        if (data.equals("6f")) return "name=\"IPV6ADDRFROMSERVER\" ";	
	        if (data.equals("07")) return "name=\"NAME\" ";	
	        if (data.equals("14")) return "name=\"INTERNET\" ";	
	        if (data.equals("1c")) return "name=\"STARTPAGE\" ";	
	        if (data.equals("22")) return "name=\"TO-NAPID\" ";	
	        if (data.equals("23")) return "name=\"PORTNBR\" ";	
	        if (data.equals("24")) return "name=\"SERVICE\" ";	
	        if (data.equals("2e")) return "name=\"AACCEPT\" ";	
	        if (data.equals("2f")) return "name=\"AAUTHDATA\" ";	
	        if (data.equals("30")) return "name=\"AAUTHLEVEL\" ";	
	        if (data.equals("31")) return "name=\"AAUTHNAME\" ";
	        if (data.equals("32")) return "name=\"AAUTHSECRET\" ";
	        if (data.equals("33")) return "name=\"AAUTHTYPE\" ";	
	        if (data.equals("34")) return "name=\"ADDR\" ";	
	        if (data.equals("35")) return "name=\"ADDRTYPE\" ";	
	        if (data.equals("36")) return "name=\"APPID\" ";	
	        if (data.equals("37")) return "name=\"APROTOCOL\" ";	
	        if (data.equals("38")) return "name=\"PROVIDER-ID\" ";	
	        if (data.equals("39")) return "name=\"TO-PROXY\" ";	
	        if (data.equals("3a")) return "name=\"URI\" ";	
	        if (data.equals("3b")) return "name=\"RULE\" ";	
	        if (data.equals("3c")) return "name=\"APPREF\" ";	
	        if (data.equals("3d")) return "name=\"TO-APPREF\" ";
        }
        // An unknown pair is copied into the output as its two hex digits.
        return data;
    }

    /**
     * Returns the string table entry at the byte offset given by a hex pair, without its
     * terminator.
     */
    public String readStringTableEntry(String data) {
    	String header="";
    	stringtableArray = stringtable.toCharArray();  
    	char entry[] = data.toCharArray();
    	// The pair is a byte offset, so "04" with a table of "abc\ndef\n" gives index 4 and the
    	// entry "def".
    	int i = Character.getNumericValue(entry[0])*16+Character.getNumericValue(entry[1]);
    	
    	// Stops at the entry's "\n" terminator or at either bound, so an offset past the table
    	// gives an empty string.
    	while  (i >= 0 && i < stringtableArray.length && i < stringtable_length && stringtableArray[i] != '\n') {
    		header +=stringtableArray[i++];
    	}
    	// Clears the reference state so the next pair is decoded normally.
    	inStringRef = false;
    	return header;
    	
    }
    
    /**
     * Decodes a pair inside a parm's value attribute, returning value text or the closing quote
     * and tag.
     */
    public String decodeAttributeValue(String data) {
        // The byte after "83" is a table offset, whatever its value.
        if (inStringRef) {
        	return readStringTableEntry(data);                 
        }
        // Ends the value and the parm together, closing the quote and the empty element.
        if ((data.equals("01")) && (inValue)) {
        	inValue = false;
        	inParam = false;
        	return "\"/>";
        }
        
        // Starts an inline string that checkAscii reads until its 00 terminator.
        if (data.equals("03")) {
        	convertToAscii_flag = true;
        	return "";        
        }
        
        if (data.equals("83")) {
        	inStringRef = true;
        	return "";        
        }
        if (inGprsPdp) {
	        // The flag is cleared on the first pair that reaches here, so only one value gets this
	        // mapping; 01, 03 and 83 return earlier and leave it set.
	        inGprsPdp = false;
        	// 8f, e8 and e9 are decoded only through this mapping.
        	if (data.equals("85")) return "IPV4";
        	if (data.equals("86")) return "IPV6";
        	if (data.equals("8f")) return "PPP";
        	if (data.equals("e8")) return "DOWNLINK";
        	if (data.equals("e9")) return "UPLINK";
        }
        
        // Values for code page 0.
        if (codePage==0) {
	        if (data.equals("85")) return "IPV4";				
	        if (data.equals("86")) return "IPV6";				
	        if (data.equals("87")) return "E164";				
	        if (data.equals("88")) return "ALPHA";				
	        if (data.equals("89")) return "APN";				
	        if (data.equals("8a")) return "SCODE";			
	        if (data.equals("8b")) return "TETRA-ITSI ";		
	        if (data.equals("8c")) return "MAN";				
	        if (data.equals("90")) return "ANALOG-MODEM";		
	        if (data.equals("91")) return "V.120";			
	        if (data.equals("92")) return "V.110";			
	        if (data.equals("93")) return "X.31";				
	        if (data.equals("94")) return "BIT-TRANSPARENT";	
	        if (data.equals("95")) return "DIRECT-ASYNCHRONOUS-DATA-SERVICE ";
	        if (data.equals("9a")) return "PAP";				
	        if (data.equals("9b")) return "CHAP";				
	        if (data.equals("9c")) return "HTTP-BASIC";		
	        if (data.equals("9d")) return "HTTP-DIGEST";		
	        if (data.equals("9e")) return "WTLS-SS";			
	        if (data.equals("9f")) return "MD5";				
	        if (data.equals("a2")) return "GSM-USSD";			
	        if (data.equals("a3")) return "GSM-SMS";			
	        if (data.equals("a4")) return "ANSI-136-GUTS";	
	        if (data.equals("a5")) return "IS-95-CDMA-SMS";	
	        if (data.equals("a6")) return "IS-95-CDMA-CSD";	
	        if (data.equals("a7")) return "IS-95-CDMA-PACKET";	
	        if (data.equals("a8")) return "ANSI-136-CSD";		
	        if (data.equals("a9")) return "ANSI-136-GPRS";	
	        if (data.equals("aa")) return "GSM-CSD";			
	        if (data.equals("ab")) return "GSM-GPRS";			
	        if (data.equals("ac")) return "AMPS-CDPD";		
	        if (data.equals("ad")) return "PDC-CSD";			
	        if (data.equals("ae")) return "PDC-PACKET";		
	        if (data.equals("af")) return "IDEN-SMS";			
	        if (data.equals("b0")) return "IDEN-CSD";			
	        if (data.equals("b1")) return "IDEN-PACKET";		
	        if (data.equals("b2")) return "FLEX/REFLEX";		
	        if (data.equals("b3")) return "PHS-SMS";			
	        if (data.equals("b4")) return "PHS-CSD";			
	        if (data.equals("b6")) return "TETRA-PACKET";		
	        if (data.equals("b7")) return "ANSI-136-GHOST";	
	        if (data.equals("b8")) return "MOBITEX-MPAK";		
	        if (data.equals("b9")) return "CDMA2000-1X-SIMPLE-IP";	
	        if (data.equals("ba")) return "CDMA2000-1X-MOBILE-IP";	
	        if (data.equals("bb")) return "3G-GSM";			
	        if (data.equals("bc")) return "WLAN";				
	        if (data.equals("c5")) return "AUTOBAUDING";		
	        if (data.equals("ca")) return "CL-WSP";			
	        if (data.equals("cb")) return "CO-WSP";			
	        if (data.equals("cc")) return "CL-SEC-WSP";		
	        if (data.equals("cd")) return "CO-SEC-WSP";		
	        if (data.equals("ce")) return "CL-SEC-WTA";		
	        if (data.equals("cf")) return "CO-SEC-WTA";		
	        if (data.equals("d0")) return "OTA-HTTP-TO";		
	        if (data.equals("d1")) return "OTA-HTTP-TLS-TO";	
	        if (data.equals("d2")) return "OTA-HTTP-PO";		
	        if (data.equals("d3")) return "OTA-HTTP-TLS-PO";	
	        if (data.equals("e0")) return "AAA";				
	        if (data.equals("e1")) return "HA";
	        
        }
        // Values for code page 1.
        if (codePage==1) {
	        if (data.equals("85")) return "IPV4";
	        if (data.equals("86")) return "IPV6";
	        if (data.equals("87")) return "E164";
	        if (data.equals("88")) return "ALPHA";
	        if (data.equals("8d")) return "APPSRV";
	        if (data.equals("8e")) return "OBEX";
	        if (data.equals("90")) return ",(comma character)";
	        if (data.equals("91")) return "HTTP";
	        if (data.equals("92")) return "BASIC";
	        if (data.equals("93")) return "DIGEST";
        }
        
        // An unknown pair is copied into the output as its two hex digits.
        return data;	
    }

    /**
     * Decodes a pair inside a characteristic start tag, opening the tag and adding its type
     * attribute.
     */
    public String decodeCharacteristicType(String data) {
    	String tab = "";
        // Same two-pair code page switch as in decodeAttributeToken.
        if ((data.equals("00")) && (!pending_code)) {
        	pending_code = true;
        	return "";
        } else {
        	if ((pending_code) && (data.equals("00"))) {
        		codePage = 0;
        		pending_code = false;
        		return "";
        	} else if ((pending_code) && (data.equals("01"))) {
        		codePage = 1;
        		pending_code = false;
        		return "";
        	}
        }
        
        if (data.equals("c6")) {
        	// Uses charDepth before parseWBxml increments it, so a top-level characteristic has no
        	// indentation.
        	for (int j=0; j < charDepth; j++)
        		tab +="\t";
        	inCharacteristic = true;
        	return "\n"+tab+"<characteristic ";
        }
        // Ends the attribute list; the element itself stays open until a 01 arrives outside any
        // parm or characteristic tag.
        if ((data.equals("01")) && (inCharacteristic) && (!pending_code)) {
        	inCharacteristic = false;
        	return ">";
        }
        if (codePage==0) {
	        // 50 gives an empty type attribute.
	        if ( data.equals("50"))	return "type=\"\"";
	        if ( data.equals("51"))	return "type=\"PXLOGICAL\"";				
	        if ( data.equals("52"))	return "type=\"PXPHYSICAL\"";				
	        if ( data.equals("53"))	return "type=\"PORT\"";							
	        if ( data.equals("54"))	return "type=\"VALIDITY\"";				
	        if ( data.equals("55"))	return "type=\"NAPDEF\"";					
	        if ( data.equals("56"))	return "type=\"BOOTSTRAP\"";			
	        if ( data.equals("57"))	return "type=\"VENDORCONFIG\"";		
	        if ( data.equals("58"))	return "type=\"CLIENTIDENTITY\"";	
	        if ( data.equals("59"))	return "type=\"PXAUTHINFO\"";			
	        if ( data.equals("5a"))	return "type=\"NAPAUTHINFO\"";		
	        if ( data.equals("5b"))	return "type=\"ACCESS\"";					
	        if ( data.equals("5c"))	return "type=\"BEARERINFO\"";			
	        if ( data.equals("5d"))	return "type=\"DNS-ADDRINFO\"";		
        }
        if (codePage==1) {
	        if ( data.equals("53"))	return "type=\"PORT\"";				
	        if ( data.equals("58"))	return "type=\"CLIENTIDENTITY\"";				
	        if ( data.equals("55"))	return "type=\"APPLICATION\"";
	        if ( data.equals("56"))	return "type=\"APPADDR\"";							
	        if ( data.equals("57"))	return "type=\"APPAUTH\"";				
	        if ( data.equals("59"))	return "type=\"RESOURCE\"";
        }
        // An unknown pair is copied into the output as its two hex digits.
        return data;
    }
    
    /**
     * Handles pairs of the root version attribute; unlike the other methods it logs every pair
     * without checking a logging flag.
     */
    public String checkWapDocVersion(String data) {
    	Log.i("[CPClient]","@checkWapDocVersionEncodeing data "+data);
    	// 01 closes the version quote and the root start tag and ends all header state.
    	if (data.equals("01")) {
    		wap_doc_version_flag = false;    		
    		convertToAscii_flag = false;
    		inHeader = false;
    		return "\">";
    	} else if (data.equals("03")) {
    		convertToAscii_flag = true;
    		return "";
    	}
    	// Any other pair is copied into the output as its two hex digits.
    	return data;
    }
    /**
     * Turns one hex pair of an inline string into its character; the 00 terminator ends the
     * string.
     */
    public String checkAscii(String data) {
		char [] payDataArray = data.toCharArray();      	
    	int temp = Character.getNumericValue(payDataArray[0])*16+Character.getNumericValue(payDataArray[1]);
		String aChar = String.valueOf((char) temp);
		if (CPConfig.parserLogEnabled)   
			Log.i("[CPClient]","@checkASCII data "+data+" temp="+temp+" aChar="+aChar);   
		// Returning empty for 00 keeps the terminator out of the output, and a pair of "03" is
		// written as "=" instead of its character.
		if (temp == 0) {
			convertToAscii_flag = false;
			return "";
		} else if (data.equals("03"))
			return "=";				    			
    	return aChar;
    }
}
