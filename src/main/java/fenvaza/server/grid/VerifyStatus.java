/*
 * Records one status number for each checked screen field (size, attribute count, attribute
 * offsets, text items and send number), together with a map name, and moves these values to and
 * from XPlainVerifyStatusItem. reset and clear set the five statuses to 0 and setAllUnknown sets
 * them to 2, while copy, equals and the conversions also carry the map name.
 */
package fenvaza.server.grid;

import Ivory.XPlainVerifyStatusItem;

/** 
 * 用于描述屏幕数据验证的状态。
 */
public class VerifyStatus {
	
	private String mapName;
	private int screenSizeStatus;
	private int attributeNumberStatus;
	private int attributeOffsetsStatus;
	private int textItemsStatus;
	private int sendNumberStatus;

	public VerifyStatus() {
		super();
		// Statuses start at 0 and the map name starts as null.
		reset();
	}
	
	/**
	 * 重置本实例。
	 */
	public void reset() {
		// The map name is not touched here, so reset and clear both keep it.
		screenSizeStatus = 0;
		attributeNumberStatus = 0;
		attributeOffsetsStatus = 0;
		textItemsStatus = 0;
		sendNumberStatus = 0;
	}

	/**
	 * 设置为未知状态。
	 */
	public void setAllUnknown() {
		// The map name is left as it is.
		screenSizeStatus = 2;
		attributeNumberStatus = 2;
		attributeOffsetsStatus = 2;
		textItemsStatus = 2;
		sendNumberStatus = 2;
	}
	
	public VerifyStatus copy() {
		// The map name string is shared, and the status ints are copied by value.
		VerifyStatus obj = new VerifyStatus();
		obj.mapName = mapName;
		obj.screenSizeStatus = screenSizeStatus;
		obj.attributeNumberStatus = attributeNumberStatus;
		obj.attributeOffsetsStatus = attributeOffsetsStatus;
		obj.textItemsStatus = textItemsStatus;
		obj.sendNumberStatus = sendNumberStatus;
		return obj;
	}
		
	public void clear() {
		reset();
	}
		
	public boolean equals(Object obj) {
		boolean b = false;
		// Two instances are equal only when their map names match, with null matching null, and
		// all five statuses are equal.
		if (obj != null 
				&& obj instanceof VerifyStatus 
				&& mapNameEquals((VerifyStatus)obj)
				&& screenSizeStatus == ((VerifyStatus)obj).screenSizeStatus 
				&& attributeNumberStatus == ((VerifyStatus)obj).attributeNumberStatus
				&& attributeOffsetsStatus == ((VerifyStatus)obj).attributeOffsetsStatus
				&& textItemsStatus == ((VerifyStatus)obj).textItemsStatus
				&& sendNumberStatus == ((VerifyStatus)obj).sendNumberStatus) {
			b = true;
		}
		return b;
	}
	
	private boolean mapNameEquals(VerifyStatus obj) {
		boolean b = false;
		if (obj != null) {
			if (mapName != null && mapName.equals(obj.mapName)) {
				b = true;
			}
			else if (mapName == null && obj.mapName == null) {
				b = true;
			}
		}
		return b;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String s) {
		mapName = s;
	}

	public int getScreenSizeStatus() {
		return screenSizeStatus;
	}
	
	public void setScreenSizeStatus(int n) {
		screenSizeStatus = n;
	}

	public int getAttributeNumberStatus() {
		return attributeNumberStatus;
	}

	public void setAttributeNumberStatus(int n) {
		attributeNumberStatus = n;
	}

	public int getAttributeOffsetsStatus() {
		return attributeOffsetsStatus;
	}
	
	public void setAttributeOffsetsStatus(int n) {
		attributeOffsetsStatus = n;
	}
	
	public int getTextItemsStatus() {
		return textItemsStatus;
	}
	
	public void setTextItemsStatus(int n) {
		textItemsStatus = n;
	}
	
	public int getSendNumberStatus() {
		return sendNumberStatus;
	}
	
	public void setSendNumberStatus(int n) {
		sendNumberStatus = n;
	}
	
	public XPlainVerifyStatusItem toVerifyStatusItem() {
		XPlainVerifyStatusItem item = new XPlainVerifyStatusItem();
		item.mapName = mapName;
		item.screenSizeStatus = screenSizeStatus;
		item.attributeNumberStatus = attributeNumberStatus;
		item.attributeOffsetsStatus = attributeOffsetsStatus;
		item.textItemsStatus = textItemsStatus;
		item.sendNumberStatus = sendNumberStatus;
		// The produced item is always marked valid.
		item.instanceValid = true;
		return item;
	}
	
	public void copyFrom(XPlainVerifyStatusItem item) {
		// Clearing first means a null item keeps the current map name but sets every status to 0.
		clear();
		if (item != null) {
			mapName = item.mapName;
			screenSizeStatus = item.screenSizeStatus;
			attributeNumberStatus = item.attributeNumberStatus;
			attributeOffsetsStatus = item.attributeOffsetsStatus;
			textItemsStatus = item.textItemsStatus;
			sendNumberStatus = item.sendNumberStatus;
		}
	}
	
	public static XPlainVerifyStatusItem normalizeStatusItem(XPlainVerifyStatusItem item) {
		return null;
	}
	
}
