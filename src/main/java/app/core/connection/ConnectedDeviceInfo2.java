/*
 * Holds what is known about one connected mobile device: its OS code, app version code, name,
 * incoming and outgoing flags, button field size and upgrade purchase states. updateByMessage
 * fills these from an incoming Message, and clear resets them. Both post
 * ConnectedDeviceDataHasChangedEvent when the incoming flag or field size changes. The field size
 * is stored in Pref, so after clear the device starts from the last size it reported.
 */
package app.core.connection;

import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.objects.Message;
import app.core.utilities.Pref;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.PubSub;

import java.util.Map;

public class ConnectedDeviceInfo2 {
	public static final int MOBILE_OS_ANDROID = 1;
	public static final int MOBILE_OS_IOS = 2;
	/**
	 * clear assigns this value, so a fresh instance reports "Unknown Mobile OS" until a message
	 * with OS data arrives.
	 */
	public static final int MOBILE_OS_UNKNOWN = 6;
	
	public static final String DEFAULT_DEVICE_NAME = "Touch Portal Device";
	
	private boolean hasIncomingConnection = false;
	private boolean hasOutGoingConnection = false;
	
	private int mobileOS;
	private int versionCode;
	private String deviceName = DEFAULT_DEVICE_NAME;
	/**
	 * These -1 values are replaced in the constructor, which calls clear and loads the last used
	 * size from Pref.
	 */
	private int deviceButtonFieldWidth = -1, deviceButtonFieldHeight = -1;
	
	/**
	 * Each upgrade is built with the same id that getUpgradeState switches on.
	 */
	private UpgradePurchaseInfo upgradePurchaseInfoPro = new UpgradePurchaseInfo(1);
	private UpgradePurchaseInfo upgradePurchaseInfoGuEdge = new UpgradePurchaseInfo(101);
	private UpgradePurchaseInfo upgradePurchaseInfoGuRgb = new UpgradePurchaseInfo(201);
	private UpgradePurchaseInfo upgradePurchaseInfoGuRetroLC = new UpgradePurchaseInfo(501);
	private UpgradePurchaseInfo upgradePurchaseInfoGuIconEditor = new UpgradePurchaseInfo(601);
	private UpgradePurchaseInfo upgradePurchaseInfoMultiConnections = new UpgradePurchaseInfo(701);
	
	
	public ConnectedDeviceInfo2() {
		clear();
	}

	public int getMobileOS() {
		return mobileOS;
	}

