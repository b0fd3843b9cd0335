/*
 * Lists bonded Bluetooth devices and attached USB serial boards as buttons that hand the chosen
 * link to the app-wide RobotSession, and mirrors the session's state, hello, config and last-reply
 * LiveData into the status views. onViewCreated binds every view field before its first refresh()
 * and refreshUsb() calls, and both rebuild their lists from scratch each time. The USB list is
 * rebuilt on resume, on its refresh button and on attach or detach broadcasts, which are received
 * only between onStart and onStop. The Bluetooth list is built only inside
 * MainActivity.withPermissions, once the required permissions are held.
 */
package com.pririto.robotctl.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtPermissions;
import com.pririto.robotctl.bt.BtState;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.bt.SppClient;
import com.pririto.robotctl.bt.UsbLink;
import com.pririto.robotctl.flash.UsbAccess;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.List;

/** Device picker, connection status, and a few diagnostics. */
public class ConnectFragment extends Fragment {

    /**
     * The shared session from App; it is null until onViewCreated, so every click handler and
     * observer that uses it is set up after that point.
     */
    private RobotSession session;
    private LinearLayout deviceList;
    private TextView deviceEmpty, usbEmpty, helloText, configText, lastLine;
    private LinearLayout usbList;
    private MaterialButton btnDisconnect;

