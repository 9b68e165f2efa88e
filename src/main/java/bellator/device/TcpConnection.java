/*
 * Bridges one TCP flow between a peer reached through the FrameQueue link and a Socket to
 * remoteIp:remotePort. The run thread connects the socket, sends a SYN|ACK that acknowledges
 * peerInitSeq + 1, then turns socket reads into segments sent to localIp, while onReceive checks
 * each peer segment against nextSeq and the window, writes its payload to the socket and
 * acknowledges it. Segments carrying data, SYN or FIN wait in a 16-slot ring until acknowledged,
 * and onRetransmitTimer resends the oldest with a doubling delay. Mutable fields change only under
 * the object's monitor, and state decides which sends are allowed.
 */
package bellator.device;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;

final class TcpConnection implements Runnable {

    private final Socket socket = new Socket();
    private final FrameQueue link;
    private final Timer timer;
    private final int localIp;
    private final int remoteIp;
    private final int localPort;
    private final int remotePort;
    /**
     * localPort in the high 16 bits and remotePort in the low 16; for example 5000 and 80 give
     * 0x13880050.
     */
    private final int portPair;
    private final Thread thread;
    /**
     * Buffer index where the TCP payload starts: the link header plus the 40-byte template.
     */
    private final int payloadOffset;
    private final int checksumBase;
    private final int initialSeq;
    private final int mss;
    private final int peerInitSeq;
    private final int recvWindow;
    /**
     * Template of a 20-byte IP header and a 20-byte TCP header, TCP source port remotePort and
     * destination port localPort; it is copied into every outgoing buffer before the per-segment
     * fields are written.
     */
    private final byte[] header = new byte[40];
    private OutputStream outStream;
    /**
     * Volatile so isClosed can read it without the lock; only shutdown sets it, and nothing clears
     * it.
     */
    private volatile boolean closed;
    /**
     * 0 closed, 1 before the handshake, 3 after sending SYN|ACK, and higher values for the open
     * and closing phases; allowedStates masks test bit 1 << state.
     */
    private int state = 1;
    /**
     * Retransmit delay in ms: doubled on each resend and set back to 3000 when an ACK covers
     * sendSeq.
     */
    private int timeout = 3000;
    private int sendSeq;
    private int lastAck;
    private int resendSeq;
    private int resendAck;
    /**
     * Next sequence number expected from the peer; every segment sends it as the ACK number.
     */
    private int nextSeq;
    private int window;
    /**
     * Peer window counted in whole segments, rounded up; plain data waits in sendData once count
     * reaches it.
     */
    private int segmentCount;
    /**
     * Ring of unacknowledged segments: head is the oldest slot and newer ones sit at head-1,
     * head-2 and so on, modulo 16; packetSeqs holds each segment's end sequence and packetTimes
     * its last send time.
     */
    private final byte[][] packets = new byte[16][];
    private final int[] packetSeqs = new int[16];
    private final long[] packetTimes = new long[16];
    private int head;
    private int count;
    /**
     * Null when no retransmit is scheduled; new tasks are created only while it is null.
     */
    private ConnectionTimerTask retransmitTask;

    TcpConnection(FrameQueue link, Timer timer, int localIp, int remoteIp, int localPort, int remotePort, int peerInitSeq
            , int nextSeq, int peerMss) throws IOException {
        this.link = link;
        this.timer = timer;
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.portPair = localPort << 16 | remotePort;
        this.thread = new Thread(this, "tcp-" + IP.toAddressString(remoteIp) + ":" + remotePort + ";" + localPort);
        // High priority only while connecting; run() lowers it to normal once the handshake is sent.
        this.thread.setPriority(Thread.MAX_PRIORITY);
        this.payloadOffset = link.headerSize + this.header.length;
        IP.writeIpHeader(this.header, (byte) 6, remoteIp, localIp);
        ByteUtils.writeUint16BE(this.header, 20, remotePort);
        ByteUtils.writeUint16BE(this.header, 22, localPort);
        // Byte 12 of the TCP header: 80 means five 32-bit words, a 20-byte header with no options.
        this.header[32] = 80;
        this.checksumBase = (remoteIp >> 16 & '\uffff') + 6 + (remoteIp & '\uffff') + (localIp >> 16 & '\uffff') + (localIp & '\uffff');
        // Starting sequence from the clock; the cast keeps only the low 32 bits of the product.
        this.initialSeq = (int) (System.currentTimeMillis() * 250L);
        // With maxPayload 1500, maxMss is 1460, so a peer MSS of 1400 stays 1400, 2000 becomes
        // 1460 and 0 becomes 536.
        int maxMss = link.maxPayload - this.header.length;
        if (peerMss < 536) {
            this.mss = 536;
        } else if (peerMss > maxMss) {
            this.mss = maxMss;
        } else {
            this.mss = peerMss;
        }

        this.peerInitSeq = peerInitSeq;
        this.recvWindow = maxMss;
        this.nextSeq = nextSeq;
    }

