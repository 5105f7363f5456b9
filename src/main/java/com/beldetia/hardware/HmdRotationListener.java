/*
 * Packs each rotation sensor reading into a fixed 68-byte input buffer and pushes it to the plugin
 * device in pluginHandle; it does nothing until that handle is set to a non-negative value.
 */
package com.beldetia.hardware;

import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.BitConverter;

public class HmdRotationListener implements RotationSensor.RotationSensorListener{

	public int pluginHandle=-1;
	public int bufferSize = 68;
	public byte[] buffer = new byte[bufferSize];
	/**
	 * 68 - 16 = 52, so the four 4-byte floats fill bytes 52 to 67 exactly, and the earlier bytes
	 * are sent unchanged.
	 */
	public int rotationOffset = bufferSize -16;
	@Override
	public void onRotationSensor(long timestamp, float w, float x, float y, float z,
			float pitch, float yaw, float roll) {
		if(pluginHandle>=0){
			// Rotation quaternion is written as x, y, z, w at the end of the buffer.
			int base = rotationOffset;

			BitConverter.write(buffer, base, x, true);
			base += 4;
			BitConverter.write(buffer, base, y, true);
			base += 4;
			BitConverter.write(buffer, base, z, true);
			base += 4;
			BitConverter.write(buffer, base, w, true);
			base += 4;

			XDeviceApi.updateInputBuffer(pluginHandle, buffer, 0, bufferSize);
		}
	}
}
