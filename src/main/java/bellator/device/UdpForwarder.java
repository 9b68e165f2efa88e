package bellator.device;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/** Thread proxying between a UDP socket to the outside network and the interface on the tethered device */
final class UdpForwarder implements Runnable {

  private final int localAddress;  // IPv4 address of the other endpoint on the interface
  private final int remoteAddress;  // Address of the outside endpoint link talks with
  private final int localPort;  // Port on localAddress which packets come from
  private final int remotePort;  // Destination port

  /**
   * Key for looking up this forwarder from packets sent by the tethered device
   */
  private final int portKey;
  private final DatagramSocket socket;
  private final FrameQueue tunnel;

  private final Thread worker;
  private volatile boolean closed;  // Once true, never becomes false
  private long lastActivity;  // SystemClock.uptimeMillis() of the last send or receive

  UdpForwarder(final FrameQueue tunnel, final int localAddress,
         final int remoteAddress, final int localPort, int remotePort) throws SocketException {
    this.tunnel = tunnel;
    this.localAddress = localAddress;
    this.remoteAddress = remoteAddress;
    this.localPort = localPort;
    this.remotePort = remotePort;
    // Packs both 16-bit ports into one int, local port in the high half; e.g. local 5353 and
    // remote 53 give 0x14E90035.
    portKey = (localPort << 16) | remotePort;

    worker = new Thread(this, "udp-" + IP.toAddressString(remoteAddress) + ":" +
        remotePort + ";" + localPort);
    socket = new DatagramSocket();
    socket.connect(new InetSocketAddress(IP.toAddressString(remoteAddress), remotePort));
  }

  private synchronized void setLastActivity(long value) {
    lastActivity = value;
  }

  private synchronized void close() {
    if (!closed) {
      closed = true;
      socket.close();
    }
  }

  /**
   * Compares this forwarder's key with the given one; returns a value > 0, 0 or < 0 when
   * the arguments are less than, equal to or greater than this forwarder's
   */
  final int compareKey(final int localAddress, final int remoteAddress, final int key) {
    int delta = Integer.compare(portKey, key);
    if (delta == 0) {
      delta = Integer.compare(this.remoteAddress, remoteAddress);
      if (delta == 0) delta = Integer.compare(this.localAddress, localAddress);
    }
    return delta;
  }

  final void start() {
    worker.start();
  }

  final void send(final byte[] packet, final int offset, final int length) {
    try {
      socket.send(new DatagramPacket(packet, offset, length));
      setLastActivity(SystemClock.uptimeMillis());
    } catch (IOException e) {
    }
  }

  /** Closes the socket if it has not been used since idleSince, returns true if it is closed */
  final synchronized boolean closeIfIdle(final long idleSince) {
    // Checks and closes under the same lock, so a forwarder is never closed twice and the returned
    // flag matches the socket state.
    final boolean shouldClose = !closed && lastActivity < idleSince;
    if (shouldClose) close();
    return closed;
  }

  final void stop() {
    close();
    try {
      // Waits for the worker, which wakes from receive only because close() shut the socket.
      worker.join();
    } catch (InterruptedException e) {}
  }

  @Override
  public final void run() {
    try {
      // IPv4 header followed by the UDP header
      byte header[] = new byte[28];
      // Every outgoing frame is tunnel header, then the 28 header bytes, then the payload, so the
      // payload starts at this offset.
      final int encapsulationLength = tunnel.headerSize + header.length;
      IP.writeIpHeader(header, (byte) 17, remoteAddress, localAddress);
      ByteUtils.writeUint16BE(header, 20, remotePort);
      ByteUtils.writeUint16BE(header, 22, localPort);

      // Pseudo-header sum for the UDP checksum
      int partial = 17;
      partial += (remoteAddress >> 16) & 0xffff;
      partial += remoteAddress & 0xffff;
      partial += (localAddress >> 16) & 0xffff;
      partial += localAddress & 0xffff;

      // The receive buffer leaves room for the IPv4 and UDP headers within the tunnel's maximum
      // payload.
      byte[] packet = new byte[tunnel.maxPayload - header.length];

      DatagramPacket udpPacket = new DatagramPacket(packet, packet.length);
      while (!closed) {
        socket.receive(udpPacket);
        final int received = udpPacket.getLength();
        if (received > 0) {
          final byte[] buffer = new byte[tunnel.paddedLength(encapsulationLength + received)];
          System.arraycopy(header, 0, buffer, tunnel.headerSize, header.length);
          System.arraycopy(
              udpPacket.getData(), udpPacket.getOffset(), buffer, encapsulationLength, received);
          // The UDP length counts its 8-byte header; a 100-byte datagram gives 108.
          final int length = 8 + received;
          final int offset = IP.finishIpHeader(buffer, tunnel.headerSize, length);
          ByteUtils.writeUint16BE(buffer, offset + 4, length);
          int checksum = IP.calculateChecksum(partial + length, buffer, offset, length);
          // A complemented sum of zero would mean "no checksum" in UDP, so a sum of 0xffff is sent
          // as-is and every other value is inverted.
          if (checksum != 0xffff) checksum ^= 0xffffffff;
          ByteUtils.writeUint16BE(buffer, offset + 6, checksum);
          tunnel.encapsulate(localAddress, buffer, offset + length);
          setLastActivity(SystemClock.uptimeMillis());
        }
        // Resets the packet's data and length to the full buffer, since receive shrinks the length
        // to the last datagram.
        udpPacket.setData(packet);
      }
    } catch (IOException e) {
      // Socket closed; thread ends
    }
  }
}
