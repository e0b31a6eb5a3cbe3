/*
 * Reports whether a network is connected, and finds the device's hardware address by trying
 * several sources in turn. getDeviceMacAddress tries them in this order: the eth0 and wlan0
 * address files read through a shell cat, then Java's interface list for eth0 and wlan0, then
 * WifiManager, then the interface list again by display name. It returns the first non-empty
 * result, upper-cased. The helpers keep no state, so each can also be called alone, and each
 * returns null or an empty string when its source fails.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {

	/**
	 * A null context gives false; otherwise the result is true only when an active network exists
	 * and reports itself connected, so a network that is still connecting counts as false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Each byte becomes two lowercase hex digits: bytes below 0x10 get a leading zero and negative
	 * bytes are shifted by 256 to their unsigned value, so {0x0A, -1} becomes "0a:ff".
	 */
	private static String formatMacBytes(byte[] bytes){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] >= 0x00 && bytes[i] < 0x10){
                stringBuilder.append("0"+Integer.toHexString(bytes[i]));
            } else if (bytes[i] >= 0x10){
                stringBuilder.append(Integer.toHexString(bytes[i]));
            } else{
                stringBuilder.append(Integer.toHexString(256+bytes[i]));
            }

            if (i != bytes.length - 1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    public static String readEth0MacFile() {
    	String strMac = null;
    	try {
    		// Runs cat as a separate process and keeps only the first output line, trimmed; the
    		// result stays null when the process prints nothing or an IOException occurs.
    		Process pp = Runtime.getRuntime().exec("cat sys/class/net/eth0/address");
    		InputStreamReader ir = new InputStreamReader(pp.getInputStream());
    		LineNumberReader input = new LineNumberReader(ir);
    		String line = "";
    		while (line != null) {
    			line = input.readLine();
    			if (line != null) {
    				strMac = line.trim();
    				break;
    			}
    		}
    		input.close();
    		pp.destroy();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    	return strMac;
    }

    public static String getEth0MacAddress() {
        String macStr = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String interfaceName = networkInterface.getDisplayName();
                if (interfaceName == null) {
                    continue;
                }
                // Matches on display name, not getName, and skips an eth0 that reports no hardware
                // address.
                if (interfaceName.equals("eth0") && networkInterface.getHardwareAddress() != null) {
                    macStr = formatMacBytes(networkInterface.getHardwareAddress());
                    if(macStr.startsWith("0:")){
                        macStr = "0"+macStr;
                    }
                    return macStr;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macStr;
    }

    /**
     * Formats every interface that has a non-empty hardware address, but returns only the one
     * named exactly eth0; a SocketException is swallowed and gives null, as does a missing eth0.
     */
    public static String getEth0MacFromInterfaces() {
        try {
            List<NetworkInterface> all = java.util.Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }
                if (macBytes.length == 0) {
                    continue;
                }

                StringBuilder result = new StringBuilder();
                for (byte b : macBytes) {
					// %02X prints a byte as two uppercase hex digits, treating negative bytes as
					// unsigned, so -1 gives "FF"; each is followed by a colon and the trailing one
					// is removed below, e.g. "00:1A:FF".
					result.append(String.format("%02X:", b));
                }

				if (result.length() > 0) {
					result.deleteCharAt(result.length() - 1);
				}
                String mac = result.toString();
                if (nif.getName().equals("eth0")) {
                    return mac;
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

	public static String getDeviceMacAddress(Context context) {
    	String strMacAddress = "";

		strMacAddress = readEth0MacFile();
		if(!TextUtils.isEmpty(strMacAddress)){
			return strMacAddress.toUpperCase();
		}

		strMacAddress = readWlan0MacFile();
		if(!TextUtils.isEmpty(strMacAddress)){
			return strMacAddress.toUpperCase();
		}

        strMacAddress = getEth0MacFromInterfaces();
        if(!TextUtils.isEmpty(strMacAddress)){
            return strMacAddress.toUpperCase();
        }

        strMacAddress = getWlan0MacFromInterfaces();
        if(!TextUtils.isEmpty(strMacAddress)){
            return strMacAddress.toUpperCase();
        }

        // A null context makes this step return "", so control falls through to the final
        // display-name scan.
        strMacAddress = getWifiMacAddress(context);
        if(!TextUtils.isEmpty(strMacAddress)){
            return strMacAddress.toUpperCase();
        }

        strMacAddress = getEth0MacAddress();
        if(!TextUtils.isEmpty(strMacAddress)){
            return strMacAddress.toUpperCase();
        }

		return "";
	}
	
	/**
	 * Returns "" for a null context, or when getConnectionInfo throws or yields null; otherwise it
	 * returns the reported address upper-cased with an English locale, or unchanged when that
	 * address is null or empty.
	 */
	public static String getWifiMacAddress(Context context) {
		if (context == null) {
			return "";
		}
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = null;
		try {
			wifiInf = wifiMan.getConnectionInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (wifiInf == null) {
			return "";
		}
		String address = wifiInf.getMacAddress();
		if(!TextUtils.isEmpty(address)){
			address = address.toUpperCase(Locale.ENGLISH);
		}
		return address;
	}

	public static String readWlan0MacFile() {
		String strMac = null;
		try {
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String line = "";
			while (line != null) {
				line = input.readLine();
				if (line != null) {
					strMac = line.trim();
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return strMac;
	}

	/**
	 * Same formatting and error handling as getEth0MacFromInterfaces, but it matches the interface
	 * name wlan0.
	 */
	public static String getWlan0MacFromInterfaces() {
		try {
			List<NetworkInterface> all = java.util.Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					continue;
				}
				if (macBytes.length == 0) {
					continue;
				}

				StringBuilder result = new StringBuilder();
				for (byte b : macBytes) {
					result.append(String.format("%02X:", b));
				}

				if (result.length() > 0) {
					result.deleteCharAt(result.length() - 1);
				}
				String mac = result.toString();
				if (nif.getName().equals("wlan0")) {
					return mac;
				}
			}
		} catch (SocketException e) {
		}
		return null;
	}
}
