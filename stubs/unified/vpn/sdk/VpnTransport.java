/*
 * Stand-in for the VPN SDK's transport base class (the host SDK is not served): it holds the tun
 * factory and hands what the transport notifies to the listeners that the host sets.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class VpnTransport {
    @NonNull
    protected final VpnTunFactory vpnTunFactory;
    @Nullable
    private volatile VpnStateListener stateListener;
    @Nullable
    private volatile TrafficListener trafficListener;

    protected VpnTransport(@NonNull VpnTunFactory vpnTunFactory, @NonNull TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
    }

    public void setListeners(@Nullable VpnStateListener stateListener, @Nullable TrafficListener trafficListener) {
        this.stateListener = stateListener;
        this.trafficListener = trafficListener;
    }

    public abstract void onStartVpn(@NonNull VpnServiceCredentials credentials);

    public abstract void onStopVpn();

    public abstract void onUpdateConfig(@NonNull VpnServiceCredentials credentials);

    @NonNull
    public abstract ConnectionStatus getConnectionStatus();

    @NonNull
    public abstract String getTransportName();

    /** No operation is known here: the answer is an empty bundle. */
    @NonNull
    public Bundle performBundleOperation(int opType, @NonNull Bundle options) {
        return new Bundle();
    }

    protected void notifyConnected() {
        VpnStateListener listener = stateListener;
        if (listener != null) {
            listener.vpnStateChanged(VpnState.CONNECTED);
        }
    }

    protected void notifyDisconnected(@NonNull VpnException e) {
        VpnStateListener listener = stateListener;
        if (listener != null) {
            listener.vpnError(e);
        }
    }

    public void notifyTrafficUpdate(long bytesTx, long bytesRx) {
        TrafficListener listener = trafficListener;
        if (listener != null) {
            listener.onTrafficUpdate(bytesTx, bytesRx);
        }
    }
}
