/*
 * Sorts the endpoints of a UsbInterface by transfer type and direction into public fields, so
 * callers can take, for example, the interrupt-in endpoint directly. The constructor fills them at
 * once through assignEndpoint, and a field with no matching endpoint stays null.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

public class UsbInterface2
{
	public static final String TAG = UsbInterface2.class.getSimpleName();
	public UsbInterface nativeInterface;
	public UsbEndpoint bulkOut = null;
	public UsbEndpoint bulkIn = null;
	public UsbEndpoint control = null;
	public UsbEndpoint intIn = null;
	public UsbEndpoint intOut = null;
	public UsbInterface2(UsbInterface nativeInterface)
	{
		this.nativeInterface = nativeInterface;
		assignEndpoint(nativeInterface, this);
	}
	/**
	 * Endpoints are scanned in index order, so a later endpoint of the same kind overwrites an
	 * earlier one; isochronous endpoints are ignored.
	 */
	static public void assignEndpoint(UsbInterface nativeInterface, UsbInterface2 obj)
	{
		final int nCount = nativeInterface.getEndpointCount();
		UsbEndpoint endPoint;
		for(int index=0;index<nCount;index++)
		{
			endPoint = nativeInterface.getEndpoint(index);
			switch(endPoint.getType())
			{
				case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
					obj.control = endPoint;
					Log.i(TAG, "find the ControlEndPoint:index:" + index +","+ obj.control.getEndpointNumber());
					break;
				case UsbConstants.USB_ENDPOINT_XFER_BULK:
					// Any bulk endpoint that is not OUT is stored as bulkIn.
					if(endPoint.getDirection() == UsbConstants.USB_DIR_OUT){
						obj.bulkOut = endPoint;
						Log.i(TAG, "Find the BulkEndpointOut,index:" + index +","+ obj.bulkOut.getEndpointNumber());
					}else{
						obj.bulkIn  = endPoint;
						Log.i(TAG, "Find the BulkEndpointIn:index:" + index +","+ obj.bulkIn.getEndpointNumber());
					}
					break;
				case UsbConstants.USB_ENDPOINT_XFER_INT:
					if(endPoint.getDirection() == UsbConstants.USB_DIR_OUT){
						obj.intOut = endPoint;
						Log.i(TAG, "find the InterruptEndpointOut:index:" + index +","+ obj.intOut.getEndpointNumber());
					}else if(endPoint.getDirection() == UsbConstants.USB_DIR_IN){
						obj.intIn  = endPoint;
						Log.i(TAG, "find the InterruptEndpointIn:index:" + index +","+ obj.intIn.getEndpointNumber());
					}
					break;
			}
		}
	}
	@Override
	public String toString() {
		// Each endpoint goes on its own indented line, and unset fields print as null.
		return "\n"
				+ "        " + bulkOut
				+ "\n"
				+ "        " + bulkIn
				+ "\n"
				+ "        " + control
				+ "\n"
				+ "        " + intIn
				+ "\n"
				+ "        " + intOut;
	}
}
