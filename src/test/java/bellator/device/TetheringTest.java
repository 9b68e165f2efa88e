package bellator.device;

import static bellator.device.Packets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import bellator.device.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 3 and 4: tethering switched on from the screen and a client served through the Engine. */
@RunWith(RobolectricTestRunner.class)
public class TetheringTest {
    private Host phone;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Host.await polls for up to ten seconds, so on a timeout this assertion fails and shows the
     * last summary seen.
     */
    private void await(final String key, final int resId) {
        final String expected = phone.app.getString(resId);
        assertEquals(expected, phone.await(key, expected));
    }

    /** Sends an echo request and checks the reply that comes back. */
    private static void ping(final byte[] reply, final int offset) {
        // This only checks a reply that was already read. offset is where its IPv4 header starts:
        // byte 9 is the protocol (1, ICMP), 12 and 16 are the source and destination, 20 is the
        // ICMP type (0, echo reply) and 28 is the payload after 20 IP and 8 ICMP bytes.
        assertTrue(checksOut(reply, offset));
        assertEquals(1, reply[offset + 9]);
        assertEquals(PHONE, ByteUtils.readInt32BE(reply, offset + 12));
        assertEquals(CLIENT, ByteUtils.readInt32BE(reply, offset + 16));
        assertEquals(0, reply[offset + 20]);
        assertEquals("ping", new String(reply, offset + 28, 4));
    }

