/*
 * Tracks wired headset, Bluetooth SCO and A2DP connection state from system broadcasts and drives
 * Bluetooth SCO audio routing through AudioManager. A single shared instance is created by
 * getInstance from the first Context it receives. Until start or register is called, the state
 * flags keep their initial false values, and stop or unregister removes the receiver again. The
 * receiver updates the flags and reports changes to one listener, with type 0 for the wired
 * headset and 1 for Bluetooth. setBluetoothOn stores a target that the receiver reapplies to SCO
 * routing each time an SCO state broadcast arrives.
 */
package vulture.module.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.log.L;
import android.media.AudioManager;

public class AudioDeviceMonitor {

    public interface AudioFocusListener {

        /**
         * type is 0 for the wired headset and 1 for Bluetooth; state is the raw value from the
         * broadcast, so its meaning depends on which Bluetooth path sent it.
         */
        void onHeadsetStateChanged(int type,int state);

    }

    /**
     * Created on the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static AudioDeviceMonitor instance = null;

    private AudioManager audioManager = null;
    private Context context = null;
    private AudioFocusListener listener = null;
	private boolean wiredPlugged = false;

	private boolean bluetoothScoConnected = false;
	private boolean bluetoothA2dpConnected = false;
	/**
	 * Last value passed to setBluetoothOn, which the receiver applies on every SCO state update.
	 */
	private boolean targetBluetoothOn = false;
    private BluetoothAdapter bluetoothAdapter = null;

    private AudioDeviceMonitor(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (bluetoothAdapter == null) {
            try {
                // If this throws, the failure is logged and the adapter stays null, so both
                // profile queries below return false.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                L.w("HeadsetManager", "BluetoothManager.getInstance: get default bluetooth adapter faild, message is " + e.getMessage());
            }
        }
    }

    public static AudioDeviceMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AudioDeviceMonitor(context);
        }
        return instance;
    }

    public void setListener(AudioFocusListener listener){
    	this.listener = listener;
    }

    public boolean isWiredHeadsetPlugged() {
        return wiredPlugged;
    }
    
	/**
	 * Asks the adapter live instead of reading bluetoothScoConnected, so it can differ from
	 * isBluetoothOn between broadcasts.
	 */
	public boolean isBluetoothHeadsetConnected() {
		return bluetoothAdapter != null
				&& bluetoothAdapter.getProfileConnectionState(1) == BluetoothProfile.STATE_CONNECTED;
	}
	
	public boolean isBluetoothA2dpConnected() {
		return bluetoothAdapter != null
				&& bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
	}
	
	/**
	 * Compares the request with the SCO link state from the last broadcast. When they differ, it
	 * starts SCO, or turns routing off and stops SCO. When they match but the routing flag
	 * differs, it starts SCO if routing is off and then sets routing to the request. For example,
	 * on=true, link connected and routing off leads to startBluetoothSco and then
	 * setBluetoothScoOn(true).
	 */
	public void setBluetoothOn(boolean on) {
		L.i("HeadsetManager", "setBluetoothOn on: " + on + ", mIsBluetoothConnected: "
				+ bluetoothScoConnected + ", isBluetoothScoOn = " + audioManager.isBluetoothScoOn());
		// Stored before acting so the next SCO broadcast enforces the same routing.
		targetBluetoothOn = on;
		if (on != bluetoothScoConnected) {
			if (on)
				audioManager.startBluetoothSco();
			else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		} else if (on != audioManager.isBluetoothScoOn()) {
			if (!audioManager.isBluetoothScoOn()) {
				audioManager.startBluetoothSco();
			}
			audioManager.setBluetoothScoOn(on);
		}
	}
	
	public void register() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(receiver, filter);
	}

    public void start() {
        register();
    }

    public void stop() {
        unregister();
    }

    /**
     * Reports the flag set by the last SCO broadcast, not a live query.
     */
    public boolean isBluetoothOn() {
        return bluetoothScoConnected;
    }

    public boolean isA2dpOn() {
        return bluetoothA2dpConnected;
    }

    public boolean isWiredHeadsetOn() {
        return wiredPlugged;
    }

    public void setBluetoothAudioOn(boolean on) {
        setBluetoothOn(on);
    }

    public void unregister() {
        try {
            // Unregistering a receiver that is not registered throws; this is logged and ignored,
            // so stop can run without a prior start.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            L.w("HeadsetManager", "BluetoothManager.unregister: unregister receiver faild, message is " + e.getMessage());
        }
    }

	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i("HeadsetManager", "Headset action:" + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra defaults to 0 and counts as unplugged; only 1 sets wiredPlugged.
                int state = intent.getIntExtra("state", 0);
                L.i("HeadsetManager", "wired headset state:" + state + ", name:"
                        + intent.getStringExtra("name"));

				if (state == 1) {
					wiredPlugged = true;
				} else {
					wiredPlugged = false;
				}
                if (listener != null) {
                	listener.onHeadsetStateChanged(0,state);
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                L.i("HeadsetManager", "bluetooth state: " + state + ", mTargetBluetoothOn: " + targetBluetoothOn);
                // Routing is reapplied for every SCO state, including intermediate ones, not only
                // connected or disconnected.
                audioManager.setBluetoothScoOn(targetBluetoothOn);
				// Any other state, such as the -1 default, leaves the flag unchanged.
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					bluetoothScoConnected = true;
				} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					bluetoothScoConnected = false;
				}
                // SCO changes are reported only while A2DP is down and only for the two final
                // states, so an active A2DP link hides SCO events.
                if (listener != null && !bluetoothA2dpConnected &&
                		(state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)){
                	listener.onHeadsetStateChanged(1,state);
                }
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				L.i("HeadsetManager", "bluetooth a2dp state: " + state);

				if (state == BluetoothProfile.STATE_CONNECTED) {
					bluetoothA2dpConnected = true;
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					bluetoothA2dpConnected = false;
				}
				// Mirrors the SCO branch: A2DP changes are hidden while SCO is connected, and only
				// final states are reported.
				if (listener != null && !bluetoothScoConnected &&
						(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)) {
					listener.onHeadsetStateChanged(1, state);
				}
			}
		}
	};

}
