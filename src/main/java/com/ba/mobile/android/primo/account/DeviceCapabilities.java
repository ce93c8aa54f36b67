/*
 * Probes the device once, when the singleton is first created, for its CPU core count, total and
 * per-app memory, cameras and OpenGL ES 2 support. It then classifies the device as high-end or
 * mid-range from those cached values. The private constructor runs the four detect steps, and
 * isHighEndDevice and isMidRangeDevice only read the fields those steps set. Memory and GL
 * detection get the ActivityManager through PrimoApplication's context, so the application
 * instance must be available before the first getInstance call.
 */
package com.ba.mobile.android.primo.account;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.util2.AppVersion;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceCapabilities {

	private static final String TAG = DeviceCapabilities.class.getSimpleName();

	private static DeviceCapabilities instance;

	/**
	 * These stay 0 until detected. A totalMemoryMb still at 0 after the ActivityManager step is
	 * what starts the /proc/meminfo fallback.
	 */
	private int cpuCores = 0;
	private long totalMemoryMb = 0;
	private long memoryClassMb = 0;
	@SuppressWarnings("FieldCanBeLocal")
    private boolean hasFrontCamera;
	private boolean hasAnyCamera;
	private boolean supportsGlEs2;

    /**
     * Creates the instance lazily under the class lock, so concurrent first callers share one
     * detection pass.
     */
    public static synchronized DeviceCapabilities getInstance() {

		if (DeviceCapabilities.instance == null) {

			DeviceCapabilities.instance = new DeviceCapabilities();
		}

		return DeviceCapabilities.instance;
	}

	private DeviceCapabilities() {

		@SuppressWarnings("UnusedDeclaration")
        int osVersion = Build.VERSION.SDK_INT;
        @SuppressWarnings("UnusedDeclaration")
        String osVersionRelease = System.getProperty("os.version");

		detectCameras();
		detectCpuCores();
		detectMemory();
		detectGlEsVersion();
	}

	/**
	 * Needs everything isMidRangeDevice needs plus a camera and GLES 2, so every high-end device
	 * is also mid-range. Example: 2048 MB total, memory class 48, 4 cores, a camera and GLES 2
	 * gives true. The same device without a camera gives false here but true for mid-range.
	 */
	public boolean isHighEndDevice() {

		boolean highEnd = false;

		if (totalMemoryMb > 300 &&
			memoryClassMb >= 32 &&
			cpuCores >= 1 &&
			hasAnyCamera &&
			supportsGlEs2) {

			highEnd = true;
		}

		return highEnd;
	}

	public boolean isMidRangeDevice() {

		boolean midRange = false;

		if (totalMemoryMb > 300 && memoryClassMb >= 32 && cpuCores >= 1) {

			midRange = true;
		}

		return midRange;
	}

	/**
	 * Jelly Bean or later uses the runtime's processor count; older releases count the cpuN
	 * entries under /sys instead.
	 */
	public void detectCpuCores() {

		if (AppVersion.isJellyBeanOrHigher()) {

			this.cpuCores = Runtime.getRuntime().availableProcessors();

		} else {

			this.cpuCores = this.countCpuCores();
		}
	}

	/**
	 * Gets total memory in MB
     */
	public void detectMemory() {

		ActivityManager activityManager = (ActivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// totalMem is read only on Jelly Bean or later; otherwise totalMemoryMb keeps its value,
		// normally 0, and the /proc/meminfo parse below runs. Example: 2147483648 bytes / 1048576
		// = 2048 MB.
		if (AppVersion.isJellyBeanOrHigher()) {

			this.totalMemoryMb = memoryInfo.totalMem / 1048576L;
		}

		@SuppressWarnings("UnusedDeclaration")
        long availableMb = memoryInfo.availMem / 1048576L;
		this.memoryClassMb = activityManager.getMemoryClass();

		if (totalMemoryMb == 0) {

			RandomAccessFile reader;

			// Captures a letter-only key and the first number after the colon. For example,
			// "MemTotal:   1843200 kB" yields MemTotal and 1843200, which the division below turns
			// into 1800 MB.
			Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");

			try {

				reader = new RandomAccessFile("/proc/meminfo", "r");
				String line;

				while ((line = reader.readLine()) != null) {

					Matcher m = p.matcher(line);

					if (m.find()) {

						String key = m.group(1);
						String value = m.group(2);

						if (key.equalsIgnoreCase("MemTotal")) {

							// /proc/meminfo reports kB
							this.totalMemoryMb = Long.parseLong(value);
							this.totalMemoryMb /= 1024L;
						}
					}
				}

				reader.close();

			} catch (IOException e) {

				e.printStackTrace();
				LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getMemoryInfo", e);
			}
		}
	}

	/**
	 * Updates device cameras information
     */
	private void detectCameras () {

		// Reset first so a repeated call reflects only the cameras found now. If the camera API
		// throws, hasFrontCamera stays false and hasAnyCamera keeps its previous value.
		this.hasFrontCamera = false;

		try {

            int numberOfCameras = Camera.getNumberOfCameras();
            this.hasAnyCamera = numberOfCameras > 0;

            for (int index=0; index<numberOfCameras; index++) {

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                    this.hasFrontCamera = true;
                }
            }

		} catch (Exception e) {

			LogManager.getInstance().logWithError(1, TAG, "getCameraInfo", e);
		}
	}

	/**
	 * Queries the camera count directly instead of reading the cached fields. It starts from true,
	 * so it returns false only for a count below 1, and it returns true if the query throws.
	 */
	public static boolean hasCamera () {

		boolean hasCamera = true;

		try {

			int numberOfCameras = Camera.getNumberOfCameras();

			if (numberOfCameras < 1) {

				hasCamera = false;
			}

		} catch (Exception e) {

			LogManager.getInstance().logWithError(1, TAG, "getCameraInfo", e);
		}

		return hasCamera;
	}

	/**
	 * Gets the number of cores available in this device, across all processors. Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 */
	@SuppressWarnings("ConstantConditions")
    private int countCpuCores () {

		int numberOfCores;

		try {

			// Accepts only names made entirely of "cpu" plus digits, such as cpu0 or cpu12, so
			// entries like cpufreq or cpuidle are left out.
			class CpuFileFilter implements FileFilter {

				@Override
				public boolean accept (File pathname) {

					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {

						return true;
					}

					return false;
				}
			}

			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFileFilter());
			// If the directory can't be listed, listFiles returns null; the resulting exception is
			// caught and the count falls back to one core.
			numberOfCores = files.length;

		} catch (Exception e) {

			numberOfCores = 1;
		}

		return numberOfCores;
	}

	/**
	 * Gets OpenGL ES version
	 */
	public void detectGlEsVersion () {

        ActivityManager activityManager = (ActivityManager) PrimoApplication
                .getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager
                .getDeviceConfigurationInfo();

        @SuppressWarnings("UnusedDeclaration")
        String configurationInfoGlesVersion = configurationInfo.getGlEsVersion();
        // This value appears to come back as the major and minor version uncorrupted, i.e, 2.1 will come back as 131073
        int glEsVersion2 = configurationInfo.reqGlEsVersion;

        // Does the device report itself as being gles2 or greater?
        if (glEsVersion2 >= 0x20000) {

            // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 (131072) is
            // 2.0. Version 2.1 gives 131073 and passes, while 1.1 gives 0x10001 (65537) and sets
            // false.
            this.supportsGlEs2 = true;

        } else {

            this.supportsGlEs2 = false;
        }
	}
}
