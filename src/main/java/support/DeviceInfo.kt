/*
 * Reads device and app details from an optional Context: the app version, the carrier name, the
 * active network transports and one manifest meta-data string. Each method returns null or an
 * empty list when the context is null. The last three methods catch platform errors and log them
 * through ScreebLogger instead of throwing.
 */
package support

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

internal object DeviceInfo {

    @Suppress("DEPRECATION")
    fun getAppVersion(context: Context?): String? {
        context ?: return null
        val pm = context.packageManager ?: return null
        // Android 13 and later take the flags-object overload, and older releases use the
        // int-flags one; 0 requests no extra data.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackageInfo(context.packageName, 0)
        } ?: return null
        // versionName may itself be null.
        return packageInfo.versionName
    }

    fun getCarrierName(context: Context?): String? {
        context ?: return null
        return try {
            // Any failure here, including the cast, is logged and turns into null.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.networkOperatorName
        } catch (e: Exception) {
            ScreebLogger.error("Command", "error while calling getCarrierName", e)
            null
        }
    }

    fun getNetworkTypes(context: Context?): List<String> {
        context ?: return emptyList()
        val networkStatePermission = Manifest.permission.ACCESS_NETWORK_STATE
        // Connectivity queries need ACCESS_NETWORK_STATE, so a permission that is not granted
        // yields an empty list before any connectivity call.
        val hasNetworkStatePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkSelfPermission(networkStatePermission) == PackageManager.PERMISSION_GRANTED
        } else {
            context.packageManager.checkPermission(networkStatePermission, context.packageName) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasNetworkStatePermission) return emptyList()

        return try {
            val types = mutableListOf<String>()
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Several transports can be reported together and are added in the order checked,
                // so a VPN over Wi-Fi yields wifi then vpn.
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("cellular")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) types.add("usb")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) types.add("lowpan")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) types.add("wifi_aware")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet")
                }
            } else {
                // Before Android M only the single legacy type is mapped, so at most one entry
                // comes back; an unlisted type leaves the list empty.
                val networkInfo = cm.activeNetworkInfo ?: return types
                @Suppress("DEPRECATION")
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_ETHERNET -> types.add("ethernet")
                    ConnectivityManager.TYPE_BLUETOOTH -> types.add("bluetooth")
                    ConnectivityManager.TYPE_WIFI -> types.add("wifi")
                    ConnectivityManager.TYPE_MOBILE -> types.add("cellular")
                    ConnectivityManager.TYPE_WIMAX -> types.add("wimax")
                    ConnectivityManager.TYPE_VPN -> types.add("vpn")
                }
            }
            types
        } catch (e: Exception) {
            ScreebLogger.error("Command", "error while calling getNetworkInfo", e)
            emptyList()
        }
    }

    @Suppress("DEPRECATION")
    fun getMetaData(context: Context?, name: String?): String? {
        context ?: return null
        // Only a missing package is caught and logged here, and the app info then becomes null.
        val appInfo: ApplicationInfo? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }
        } catch (error: PackageManager.NameNotFoundException) {
            LogPreparer.prepare()
            ScreebLogger.error("Command", "error while reading meta-data $name", error)
            null
        }
        // Null when the app has no meta-data bundle, or when the key is absent or not a string.
        return appInfo?.metaData?.getString(name)
    }
}