    @Test
    public void usbTetheringServesALegacyClientUntilUnticked() throws Exception {
        phone = new Host(true);
        phone.tap("usb", true);
        await("usb", ResourceStrings.usb_enabled);
        assertNotNull(shadowOf(phone.engine).getLastForegroundNotification());

        try (Socket client = new Socket("127.0.0.1", 33333)) {
            final OutputStream out = client.getOutputStream();
            final InputStream in = client.getInputStream();
            // A broadcast ARP request, ethertype 0x0806, has to come first, since the client
            // learns PHONE_MAC from the reply.
            out.write(magic(FrameQueue.BROADCAST_MAC, 0x0806, arpRequest()));
            final byte[] arp = readMagic(in);
            assertEquals(0x0806, ByteUtils.readUint16BE(arp, 12));
            // After the 14-byte Ethernet header, offset 6 holds the ARP opcode (2, reply), 8 the
            // sender MAC and 14 the sender IPv4 address.
            assertEquals(2, ByteUtils.readUint16BE(arp, 14 + 6));
            assertEquals(PHONE_MAC, ByteUtils.readUint48BE(arp, 14 + 8));
            assertEquals(PHONE, ByteUtils.readInt32BE(arp, 14 + 14));

            out.write(magic(PHONE_MAC, 0x0800, echo(1, "ping")));
            final byte[] reply = readMagic(in);
            assertEquals(CLIENT_MAC, ByteUtils.readUint48BE(reply, 0));
            ping(reply, 14);
            // The legacy-connected summary only holds while the client socket is open; once the
            // block closes it, the summary returns to enabled.
            await("usb", ResourceStrings.usb_connected_legacy);
        }
        await("usb", ResourceStrings.usb_enabled);

        phone.tap("usb", false);
        await("usb", ResourceStrings.usb_disabled);
        // Binding the port again throws unless unticking made the Engine let go of it.
        new ServerSocket(33333, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void usbDebuggingOffOffersTheDeveloperSettings() {
        phone = new Host(false);
        phone.tap("usb", true);
        // With debugging off, the tap leaves the switch disabled and shows a dialog instead.
        assertEquals(phone.app.getString(ResourceStrings.usb_disabled), phone.summary("usb"));
        assertEquals(phone.app.getString(ResourceStrings.adb_disabled_ics),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
                shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    /**
     * The header bytes are written one by one right after connecting; the Engine reads them to
     * pick a framing.
     */
    private static LocalSocket connect(final int... header) throws Exception {
        final LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress("easytetherx"));
        for (final int b : header) socket.getOutputStream().write(b);
        return socket;
    }

    @Test
    public void localSocketHeaderPicksTheFraming() throws Exception {
        phone = new Host(true);
        phone.tap("usb_resolver", "opendns");
        phone.tap("usb", true);
        await("usb", ResourceStrings.usb_enabled);

        final LocalSocket ethernet = connect(0x51, 0xB7, 0x04, 0x00);
        ethernet.getOutputStream().write(ethernet(FrameQueue.BROADCAST_MAC, 0x0800, dhcp(1)));
        final byte[] offer = readEthernet(ethernet.getInputStream());
        assertEquals(0x0800, ByteUtils.readUint16BE(offer, 12));
        assertTrue(checksOut(offer, 14));
        // The DHCP message follows 14 Ethernet bytes and 28 bytes of IPv4 and UDP headers. Offset
        // 4 is the transaction id, 16 the offered address and 240 the first option after the magic
        // cookie.
        final int dhcp = 14 + 28;
        assertEquals(CLIENT, ByteUtils.readInt32BE(offer, dhcp + 16));
        assertEquals(0x12345678, ByteUtils.readInt32BE(offer, dhcp + 4));
        final OptionTable options = new OptionTable();
        options.parse(offer, dhcp + 240, offer.length);
        // Message type 2 is a DHCP offer.
        assertEquals(2, options.getMessageType());
        // Option 6 (DNS servers) with length 8, which is two four-byte addresses, chosen by the
        // usb_resolver tap above.
        final byte[] six = {6, 8, (byte) 208, 67, (byte) 222, (byte) 222, (byte) 208, 67, (byte) 220, (byte) 220};
        assertTrue(indexOf(offer, six) > dhcp + 240);
        await("usb", ResourceStrings.usb_connected);
        ethernet.close();

        final LocalSocket raw = connect(0x51, 0xB3, 0x00, 0x00);
        raw.getOutputStream().write(echo(2, "ping"));
        final byte[] reply = readFully(raw.getInputStream(), 32);
        ping(reply, 0);
        raw.close();

        // An unknown header gets no answer: the Engine closes the socket, so the first read
        // returns -1.
        final LocalSocket wrong = connect(1, 2, 3, 4);
        assertEquals(-1, wrong.getInputStream().read());
        wrong.close();
    }

    /**
     * A plain scan that returns the first start of part, or -1; an empty part matches at 0.
     */
    private static int indexOf(final byte[] data, final byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses.
     */
    private static Object field(final Object owner, final String name) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void bluetoothTetheringServesADevice() throws Exception {
        phone = new Host(false);
        phone.tap("spp", true);
        await("spp", ResourceStrings.spp_enabled);

        // This walks three private fields by name to reach the Engine's listening socket, so
        // renaming any of them breaks the test.
        final BluetoothServerSocket server = (BluetoothServerSocket)
                field(field(field(phone.engine, "bluetoothTether"), "acceptor"), "serverSocket");
        final BluetoothSocket device = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // The feeder supplies what the Engine reads, and the sink below yields what it writes.
        final OutputStream out = shadowOf(device).getInputStreamFeeder();
        out.write(prefixed(echo(3, "ping")));
        final InputStream in = shadowOf(device).getOutputStreamSink();
        final byte[] header = readFully(in, 4);
        // The frame header puts the length little-endian in bytes 2 and 3: 32 = 20 IP + 8 ICMP + 4
        // payload. Bytes 0 and 1 hold that length XOR 0xE59C, big-endian.
        assertEquals(32, ByteUtils.readUint16LE(header, 2));
        assertEquals(32 ^ 0xE59C, ByteUtils.readUint16BE(header, 0));
        ping(readFully(in, 32), 0);
        await("spp", ResourceStrings.spp_connected);
        out.close();

        phone.tap("spp", false);
        await("spp", ResourceStrings.spp_disabled);
    }
}
