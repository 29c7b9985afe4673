/*
 * Rewrites keys for load-test traffic by prepending a prefix, and strips that prefix from returned
 * keys. switchKey prepends pressiveTestPrefixKey when EagleEye user data "t" is "1" and the switch
 * is on. Otherwise it looks the request's user data up in the switchKey map to choose a prefix.
 * switchResKey reverses both paths, and prefixes are turned into bytes the same way on both sides,
 * so adding and stripping agree.
 */
package com.taobao.tair;

import com.taobao.eagleeye.EagleEye;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PressiveTestController { 
	private static final Logger log = LoggerFactory.getLogger(PressiveTestController.class);
	private static String pressiveTestPrefixKey="__test_";
	private static boolean bPressive = false;

	/**
	 * The outer key is an EagleEye user-data name. The inner map goes from a leading substring of
	 * that value to a prefix. Inner keys should share one length, because only the first key's
	 * length is used for matching.
	 */
	private static Map<String,Map<String,String>> switchKey = new HashMap<String,Map<String,String>>();  

	public static boolean getSwitchPressive(){
		return bPressive;
	}
	
	public static void setSwitchPressive(boolean flag){
		bPressive = flag;
	}
	
	public static boolean isTestFlow(){
		if( "1".equals( EagleEye.getUserData("t") ) ) //检查前端的压测标记
			return true;
		else
			return false;
	}
	
	/**
	 * A null array counts as empty, and the result is a new array. When both inputs are null, it
	 * returns null.
	 */
	public static byte[] addAll(final byte[] array1, final byte[] array2) {
        if (array1 == null) {
            return clone(array2);
        } else if (array2 == null) {
            return clone(array1);
        }
        final byte[] joinedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }
	
    public static byte[] clone(final byte[] array) {
        if (array == null) {
            return null;
        }
        return array.clone();
    }
    
	public static byte[] switchKey(byte[] key) {
		if( isTestFlow() ){
			if(bPressive)
				key = addAll(pressiveTestPrefixKey.getBytes(),key);
		}else{
			try{
				for(Map.Entry<String, Map<String, String>> entry : switchKey.entrySet()) {
					if(entry.getValue().isEmpty())
						continue;
					String ufe =  EagleEye.getUserData(entry.getKey());
					// Only the first entry whose user data is present and non-empty is consulted;
					// the loop stops there whether or not a prefix matched. Example: with inner
					// map {"ab":"p_"} and user value "abc", the first two characters "ab" select
					// "p_", which is prepended.
					if(ufe != null && !ufe.equals("")) {
						int size = entry.getValue().keySet().iterator().next().length();
						if(ufe.length()>=size){
							String subUfe = ufe.substring(0,size);
							String prefixTestKey = entry.getValue().get(subUfe);
							if(prefixTestKey!=null) {
								key = addAll(prefixTestKey.getBytes(),key);
								break;
							}
						}
						break;
					}
				}

			}catch(Exception e){
				StringWriter stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));
				log.error("switchKey " + stringWriter.toString());
			}
		}
		return key;
	}
	
	public static byte[] switchResKey(byte[] key,boolean tryPurgeHead) {
		// tryPurgeHead forces the test-prefix strip even when the request carries no test mark.
		if( tryPurgeHead || isTestFlow() ){ 
			final byte[] pressiveTestPrefixKeyByte = pressiveTestPrefixKey.getBytes();
			// The key must be strictly longer than the prefix, so a key equal to the prefix alone
			// stays unchanged. Stripping also needs the switch to be on.
			if(key.length>pressiveTestPrefixKeyByte.length&&bPressive){
				boolean bswitch = true;
				for(int i=0;i<pressiveTestPrefixKeyByte.length;++i){
					if(key[i]!=pressiveTestPrefixKeyByte[i]){
						bswitch = false;
						break;
					}
				}
				if(bswitch) {
					byte []tmp = new byte[key.length-pressiveTestPrefixKeyByte.length];
					System.arraycopy(key, pressiveTestPrefixKeyByte.length, tmp, 0, tmp.length);
					key = tmp;
				}
			}
		}else{
			try{
				for(Map.Entry<String, Map<String, String>> entry : switchKey.entrySet()) {
					if(entry.getValue().isEmpty())
						continue;
					String ufe =  EagleEye.getUserData(entry.getKey());
					if(ufe != null && !ufe.equals("")) {
						int size = entry.getValue().keySet().iterator().next().length();
						if(ufe.length()>=size){
							String subUfe = ufe.substring(0,size);
							String prefixTestKey = entry.getValue().get(subUfe); 
							final byte[] prefixTestKeyByte = prefixTestKey == null ? null : prefixTestKey.getBytes();
							// Strips the mapped prefix only when the key starts with all of its
							// bytes and has more after it.
							if(prefixTestKeyByte!=null&&key.length>prefixTestKeyByte.length){
								boolean bswitch = true;
								for(int i=0;i<prefixTestKeyByte.length;++i){
									if(key[i]!=prefixTestKeyByte[i]){
										bswitch = false;
										break;
									}
								}
								if(bswitch) {
									byte []tmp = new byte[key.length-prefixTestKeyByte.length];
									System.arraycopy(key, prefixTestKeyByte.length, tmp, 0, tmp.length);
									key = tmp;
								}
							}
						}
						break;
					}
				}

			}catch(Exception e){
				StringWriter stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));
				log.error("switchResKey " + stringWriter.toString());
			}
		}

		return key;
	}
	
	public static String getPressiveTestPrefixKey() {
		return pressiveTestPrefixKey;
	}
	
	/**
	 * A null or empty prefix is ignored and the current prefix is kept.
	 */
	public static void setPressiveTestPrefixKey(String prefixkey) {
		if(prefixkey != null && !prefixkey.isEmpty()) 
			pressiveTestPrefixKey = prefixkey;
	}

	public static Map<String, Map<String, String>> getSwitchKey() {
		return switchKey;
	}

	/**
	 * Replaces the map reference; getSwitchKey hands out the live map, not a copy.
	 */
	public static void setSwitchKey(Map<String, Map<String, String>> switchKey) {
		PressiveTestController.switchKey = switchKey;
	}
	
}
