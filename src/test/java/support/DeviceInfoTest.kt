/*
 * Robolectric tests of DeviceInfo against shadowed package, telephony and connectivity services:
 * version and carrier names, transport names gated on ACCESS_NETWORK_STATE, and manifest meta-data
 * lookups.
 */
package support

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's mutable package record is re-read on each access, so edits show through the
     * package manager that DeviceInfo queries.
     */
    private val packageInfo get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    @Test
    fun versionAndCarrierNames() {
        packageInfo.versionName = "1.2.3"
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Carrier")

        assertEquals("1.2.3", DeviceInfo.getAppVersion(app))
        assertEquals("Carrier", DeviceInfo.getCarrierName(app))
    }

    @Test
    fun networkTypesNeedThePermission() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // VPN is added before Wi-Fi, yet the expected list is wifi then vpn, so the order comes
        // from DeviceInfo and not from insertion.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attaches the capabilities to the network that Robolectric reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(listOf("wifi", "vpn"), DeviceInfo.getNetworkTypes(app))
        // Without the permission the result is an empty list, not an exception.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(emptyList<String>(), DeviceInfo.getNetworkTypes(app))
    }

    @Test
    fun metaDataString() {
        packageInfo.applicationInfo!!.metaData = Bundle().apply { putString("app.key", "value") }

        assertEquals("value", DeviceInfo.getMetaData(app, "app.key"))
        // A missing key and a null context both give null.
        assertNull(DeviceInfo.getMetaData(app, "missing"))
        assertNull(DeviceInfo.getMetaData(null, "app.key"))
    }
}