	public void setMobileOS(int mobileOS) {
		this.mobileOS = mobileOS;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isConnectedIncoming() {
		return hasIncomingConnection;
	}

	public void setConnectedIncoming(boolean isConnected) {
		this.hasIncomingConnection = isConnected;
	}
	
	public boolean isConnectedOutcoming() {
		return hasOutGoingConnection;
	}

	public void setConnectedOutcoming(boolean isConnected) {
		this.hasOutGoingConnection = isConnected;
	}
	
	
	public int getDeviceButtonFieldWidth() {
		return deviceButtonFieldWidth;
	}

	public void setDeviceButtonFieldWidth(int deviceButtonFieldWidth) {
		this.deviceButtonFieldWidth = deviceButtonFieldWidth;
	}

	public int getDeviceButtonFieldHeight() {
		return deviceButtonFieldHeight;
	}

	public void setDeviceButtonFieldHeight(int deviceButtonFieldheight) {
		this.deviceButtonFieldHeight = deviceButtonFieldheight;
	}
	
	
	/**
	 * Returns null for any id not listed, and updateByMessage skips such entries.
	 */
	public UpgradePurchaseInfo getUpgradeState(int upgradeId) {
		UpgradePurchaseInfo upgradePurchaseInfo = null;
		switch (upgradeId) {
		case 1: 
			upgradePurchaseInfo = upgradePurchaseInfoPro;
			break;
		case 101: 
			upgradePurchaseInfo = upgradePurchaseInfoGuEdge;
			break;
		case 201: 
			upgradePurchaseInfo = upgradePurchaseInfoGuRgb;
			break;
		case 501: 
			upgradePurchaseInfo = upgradePurchaseInfoGuRetroLC;
			break;
		case 601: 
			upgradePurchaseInfo = upgradePurchaseInfoGuIconEditor;
			break;
		case 701: 
			upgradePurchaseInfo = upgradePurchaseInfoMultiConnections;
			break;
		}
		
		return upgradePurchaseInfo;
	}

	/////////////////////////////////// HELPER METHODS ///////////////////////////////
	
	public String getMobileOsName() {
		if (mobileOS == MOBILE_OS_ANDROID) {
			return "Android";
		} else if (mobileOS == MOBILE_OS_IOS) {
			return "iOS";
		}
		return "Unknown Mobile OS";
	}
	
	
	/**
	 * The OS must match exactly. For example, Android with version 120 gives true for
	 * (MOBILE_OS_ANDROID, 100) and false for (MOBILE_OS_IOS, 100).
	 */
	public boolean isSameOrHigher(int mobileOs, int versionCode) {
		if (this.mobileOS == mobileOs && this.versionCode >= versionCode) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Picks the threshold for the device's OS, so an unknown OS gives false whatever the versions.
	 */
	public boolean isMinimum(int versionCodeAndroid, int versionCodeIos) {
		if (mobileOS == MOBILE_OS_ANDROID) {
			if (this.versionCode >= versionCodeAndroid) {
				return true;
			}
			return false;
		} else if (mobileOS == MOBILE_OS_IOS) {
			if (this.versionCode >= versionCodeIos) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean is(int mobileOs, int versionCode) {
		if (this.mobileOS == mobileOs && this.versionCode == versionCode) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a change of the incoming flag triggers the event. The outgoing flag and device name are
	 * left as they are.
	 */
	public void clear() {
		boolean valuesChanged = hasIncomingConnection;
		hasIncomingConnection = false;
		mobileOS = MOBILE_OS_UNKNOWN;
		versionCode = -1;
		
		// update deviceButtonField
		deviceButtonFieldWidth = Pref.get().getDeviceLastUsedWidth();
		deviceButtonFieldHeight = Pref.get().getDeviceLastUsedHeight();
		
		if (valuesChanged) {
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}

	/**
	 * A message without OS data changes nothing. An OS string containing "droid" means Android,
	 * and any other value is treated as iOS.
	 */
	public void updateByMessage(Message m) {
		boolean valuesChanged = false;
		
		if (m.getOs() == null) return; // no OS information in this message
		
		if (m.getOs().contains("droid")) {
			mobileOS = MOBILE_OS_ANDROID;
		} else {
			mobileOS = MOBILE_OS_IOS;
		}
		Pref.get().updateMobileOs(mobileOS);

		for (Map.Entry<Integer, Boolean> entry : m.getUpgradeInfoMap().entrySet()) {
			UpgradePurchaseInfo info = getUpgradeState(entry.getKey());
			if (info != null) {
				info.setPurchaseState(entry.getValue());
			}
		}
		
		// This runs after the map loop, so the dedicated Pro flag overrides any map entry for id
		// 1.
		upgradePurchaseInfoPro.setPurchaseState(m.isUpgradePro());
		
		this.deviceName = m.getDeviceName();
		
		if (!hasIncomingConnection) {
			hasIncomingConnection = true;
			valuesChanged = true;
		}
		
		// A non-numeric app code throws NumberFormatException after OS, upgrades and name have
		// already been updated.
		versionCode = Integer.parseInt(m.getAppcode());
		
		// A size is taken only when it is positive and new, and it is then persisted. A reported 0
		// keeps the current width.
		if (m.getResolutionX()>0) {
			if (m.getResolutionX() != deviceButtonFieldWidth) {
				deviceButtonFieldWidth = m.getResolutionX();
				valuesChanged = true;
				
				// remember as last used width
				Pref.get().setDeviceLastUsedWidth(deviceButtonFieldWidth);
			}
		}
		if (m.getResolutionY()>0) {
			if (m.getResolutionY() != deviceButtonFieldHeight) {
				deviceButtonFieldHeight = m.getResolutionY();
				valuesChanged = true;
				
				// remember as last used height
				Pref.get().setDeviceLastUsedHeight(deviceButtonFieldHeight);
			}
		}
		
		// The event is posted twice, one second apart, on the caller's thread, which blocks for
		// that second. The interrupt flag is restored if the sleep is cut short.
		if (valuesChanged) {
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				Thread.currentThread().interrupt();
			}
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}
	
	/**
	 * Posts the event only when the flag actually flips.
	 */
	public void updateOutgoingConnection(boolean isConnected) {
		if (isConnected != hasOutGoingConnection) {
			this.hasOutGoingConnection = isConnected;
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
		
	}

	public boolean isIos() {
		if (mobileOS == MOBILE_OS_IOS) {
			return true;
		}
		
		return false;
	}

	public boolean isAndroid() {
		if (mobileOS == MOBILE_OS_ANDROID) {
			return true;
		}
		
		return false;
	}

}
