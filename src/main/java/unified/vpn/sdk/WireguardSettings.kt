package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Settings passed in the credentials' custom params; the session polls traffic every
 * trafficCalcIntervalSeconds.
 */
@Parcelize
data class WireguardSettings(val trafficCalcIntervalSeconds: Int) : Parcelable