    /**
     * Only called for a SYN inside the connection: (flags & 16) ^ 16 | 4 gives RST alone when the
     * segment had ACK and RST|ACK otherwise, with seq + 1 as the ACK number. It then closes.
     */
    private synchronized void sendRst(int seq, int flags) {
        this.sendPacket(this.sendSeq, seq + 1, flags & 16 ^ 16 | 4, 0);
        this.shutdown();
    }

    /**
     * Builds a header-only segment from the template and bypasses the ring, so it never waits for
     * the window and is never retransmitted; it carries ACKs and resets.
     */
    private void sendPacket(int seq, int ack, int flags, int windowSize) {
        // acquire buffer
        byte[] packet = new byte[this.link.paddedLength(this.payloadOffset)];
        System.arraycopy(this.header, 0, packet, this.link.headerSize, this.header.length);

        int tcpOffset = this.link.headerSize + IP.ipHeaderLength();
        // TCP header length in bytes
        int tcpHeaderLength = packet[tcpOffset + 12] >> 2 & 60;
        // finish the IP header
        IP.finishIpHeader(packet, this.link.headerSize, tcpHeaderLength + 0);
        // set TCP protocol header
        ByteUtils.writeInt32BE(packet, tcpOffset + 4, seq); // set sequence number
        ByteUtils.writeInt32BE(packet, tcpOffset + 8, ack); // set connection ACK
        packet[tcpOffset + 13] = (byte) flags; // flags
        ByteUtils.writeUint16BE(packet, tcpOffset + 14, windowSize); // set window size
        // calculate checksum
        int checksum = IP.calculateChecksum(this.checksumBase + tcpHeaderLength + 0, packet, tcpOffset, tcpHeaderLength + 0);
        // write checksum to header
        ByteUtils.writeUint16BE(packet, tcpOffset + 16, ~checksum);
        // hand the packet to the link
        this.link.encapsulate(this.localIp, packet, tcpOffset + tcpHeaderLength + 0);
    }

    // allowedStates is a bitmask of the states in which sending is permitted
    private synchronized byte[] sendData(byte[] packet, int length, int flags,
                                         int allowedStates) throws IOException {
        // FIN and SYN each use one sequence number; for example flags 17 (FIN|ACK) gives 1 and 24
        // (PSH|ACK) gives 0.
        int seqFlags = (flags & 1) + ((flags & 2) >> 1);

        // Waits while the ring is full, or while a plain data segment would exceed the peer
        // window; wait releases the monitor so onReceive can free slots and notify.
        while (!this.closed && (this.count >= 16 || this.count >= this.segmentCount && seqFlags == 0)) {
            try {
                this.wait();
            } catch (InterruptedException ignored) {
            }
        }

        if (this.closed) {
            throw new IOException("closing");
        } else if ((1 << this.state & allowedStates) == 0) {
            throw new IOException("wrong state");
        } else {
            int tcpOffset = this.link.headerSize + IP.ipHeaderLength();
            // Turns the data-offset byte into header bytes: 80 >> 2 & 60 is 20, and the SYN|ACK's
            // 96 gives 24.
            int tcpHeaderLength = packet[tcpOffset + 12] >> 2 & 60;
            IP.finishIpHeader(packet, this.link.headerSize, tcpHeaderLength + length);
            ByteUtils.writeInt32BE(packet, tcpOffset + 4, this.sendSeq);
            ByteUtils.writeInt32BE(packet, tcpOffset + 8, this.nextSeq);
            packet[tcpOffset + 13] = (byte) flags;
            ByteUtils.writeUint16BE(packet, tcpOffset + 14, this.window);
            ByteUtils.writeUint16BE(packet, tcpOffset + 16, ~IP.calculateChecksum(this.checksumBase + tcpHeaderLength + length, packet, tcpOffset, tcpHeaderLength + length));
            this.link.encapsulate(this.localIp, packet, tcpOffset + tcpHeaderLength + length);
            // sendSeq moves past the payload and any SYN or FIN before the ring stores it, so
            // packetSeqs holds the segment's end.
            this.sendSeq += length + seqFlags;
            // Next free slot below the live entries; for example head 3 and count 5 give -2, which
            // wraps to 14.
            int slot = this.head - this.count;
            if (slot < 0) {
                slot += 16;
            }

            ++this.count;
            byte[] previous = this.packets[slot];
            this.packets[slot] = packet;
            this.packetSeqs[slot] = this.sendSeq;
            this.packetTimes[slot] = SystemClock.uptimeMillis();
            if (this.retransmitTask == null) {
                this.retransmitTask = new ConnectionTimerTask(this);
                this.timer.schedule(this.retransmitTask, this.timeout);
            }

            // Returns the buffer that was in that slot, null or an already acknowledged segment,
            // so run can reuse it.
            return previous;
        }
    }