    /** Plugging/unplugging a cable should refresh the visible list. */
    private final BroadcastReceiver usbEvents = new BroadcastReceiver() {
        // Broadcasts can land after the fragment is detached or its view destroyed; refreshUsb
        // needs both the context and usbList, so it is skipped then.
        @Override public void onReceive(Context c, Intent i) {
            if (!isAdded() || getView() == null) return;
            refreshUsb();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and removed in onStop, so the receiver is live only while the fragment
        // is started.
        ContextCompat.registerReceiver(requireContext(), usbEvents, f,
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it lets super.onStop() still run.
        try { requireContext().unregisterReceiver(usbEvents); } catch (Exception ignored) {}
        super.onStop();
    }

    @Override
    public void onResume() {
        // Attach and detach broadcasts are missed while the fragment is stopped, so the list is
        // rebuilt on every resume as well.
        super.onResume();
        // re-scan attached USB boards
        refreshUsb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle b) {
        // Every view field is assigned before refresh() and refreshUsb() run at the end of this
        // method, since both write into them.
        session = App.get().session();
        deviceList = v.findViewById(R.id.device_list);
        deviceEmpty = v.findViewById(R.id.device_empty);
        usbList = v.findViewById(R.id.usb_list);
        usbEmpty = v.findViewById(R.id.usb_empty);
        btnDisconnect = v.findViewById(R.id.btn_disconnect);
        helloText = v.findViewById(R.id.hello_text);
        configText = v.findViewById(R.id.config_text);
        lastLine = v.findViewById(R.id.last_line);
        SwitchMaterial reconnect = v.findViewById(R.id.sw_reconnect);

        // open the system Bluetooth settings
        v.findViewById(R.id.btn_bt_settings).setOnClickListener(x -> {
            // startActivity throws ActivityNotFoundException when nothing handles the settings
            // action; the toast is the fallback.
            try {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (Exception e) {
                Toast.makeText(requireContext(), "Open Bluetooth settings manually", Toast.LENGTH_SHORT).show();
            }
        });
        v.findViewById(R.id.btn_refresh).setOnClickListener(x -> refresh());
        v.findViewById(R.id.btn_usb_refresh).setOnClickListener(x -> refreshUsb());
        v.findViewById(R.id.btn_flash).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), FlashActivity.class)));
        v.findViewById(R.id.btn_pinout).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), PinoutActivity.class)));
        btnDisconnect.setOnClickListener(x -> session.disconnect());
        v.findViewById(R.id.btn_query).setOnClickListener(x -> session.query());
        v.findViewById(R.id.btn_resync).setOnClickListener(x -> {
            session.syncCalibration();
            Toast.makeText(requireContext(), "Calibration re-sent", Toast.LENGTH_SHORT).show();
        });

        // The session takes the switch's current value first, and the listener keeps it in step
        // after that.
        session.setAutoReconnect(reconnect.isChecked());
        reconnect.setOnCheckedChangeListener((x, on) -> session.setAutoReconnect(on));

        // State-derived UI: disconnect button and device list enablement.
        session.state.observe(getViewLifecycleOwner(), s -> {
            // The disconnect button shows while a connection is pending as well as when linked; it
            // reads "Disconnect USB" only once connected over USB.
            boolean linked = s == BtState.CONNECTED || s == BtState.CONNECTING;
            btnDisconnect.setVisibility(linked ? View.VISIBLE : View.GONE);
            btnDisconnect.setText(s == BtState.CONNECTED && session.isUsb()
                    ? "Disconnect USB" : "Disconnect");
            // Buttons in both lists are disabled only during CONNECTING and enabled again on any
            // other state.
            for (int i = 0; i < deviceList.getChildCount(); i++) {
                deviceList.getChildAt(i).setEnabled(s != BtState.CONNECTING);
            }
            for (int i = 0; i < usbList.getChildCount(); i++) {
                usbList.getChildAt(i).setEnabled(s != BtState.CONNECTING);
            }
        });
        // Example: a hello reporting 12 channels and 2 boards shows its own text followed by "(12
        // channels, 2 boards)"; with 1 board the plural s is dropped, and null shows a dash.
        session.hello.observe(getViewLifecycleOwner(), h ->
                helloText.setText(h == null ? "—"
                        : h + "   (" + h.channels + " channels, " + h.boards + " board"
                            + (h.boards > 1 ? "s" : "") + ")"));
        session.config.observe(getViewLifecycleOwner(), c ->
                configText.setText(c == null ? "" : "link settings in firmware: " + c));
        session.lastLine.observe(getViewLifecycleOwner(), l ->
                lastLine.setText(l == null || l.isEmpty() ? "" : "last reply: " + l));

        refresh();
        refreshUsb();
    }

    /**
     * Old buttons are cleared, the empty label shows when nothing is bonded, and each new button
     * captures its own device and display name.
     */
    private void refresh() {
        // Bonded-device listing needs the Bluetooth permissions.
        ((MainActivity) requireActivity()).withPermissions(BtPermissions.required(), () -> {
            deviceList.removeAllViews();
            List<BluetoothDevice> devs = session.bondedDevices();
            deviceEmpty.setVisibility(devs.isEmpty() ? View.VISIBLE : View.GONE);
            for (BluetoothDevice d : devs) {
                MaterialButton b = button();
                String name = SppClient.nameOf(d);
                b.setText(name + "\n" + d.getAddress());
                b.setOnClickListener(x -> {
                    // A tap on the device already linked over Bluetooth only toasts; the match is
                    // by name, SppClient.nameOf against session.linkName(), not by address, and a
                    // USB link never matches.
                    if (session.isConnected() && !session.isUsb() && name.equals(session.linkName())) {
                        Toast.makeText(requireContext(), "Already connected", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    session.connect(d);
                });
                deviceList.addView(b);
            }
        });
    }

    /**
     * Each tap first asks for USB permission on that driver's device; a denial toasts and stops,
     * while a grant connects over that driver at the profile's btBaud, read when the grant
     * arrives.
     */
    private void refreshUsb() {
        usbList.removeAllViews();
        List<UsbSerialDriver> drivers = UsbAccess.drivers(requireContext());
        usbEmpty.setVisibility(drivers.isEmpty() ? View.VISIBLE : View.GONE);
        for (UsbSerialDriver d : drivers) {
            MaterialButton b = button();
            b.setText("🔌 " + UsbLink.describe(d));
            b.setOnClickListener(x -> UsbAccess.request(requireContext(), d.getDevice(), (dev, granted) -> {
                if (!granted) {
                    Toast.makeText(requireContext(), "USB permission denied", Toast.LENGTH_SHORT).show();
                    return;
                }
                // connect at the profile's link baud
                session.connectUsb(UsbAccess.manager(requireContext()), d, session.profile().btBaud);
            }));
            usbList.addView(b);
        }
    }

    /**
     * The outlined Material style is passed as the defStyleAttr argument, and all-caps is off so
     * names and addresses keep their case.
     */
    private MaterialButton button() {
        MaterialButton b = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setAllCaps(false);
        return b;
    }
}
