/*
 * Connects to a paired Bluetooth device over an RFCOMM socket and passes the text it sends to a
 * Handler as JOONKOOD messages. Connection status and errors go to the same Handler as TEADE
 * messages. connectDeviceAsync closes any earlier socket, creates a new one and hands it to
 * connectSocketAsync, which connects on a background thread and then starts a second thread that
 * reads in a loop. All state is static, so the process holds one connection at a time, and
 * messages are delivered only after setHandler has been called. Chunks that arrive close together
 * are gathered and sent as one message after a short delay.
 */
package ee.jalbenia.laomees;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothLugeja {
    private static final UUID teenuse_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Text gathered from reads since the last send; it is read and written only under the class
     * lock, together with saatmisel.
     */
    private static String joonkood = "";
    private static BluetoothSocket socket;
    private static InputStream inStream;
    /**
     * True while a delayed send is pending, so later chunks are only appended and do not schedule
     * another send.
     */
    private static boolean saatmisel = false;
    private static Handler handler;
    public static final int JOONKOOD = 1;
    public static final int TEADE = 2;

    public static void connectDeviceAsync(BluetoothDevice device) {
        disconnectSocket();

        try {
            socket = device.createRfcommSocketToServiceRecord(teenuse_UUID);
        } catch (Exception e) {
            saadaSõnum(TEADE, e.getMessage());
            return;
        }

        connectSocketAsync();
    }

    private static void connectSocketAsync() {

        if(socket == null)
            return;

        new Thread(() -> {

            try {
                // connect to socket
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                socket.connect();

                if(socket.isConnected()) {
                    saadaSõnum(TEADE, Util.context.getString(R.string.teade_skännerÜhendatud) + " " + socket.getRemoteDevice().getName());
                    alustaLugemist();
                }

            } catch (Exception e) {
                saadaSõnum(TEADE, e.getMessage());
                disconnectSocket();
            }
        }).start();
    }

    private static void alustaLugemist() {

        if(socket == null)
            return;

        // Remembers which socket this reader belongs to, so after a read failure it reconnects
        // only if nothing has replaced or cleared the socket in the meantime.
        final BluetoothSocket lugemiseSocket = socket;

        try {
            inStream = socket.getInputStream();
        } catch (Exception e) {
            return;
        }

        new Thread(() -> {

            while (true) {
                try {
                    byte[] buffer = new byte[1024];
                    int bytes = inStream.read(buffer);
                    // trim strips whitespace, including line endings, from each chunk before it is
                    // appended.
                    String osa = new String(buffer, 0, bytes).trim();

                    synchronized (BluetoothLugeja.class) {
                        joonkood += osa;

                        if (joonkood.length() > 0 && !saatmisel)
                            saadaJoonkood();
                    }

                } catch (Exception e) {
                    // A deliberate disconnectSocket sets socket to null, and connectDeviceAsync
                    // installs a new socket, so in either case the comparison fails and this
                    // thread just ends.
                    if (lugemiseSocket == socket)
                        connectSocketAsync();
                    break;
                }
            }

        }).start();
    }

    public static void disconnectSocket() {
        if (socket != null) {
            try {
                // close socket
                socket.close();
                // socket is cleared only when close succeeds.
                socket = null;
            } catch (Exception e) {
            }
        }
    }

    private static void saadaJoonkood() {
        Message message = Message.obtain();
        message.what = JOONKOOD;

        if (handler != null) {
            saatmisel = true;
            // The text is taken when the delayed task runs, not when it is scheduled; for example,
            // chunks "12" and "34" read within 100 ms reach the handler as one message "1234".
            // Without a handler nothing is scheduled and saatmisel stays false, so text keeps
            // accumulating.
            handler.postDelayed(() -> {
                synchronized (BluetoothLugeja.class) {
                    message.obj = joonkood;
                    handler.sendMessage(message);
                    joonkood = "";
                    saatmisel = false;
                }
            }, 100);
        }
    }

    private static void saadaSõnum(int what, String sõnum) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = sõnum;

        if (handler != null)
            handler.sendMessage(message);
    }

    public static void setHandler(Handler handler) {
        BluetoothLugeja.handler = handler;
    }

    public static BluetoothDevice getSeadistatudDevice(Context context, String selectedDevice) {
        if (selectedDevice == null || selectedDevice.length() == 0)
            return null;

        // From API level S on, returns null when Util.kasBluetoothÕigused reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Util.kasBluetoothÕigused(context))
            return null;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null)
            return null;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            // A device matches only when the stored value is its name and address joined by
            // "\r\n".
            if (selectedDevice.equals(device.getName() + "\r\n" + device.getAddress()))
                return device;
        }

        return null;
    }
}