    /**
     * Runs once: it closes the socket, cancels the timer, empties the ring and sets state 0;
     * notifyAll wakes senders blocked in sendData, which then throw "closing".
     */
    private synchronized void shutdown() {
        if (!this.closed) {
            this.closed = true;
            this.shutdownInput();
            this.closeSocket();
            if (this.retransmitTask != null) {
                this.retransmitTask.cancel();
                this.retransmitTask = null;
            }

            this.state = 0;
            this.count = 0;
            this.segmentCount = 0;
            Arrays.fill(this.packets, null);
            this.notifyAll();
        }
    }

    /**
     * Handles a FIN received from the peer.
     */
    private synchronized void onPeerFin() {
        // acknowledge the peer's FIN
        ++this.nextSeq;
        // After the FIN is acknowledged, states 3 and 4 go to 7 and stop socket output, 5 goes to
        // 8, 6 shuts down, and any other state only sends the ACK.
        this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
        switch (this.state) {
            case 3:
            case 4:
                this.state = 7;
                this.shutdownOutput();
                break;
            case 5:
                this.state = 8;
                break;
            case 6:
                this.shutdown();
                break;
            default:
                break;
        }
    }

    /**
     * Sets our sequence to initialSeq, acknowledges peerInitSeq + 1, sends a SYN|ACK with an MSS
     * option, and moves to state 3; it is allowed only in state 1.
     */
    private synchronized void sendHandshake() throws IOException {
        // identifying synchronization Segment
        this.lastAck = this.sendSeq = this.resendAck = this.initialSeq;
        this.resendSeq = this.peerInitSeq;
        this.nextSeq = this.peerInitSeq + 1;
        // Eight maximum segments, for example 1460 * 8 = 11680; no other code in this class
        // assigns window.
        this.window = this.recvWindow * 8;

        // Full mss-sized buffer, because this segment enters the ring and may later be handed back
        // to run for reuse.
        byte[] packet = new byte[this.link.paddedLength(this.payloadOffset + this.mss)];
        System.arraycopy(this.header, 0, packet, this.link.headerSize, this.header.length);
        // grow the TCP header by one word for the MSS option
        packet[this.payloadOffset - 8] = (byte) (packet[this.payloadOffset - 8] + 16);
        // Option kind 2, length 4, then the 16-bit value; the data-offset byte was raised from 80
        // to 96 to cover these 4 bytes.
        packet[this.payloadOffset] = 2;   // MSS option
        packet[this.payloadOffset + 1] = 4;
        ByteUtils.writeUint16BE(packet, this.payloadOffset + 2, this.recvWindow);
        // Flags 18 (SYN|ACK) and no payload; the SYN bit lets it pass the window wait while
        // segmentCount is still 0.
        this.sendData(packet, 0, 18, 2);
        this.state = 3;
        this.outStream = this.socket.getOutputStream();
    }

    /**
     * Sends FIN|ACK through the ring, allowed in states 3, 4 and 7 (mask 152); if the peer already
     * sent FIN (state 7), the socket closes and the state becomes 10, otherwise 5.
     */
    private synchronized void sendFin() throws IOException {
        byte[] packet = new byte[this.link.paddedLength(this.payloadOffset)];
        System.arraycopy(this.header, 0, packet, this.link.headerSize, this.header.length);
        this.sendData(packet, 0, 17, 152);
        this.shutdownInput();
        if (this.state == 7) {
            this.state = 10;
            this.closeSocket();
        } else {
            this.state = 5;
        }

    }

    private synchronized void onError() {
        // Mask 250 covers states 1, 3, 4, 5, 6 and 7; only in these is the peer sent RST|ACK (20)
        // before teardown.
        if ((1 << this.state & 250) != 0) {
            this.sendPacket(this.sendSeq, this.nextSeq, 20, 0);
        }

        this.shutdown();
    }

    private synchronized void shutdownOutput() {
        try {
            this.socket.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private synchronized void shutdownInput() {
        try {
            this.socket.shutdownInput();
        } catch (IOException ignored) {
        }
    }

    private synchronized void closeSocket() {
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Orders connections by ports, then remote IP, then local IP; only the sign of the result
     * counts.
     */
    final int compareEndpoint(int otherLocalIp, int otherRemoteIp, int otherPorts) {
        // portPair is compared as a signed int, so local ports from 32768 up sort before lower
        // ones; the order is still consistent.
        int diff = Integer.compare(this.portPair, otherPorts);
        if (diff == 0) {
            diff = Integer.compare(this.remoteIp, otherRemoteIp);
            if (diff == 0) {
                diff = Integer.compare(this.localIp, otherLocalIp);
            }
        }
        return diff;
    }

    final void start() {
        this.thread.start();
    }

    /**
     * offset is the start of the TCP header, dataOffset the start of the payload and length its
     * size. A segment is first trimmed to nextSeq and the window; then RST, SYN and ACK are
     * handled, the payload is written, and FIN comes last.
     */
    final synchronized void onReceive(byte[] data, int offset, int dataOffset,
                                      int length) {
        int seq = ByteUtils.readInt32BE(data, offset + 4);
        int ack = ByteUtils.readInt32BE(data, offset + 8);
        byte flags = data[offset + 13];
        int peerWindow = ByteUtils.readUint16BE(data, offset + 14);
        // State 0 answers with a standalone reset through TcpPacketWriter; state 1 drops the
        // segment because no SYN|ACK has gone out yet.
        if (this.state <= 1) {
            if (this.state == 0) {
                TcpPacketWriter.
                        sendSegmentFlags(this.link, this.remoteIp, this.localIp, this.remotePort,
                                this.localPort, seq, ack, flags, length);
            }

        } else {
            int delta;
            if (seq != this.nextSeq) {
                delta = seq - this.nextSeq;
                // A segment beyond nextSeq leaves a gap, so it is dropped and the current ACK is
                // repeated, unless it is a reset.
                if (delta > 0) {
                    if ((flags & 4) == 0) {
                        this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
                    }

                    return;
                }

                // A repeated SYN uses one sequence number before its data, so it is counted in
                // delta and then removed from flags.
                if ((flags & 2) != 0) {
                    ++delta;
                    flags &= -3;
                }

                // Cuts bytes already received: nextSeq 1000, seq 900 and length 300 give delta
                // -100, length 200 and dataOffset moved forward by 100; if nothing new and no FIN
                // remain, only an ACK is sent.
                length += delta;
                if (length + (flags & 1) <= 0) {
                    if ((flags & 4) == 0) {
                        this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
                    }

                    return;
                }

                dataOffset -= delta;
                seq = this.nextSeq;
            }

            // Clips the payload to the receive window; when the window is reached the FIN is
            // dropped along with the cut data.
            if (this.window > 0) {
                delta = (flags & 2) >> 1;
                if (length + delta >= this.window) {
                    length = this.window - delta;
                    flags &= -2;
                }
            } else {
                // With a zero window only the RST, ACK and 32 bits survive (mask 52), and the
                // payload is ignored.
                flags &= 52;
                length = 0;
            }

            if ((flags & 4) != 0) {
                this.shutdown();
            } else if ((flags & 2) != 0) {
                this.sendRst(seq, flags);
            } else if ((flags & 16) != 0) {
                // An ACK that covers everything sent resets the retransmit delay.
                if (ack == this.sendSeq) {
                    this.timeout = 3000;
                }

                long oldestSendTime = 0L;
                switch (this.state) {
                    case 3:
                        // While waiting for the ACK of our SYN|ACK, an ACK beyond sendSeq or below
                        // lastAck gets a RST whose sequence is that ACK.
                        if (this.sendSeq - ack < 0 || ack - this.lastAck < 0) {
                            this.sendPacket(ack, 0, 4, 0);
                            return;
                        }

                        // A new ACK completes the handshake: the timer is cancelled, acknowledged
                        // ring entries are dropped, the send budget comes from the peer window,
                        // and the state becomes 4.
                        if (ack != this.lastAck) {
                            if (this.retransmitTask != null && this.retransmitTask.cancel()) {
                                this.retransmitTask = null;
                            }

                            this.lastAck = ack;
                            this.resendSeq = seq;
                            this.resendAck = ack;

                            // Removes ring entries whose end sequence the ACK covers; the first
                            // one still outstanding supplies the send time used for rescheduling.
                            while (this.count > 0) {
                                if (this.packetSeqs[this.head] - ack > 0) {
                                    oldestSendTime = this.packetTimes[this.head];
                                    break;
                                }

                                if (--this.head < 0) {
                                    this.head += 16;
                                }

                                --this.count;
                            }

                            // Peer window in segments, rounded up; for example 65535 with mss 1460
                            // gives 45.
                            this.segmentCount = (peerWindow + this.mss - 1) / this.mss;
                            this.notify();
                            this.state = 4;
                        }
                        break;
                    // State 9 only answers an ACK of everything sent with an ACK of its own, and
                    // ignores the payload and FIN.
                    case 9:
                        if (ack == this.sendSeq) {
                            this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
                        }

                        return;
                    default:
                        // An ACK for data not yet sent gets the current ACK in reply, and the
                        // segment is dropped.
                        if (this.sendSeq - ack < 0) {
                            this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
                            return;
                        }

                        if (ack - this.lastAck >= 0) {
                            if (this.retransmitTask != null && this.retransmitTask.cancel()) {
                                this.retransmitTask = null;
                            }

                            this.lastAck = ack;
                            // Tracks the newest peer segment: a later seq, or the same seq with an
                            // ACK that is not older.
                            if (this.resendSeq - seq < 0 || this.resendSeq == seq && this.resendAck - ack <= 0) {
                                this.resendSeq = seq;
                                this.resendAck = ack;
                            }

                            while (this.count > 0) {
                                if (this.packetSeqs[this.head] - ack > 0) {
                                    oldestSendTime = this.packetTimes[this.head];
                                    break;
                                }

                                if (--this.head < 0) {
                                    this.head += 16;
                                }

                                --this.count;
                            }

                            this.segmentCount = (peerWindow + this.mss - 1) / this.mss;
                            this.notify();
                            // Once our FIN is fully acknowledged, state 5 moves to 6, and states 8
                            // and 10 shut down.
                            switch (this.state) {
                                case 5:
                                    if (ack == this.sendSeq) {
                                        this.state = 6;
                                    }
                                    break;
                                case 8:
                                    if (ack == this.sendSeq) {
                                        this.shutdown();
                                        return;
                                    }
                                    break;
                                case 10:
                                    if (ack == this.sendSeq) {
                                        this.shutdown();
                                        return;
                                    }
                                    break;
                            }
                        }
                }

                // Counts time already waited: a segment sent at 10000 with a 3000 delay, checked
                // at 11500, gives 1500 ms; a delay that is already past becomes 0.
                if (this.retransmitTask == null && oldestSendTime > 0L) {
                    this.retransmitTask = new ConnectionTimerTask(this);
                    oldestSendTime += this.timeout - SystemClock.uptimeMillis();
                    this.timer.schedule(this.retransmitTask, oldestSendTime <= 0L ? 0L : oldestSendTime);
                }

                // Payload is written only in states 4 to 6; if the socket write fails, the peer
                // gets RST|ACK and the connection closes, otherwise nextSeq advances and the bytes
                // are acknowledged.
                if (length > 0 && this.state >= 4 && this.state <= 6) {
                    try {
                        this.outStream.write(data, dataOffset, length);
                    } catch (IOException e) {
                        this.sendPacket(this.sendSeq, this.nextSeq, 20, 0);
                        this.shutdown();
                        return;
                    }

                    this.nextSeq += length;
                    this.sendPacket(this.sendSeq, this.nextSeq, 16, this.window);
                }

                // FIN is handled after the payload, so its sequence number follows the data.
                if ((flags & 1) != 0) {
                    this.onPeerFin();
                }
            }
        }
    }

    final boolean isClosed() {
        return this.closed;
    }

    /**
     * Closes the connection and blocks until the run thread ends; join returns at once if the
     * thread was never started.
     */
    final void awaitStop() {
        this.shutdown();

        try {
            this.thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Resends the oldest unacknowledged segment with the current ACK and window. The delay goes
     * 3000, 6000, 12000, 24000 ms, and a timer that fires with the delay above 20000 closes the
     * connection, so there are three resends unless a full ACK resets the delay.
     */
    final synchronized void onRetransmitTimer() {
        if (!this.closed) {
            this.retransmitTask = null;
            if (this.count != 0) {
                if (this.timeout > 20000) {
                    this.shutdown();
                } else {
                    this.timeout *= 2;
                    byte[] packet = this.packets[this.head];
                    int headerSize = this.link.headerSize;
                    // Length, sequence, header size and flags are read before the template
                    // overwrites the header.
                    int ipTotalLength = ByteUtils.readUint16BE(packet, headerSize + 2);
                    int tcpOffset = headerSize + 20;
                    int seq = ByteUtils.readInt32BE(packet, tcpOffset + 4);
                    int tcpHeaderLength = packet[tcpOffset + 12] >> 2 & 60;
                    byte flags = packet[tcpOffset + 13];
                    System.arraycopy(this.header, 0, packet, this.link.headerSize, this.header.length);
                    // Puts back the saved data offset, which the template set to 20 bytes, so the
                    // SYN|ACK's MSS option is kept.
                    packet[tcpOffset + 12] = (byte) (tcpHeaderLength << 2);
                    int payloadLength = ipTotalLength - 20 - tcpHeaderLength;
                    int segmentOffset = this.link.headerSize + IP.ipHeaderLength();
                    int segmentHeaderLength = packet[segmentOffset + 12] >> 2 & 60;
                    IP.finishIpHeader(packet, this.link.headerSize, segmentHeaderLength + payloadLength);
                    ByteUtils.writeInt32BE(packet, segmentOffset + 4, seq);
                    ByteUtils.writeInt32BE(packet, segmentOffset + 8, this.nextSeq);
                    packet[segmentOffset + 13] = flags;
                    ByteUtils.writeUint16BE(packet, segmentOffset + 14, this.window);
                    ByteUtils.writeUint16BE(packet, segmentOffset + 16, ~IP.calculateChecksum(this.checksumBase + segmentHeaderLength + payloadLength, packet, segmentOffset, segmentHeaderLength + payloadLength));
                    this.link.encapsulate(this.localIp, packet, segmentOffset + segmentHeaderLength + payloadLength);
                    // In state 10, a lone outstanding FIN is resent one last time and the
                    // connection then closes instead of waiting again.
                    if (this.state != 10 || (flags & 1) == 0 || this.count != 1) {
                        this.packetTimes[this.head] = SystemClock.uptimeMillis();
                        this.retransmitTask = new ConnectionTimerTask(this);
                        this.timer.schedule(this.retransmitTask, this.timeout);
                    } else {
                        this.shutdown();
                    }
                }
            }
        }
    }

    /**
     * Connects, sends the handshake, then copies socket reads into data segments until end of
     * stream sends FIN; any IOException, including "closing" and "wrong state" from sendData, ends
     * in onError.
     */
    public final void run() {
        try {
            // Urgent data is delivered inline with normal reads instead of being discarded.
            this.socket.setOOBInline(true);
            this.socket.connect(new InetSocketAddress(IP.toAddressString(this.remoteIp), this.remotePort));
        } catch (IOException e) {
            // In state 1 a failed connect sends RST|ACK to the peer before shutdown.
            this.onError();
            return;
        }

        byte[] buffer = null;

        try {
            this.sendHandshake();
            InputStream input = this.socket.getInputStream();
            this.thread.setPriority(Thread.NORM_PRIORITY);

            while (true) {
                if (buffer == null) {
                    buffer = new byte[this.link.paddedLength(this.payloadOffset + this.mss)];
                }

                // The template is copied on every pass because a reused buffer still holds the
                // previous segment's fields.
                System.arraycopy(this.header, 0, buffer, this.link.headerSize, this.header.length);
                // Reads at most mss bytes straight behind the headers, so the payload needs no
                // extra copy.
                int read = input.read(buffer, this.payloadOffset, this.mss);
                if (read < 0) {
                    this.sendFin();
                    return;
                }

                if (read > 0) {
                    // A short read is sent as PSH|ACK (24) and a full mss read as plain ACK (16);
                    // mask 144 allows only states 4 and 7.
                    buffer = this.sendData(buffer, read, read < this.mss ? 24 : 16, 144);
                }
            }

        } catch (IOException e) {
            this.onError();
        }
    }
}
