/*
 * Routes IPv4 packets arriving from the tether. onPacket validates the header and its checksum,
 * answers packets that arrive with TTL 0 with ICMP time exceeded, and hands unfragmented TCP, UDP
 * and ICMP payloads to the relays built in the constructor. The TCP and UDP relays keep their
 * connections and sessions in arrays sorted by endpoint: onPacket binary-searches them, and on a
 * miss it compacts away closed or idle entries and inserts a new one at the searched position. The
 * static helpers build outgoing IPv4 headers and checksums, and stop shuts each relay down the
 * first time it is called.
 */
package bellator.device;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Processes IPv4 packets received from the tether. */
final class IP {
    /**
     * Supplies the Identification field of outgoing headers; being atomic, relay threads that
     * build headers at the same time each get their own value.
     */
    private static final AtomicInteger packetIdCounter = new AtomicInteger();

    /** Returns
     * <pre>
     *   1 for a packet for the tether device
     *   2 for a regular unicast packet
     *   3 for a broadcast packet
     *   0 for an invalid or ignorable packet
     * </pre>*/
    private static int classifyAddress(FrameQueue queue, int source, int dest) {
        int result = 0;
        if (source != dest
            // source is not the tether device (192.168.117.1)
            && source != queue.localAddress
            // source is not loop-back
            && source >> 24 != 127
            // source is not multicast
            && source >> 28 != -2
            // destination is not loop-back
            && dest >> 24 != 127
            // destination is not multicast
            && dest >> 28 != -2
            // source does not end in .255
            && (source | 0xffffff00) != -1
            // destination is not in 0.0.0.0/24
            && (dest & ~0xff) != 0) {
            if (dest == queue.localAddress) {
                result = 1;
            } else if (dest == -1) {
                result = 3;
            } else {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Writes only version and header length, TTL 128, protocol and the two addresses at the start
     * of buffer, and returns the header length, 20. It relies on the other header bytes already
     * being zero; length, id and checksum are filled in later by finishIpHeader.
     */
    static int writeIpHeader(byte[] buffer, byte protocol, int source, int dest) {
        // 0x45 is version 4 with a header length of 5 words, that is 20 bytes and no options.
        buffer[0] = (byte) 0x45;
        buffer[8] = (byte) 128;
        buffer[9] = protocol;
        ByteUtils.writeInt32BE(buffer, 12, source);
        ByteUtils.writeInt32BE(buffer, 16, dest);
        return 20;
    }

    /**
     * Writes a complete 20-byte header at position for a payload of the given length, with a fresh
     * id, no fragment bits, TTL 128 and a checksum, and returns the offset where the payload
     * starts.
     */
    static int writeIpPacketHeader(byte[] buffer, int position, int length, byte protocol, int source, int dest) {
        buffer[position] = (byte) 0x45;
        buffer[position + 1] = (byte) 0x00;
        ByteUtils.writeUint16BE(buffer, position + 2, 20 + length);
        ByteUtils.writeUint16BE(buffer, position + 4, packetIdCounter.getAndIncrement());
        buffer[position + 6] = (byte) 0x00;
        buffer[position + 7] = (byte) 0x00;
        buffer[position + 8] = (byte) 128;
        buffer[position + 9] = protocol;
        // zero the checksum field before it is calculated below
        buffer[position + 10] = (byte) 0x00;
        buffer[position + 11] = (byte) 0x00;
        ByteUtils.writeInt32BE(buffer, position + 12, source);
        ByteUtils.writeInt32BE(buffer, position + 16, dest);
        // The checksum field is zero while the sum is taken; its complement is stored so that
        // summing the finished header gives 0x0000FFFF, the value onPacket accepts.
        ByteUtils.writeUint16BE(buffer, position + 10, ~calculateHeaderChecksum(buffer, position));
        return position + 20;
    }

    static String toAddressString(int address) {
        return ((address >> 24) & 255) + "."
               + ((address >> 16) & 255) + "."
               + ((address >> 8)  & 255) + "."
               + ((address >> 0)  & 255);
    }

    static int ipHeaderLength() {
        return 20;
    }

    /**
     * Completes a header started by writeIpHeader once the payload length is known. It must run
     * once per header: bytes 10 and 11 are summed as they stand, so they must still be zero.
     */
    static int finishIpHeader(byte[] buffer, int position, int length) {
        ByteUtils.writeUint16BE(buffer, position + 2, 20 + length);
        ByteUtils.writeUint16BE(buffer, position + 4, packetIdCounter.getAndIncrement());
        ByteUtils.writeUint16BE(buffer, position + 10, ~calculateHeaderChecksum(buffer, position));
        return position + 20;
    }

    /**
     * sum seeds the ones'-complement sum, for example with a pseudo-header or with header words
     * that are not in the buffer. Callers treat a result of 0x0000FFFF over data that includes its
     * checksum as valid.
     */
    static native int calculateChecksum(int sum, byte[] buffer, int offset, int length);

    static native int calculateHeaderChecksum(byte[] buffer, int offset);


    /**
     * All three relays and the router share this one FrameQueue.
     */
    private final FrameQueue tether;
    private final IcmpRelay icmpRelay;
    private final UdpSession udpRelay;
    private final TcpPacketWriter tcpRelay;

    IP(FrameQueue tether) {
        this.tether = tether;
        icmpRelay = new IcmpRelay(tether);
        udpRelay = new UdpSession(tether);
        tcpRelay = new TcpPacketWriter(tether);
    }

    /**
     * Stops UDP first and then TCP. Each relay's flag is tested and set under that relay's lock,
     * so a repeated call stops nothing twice; a repeated call that finds UDP already closed still
     * goes on to check TCP.
     */
    final void stop() {
        UdpSession udp = udpRelay;
        stopUdp: {
            synchronized (udp) {
                if (!udp.closed) {
                    udp.closed = true;
                } else {
                    break stopUdp;
                }
            }
            // kill all the active UDP worker threads
            for (; udp.count > 0; udp.forwarders[--udp.count].stop());
            Arrays.fill(udp.forwarders, null);
            // stop the DNS relay threads
            PassthruStarter starter = udp.dnsRelay;
            // The DNS relay state is closed before its receive and send threads are joined; an
            // interrupt only cuts that wait short and does not stop the shutdown.
            starter.state.close();
            try {
                starter.rx.join();
            } catch (InterruptedException ignore) {
            }
            try {
                starter.tx.join();
            } catch (InterruptedException ignore) {
            }
        }
        TcpPacketWriter tcp = tcpRelay;
        synchronized (tcp) {
            if (!tcp.closing) {
                tcp.closing = true;
            } else {
                    // TCP was already closing, so its connections and timer are left to the first
                    // call.
                    return;
            }
        }
        // kill all the TCP worker threads
        for (; tcp.count > 0; tcp.connections[--tcp.count].awaitStop());
        Arrays.fill(tcp.connections, null);
        // stop the timer
        tcp.timer.cancel();
    }

    /**
     * position and length describe one IP packet in buffer. Bytes beyond its total length, such as
     * link-layer padding, are ignored, and anything malformed is dropped with no answer.
     */
    final void onPacket(byte[] buffer, int position, int length) {
        if (length < 20) {
            // not enough room for the IP header
            return;
        }
        byte hvb = buffer[position + 0];
        if ((hvb >> 4) != 4) {
            // only handling IPv4
            return;
        }
        // Gives the header-length nibble times 4: 0x45 shifted left by 2 is 0x114, and masking
        // with 60 leaves 20; 0x4F gives the maximum, 60.
        int headerLength = (hvb << 2) & 60;
        if (headerLength < 20) {
            // invalid header length
            return;
        }
        int totalLength = ByteUtils.readUint16BE(buffer, position + 2);
        // A total length larger than the received bytes, or smaller than the header, means a
        // truncated or corrupt packet.
        if (length < totalLength || totalLength < headerLength) {
            // invalid total length
            return;
        }
        // Holds both the flag bits and the fragment offset, which are tested together below.
        int flags = ByteUtils.readUint16BE(buffer, position + 6);
        byte ttl = buffer[position + 8];
        byte protocol = buffer[position + 9];
        int source = ByteUtils.readInt32BE(buffer, position + 12);
        int dest = ByteUtils.readInt32BE(buffer, position + 16);
        // Summing a valid header, its stored checksum included, gives 0x0000FFFF.
        if (calculateHeaderChecksum(buffer, position) != 0x0000FFFF) {
            // bad header checksum
            return;
        }
        // Only a packet that arrives with TTL 0 is answered here; one with TTL 1 is still
        // processed normally.
        if (ttl == 0) {
            // sending ICMP time exceeded
            if ((headerLength + 8) <= totalLength) {
                FrameQueue queue = icmpRelay.tether;
                int quotedLength = headerLength + 8;
                int icmpPosition = queue.headerSize + 20;
                byte[] reply = queue.allocBuffer(icmpPosition + 8 + quotedLength);
                // The error comes from the tether's own address back to the sender, as protocol 1
                // with 8 bytes of ICMP header plus the quote.
                writeIpPacketHeader(reply, queue.headerSize, quotedLength + 8, (byte) 1, queue.localAddress, source);
                reply[(icmpPosition + 0)] = (byte) 11;
                reply[(icmpPosition + 1)] = (byte) 0;
                // 2816 is 0x0B00, the type 11 and code 0 word, used as the seed; the remaining
                // ICMP header words are zero, so only the quoted bytes need to be summed.
                ByteUtils.writeUint16BE(reply, icmpPosition + 2, ~calculateChecksum(2816, buffer, position, quotedLength));
                ByteUtils.writeInt32BE(reply, icmpPosition + 4, 0);
                System.arraycopy(buffer, position, reply, icmpPosition + 8, quotedLength);
                queue.encapsulate(source, reply, icmpPosition + 8 + quotedLength);
            }
        } else {
            // From here on, position and length cover the IP payload, with any header options
            // skipped.
            position = position + headerLength;
            length = totalLength - headerLength;
            // The mask keeps the more-fragments bit and the fragment offset but not
            // don't-fragment: flags 0x4000 pass, while 0x2000 or any nonzero offset drops the
            // packet.
            if ((flags & 0x3fff) == 0) {
                // a non-fragment
                if (protocol == 6) {
                    // TCP
                    TcpPacketWriter tcp = tcpRelay;
                    if (length >= 20) {
                        // The data-offset nibble times 4, as for IP. The byte is signed, but the
                        // mask still works: 0xF0 is -16, shifted right by 2 it is -4, and masked
                        // it gives 60.
                        headerLength = (buffer[position + 12] >> 2) & 60;
                        if (length >= headerLength && headerLength >= 20) {
                            // looking for a connection
                            int connection = 0;
                            int left = 0;
                            int right = tcp.count;
                            // Both ports read as one int, source port in the high half, which is
                            // the key compareEndpoint compares.
                            int ports = ByteUtils.readInt32BE(buffer, position + 0);
                            // Binary search over connections kept sorted by endpoint; on a miss,
                            // left ends at the index where a new connection must go to keep that
                            // order.
                            while (left < right) {
                                int middle = (left + right) / 2;
                                int compare = tcp.connections[middle].compareEndpoint(source, dest, ports);
                                if (compare < 0) {
                                    left = middle + 1;
                                } else if (compare == 0) {
                                    // Passes the start of the TCP header, the start of the
                                    // payload, and the payload length.
                                    tcp.connections[middle].onReceive(buffer, position, position + headerLength, length - headerLength);
                                    connection = 1;
                                    break;
                                } else {
                                    right = middle;
                                }
                            }
                            if (connection == 0) {
                                // not found - parse TCP header
                                int sourcePort = ByteUtils.readUint16BE(buffer, position + 0);
                                int destinationPort = ByteUtils.readUint16BE(buffer, position + 2);
                                int sequence = ByteUtils.readInt32BE(buffer, position + 4);
                                int ack = ByteUtils.readInt32BE(buffer, position + 8);
                                byte tcpFlags = buffer[position + 13];
                                // The seed is the TCP pseudo-header: protocol 6, both addresses as
                                // 16-bit halves, and the TCP length. A valid segment sums to
                                // 0x0000FFFF. This check is made only for segments that match no
                                // connection.
                                if (calculateChecksum(6 + (dest & 0xffff)
                                                      + ((dest >> 16) & 0xffff)
                                                      + (source & 0xffff)
                                                      + ((source >> 16) & 0xffff) + length, buffer, position, length) == 0x0000FFFF
                                    ) {
                                    // parse options in TCP header
                                    int mss = 0;
                                    int headerEnd = position + headerLength;
                                    int optionIndex = position + 20;
                                    while (optionIndex < headerEnd) {
                                        int optionKind = buffer[optionIndex++] & 255;
                                        // Kinds 0 and 1 are single bytes with no length field;
                                        // kind 0 also ends the list.
                                        if (optionKind <= 1) {
                                            // end of options or no operation
                                            if (optionKind == 0) {
                                                break;
                                            }
                                            continue;
                                        }
                                        if (optionIndex >= headerEnd) {
                                            // length field is missing
                                            mss = -1;
                                            break;
                                        }
                                        // The length byte counts the kind and length bytes
                                        // themselves, so a length of 0 or 1 goes negative and is
                                        // rejected.
                                        int optionDataLength = (buffer[optionIndex++] & 255) - 2;
                                        if (optionDataLength < 0) {
                                            // invalid length
                                            mss = -1;
                                            break;
                                        }
                                        optionIndex += optionDataLength;
                                        if (optionIndex > headerEnd) {
                                            // option is too long
                                            mss = -1;
                                            break;
                                        }
                                        switch (optionKind) {
                                            case 2:
                                                // MSS
                                                if (optionDataLength == 2) {
                                                    // An MSS option is used only when its length byte is
                                                    // 4; another length is skipped and mss keeps its
                                                    // previous value.
                                                    mss = ByteUtils.readUint16BE(buffer, optionIndex - optionDataLength);
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    if (mss < 0) {
                                        // bad options
                                        return;
                                    }
                                    // is the packet routable to tether device?
                                    switch (classifyAddress(tcp.link, source, dest)) {
                                            default:
                                                return;
                                            case 1:
                                                // segment for the tether device itself
                                                TcpPacketWriter.sendSegmentFlags(tcp.link, dest, source, destinationPort, sourcePort, sequence, ack, tcpFlags, length - headerLength);
                                                break;
                                            case 2:
                                                // Masking with 0x16 keeps SYN, RST and ACK, so only
                                                // a bare SYN matches: 0x02 gives 2, while a SYN-ACK
                                                // (0x12) gives 0x12.
                                                if ((tcpFlags & 0x16) == 2) {
                                                    // received TCP SYN
                                                    int threshold = left;
                                                    connection = 0;
                                                    // filter out closed connections
                                                    for (optionIndex = 0; optionIndex < tcp.count; ++optionIndex) {
                                                        if (!tcp.connections[optionIndex].isClosed()) {
                                                            tcp.connections[connection++] = tcp.connections[optionIndex];
                                                        } else if (optionIndex < left) {
                                                            --threshold;
                                                        }
                                                    }
                                                    tcp.count = connection;
                                                    // Clears the slots freed by compaction.
                                                    while (connection < optionIndex) {
                                                        // necessary for GC
                                                        tcp.connections[connection++] = null;
                                                    }
                                                    // create a new connection if maximum is not exceeded
                                                    if (tcp.count != 128) {
                                                        try {
                                                            // The next expected sequence number counts the SYN
                                                            // as 1, plus any payload, plus 1 when the FIN bit
                                                            // (0x01) is also set.
                                                            TcpConnection newConnection = new TcpConnection(tcp.link, tcp.timer, source, dest, sourcePort, destinationPort, sequence, sequence + 1 + (length - headerLength) + (tcpFlags & 1), mss);
                                                            // IOException may be thrown above
                                                            newConnection.start();
                                                            // The array is shifted only after start succeeds, so
                                                            // a failed start leaves it unchanged.
                                                            System.arraycopy(tcp.connections, threshold, tcp.connections, threshold + 1, tcp.count - threshold);
                                                            ++tcp.count;
                                                            tcp.connections[threshold] = newConnection;
                                                        } catch (IOException ignore) {
                                                        }
                                                    }
                                                } else if ((tcpFlags & 0x14) == 16) {
                                                    // resetting an unknown connection
                                                    TcpPacketWriter.sendSegment(tcp.link, dest, source, destinationPort, sourcePort, ack, 0, 4);
                                                }
                                                break;
                                    }
                                }
                            }
                        }
                    }
                } else if (protocol == 17) {
                    // UDP
                    UdpSession udp = udpRelay;
                    // Shorter than the 8-byte UDP header, the datagram is dropped.
                    if (length >= 8) {
                        int sourcePort = ByteUtils.readUint16BE(buffer, position + 0);
                        int destinationPort = ByteUtils.readUint16BE(buffer, position + 2);
                        // The UDP length field must equal the IP payload length exactly; padded or
                        // truncated datagrams are dropped.
                        if (ByteUtils.readUint16BE(buffer, position + 4) == length) {
                            position = position + 8;
                            length -= 8;
                            if (destinationPort == 53) {
                                // a DNS request (not stateful)
                                PassthruState state = udp.dnsRelay.state;
                                // 12 bytes is the DNS header; only regular unicast requests are
                                // queued.
                                if (length >= 12 && classifyAddress(state.owner, source, dest) == 2) {
                                    synchronized (state.buffers) {
                                        // Fixed ring of 32 slots; when it is full or closed, the
                                        // request is dropped.
                                        if (!state.closed && state.count < 32) {
                                            // The new request goes count slots behind head,
                                            // wrapping modulo 32: with head 3 and count 5 the slot
                                            // is -2, which becomes 30.
                                            int slot = state.head - state.count;
                                            ++state.count;
                                            if (slot < 0) {
                                                slot = slot + 32;
                                            }
                                            // copy DNS request
                                            state.sourceAddresses[slot] = source;
                                            state.destinationAddresses[slot] = dest;
                                            state.sourcePorts[slot] = sourcePort;
                                            state.destinationPorts[slot] = destinationPort;
                                            System.arraycopy(buffer, position, state.buffers[slot], 0, length);
                                            state.sizes[slot] = length;
                                            // Wakes one thread waiting on the buffers lock to
                                            // process the request.
                                            state.buffers.notify();
                                        }
                                    }
                                }
                            } else if (destinationPort == 67 && udp.dhcp != null) {
                                // a DHCP or BOOTP request
                                udp.dhcp.handlePacket(buffer, position, length);
                            } else {
                                // looking for a session
                                int left = 0;
                                int right = udp.count;
                                // Same key layout as for TCP, built from the ports already parsed.
                                int ports = sourcePort << 16 | destinationPort;
                                while (left < right) {
                                    int middle = (left + right) / 2;
                                    int compare = udp.forwarders[middle].compareKey(source, dest, ports);
                                    if (compare < 0) {
                                        left = middle + 1;
                                    } else if (compare == 0) {
                                        udp.forwarders[middle].send(buffer, position, length);
                                        return;
                                    } else {
                                        right = middle;
                                    }
                                }
                                // Only regular unicast can open a session; packets for the tether
                                // itself or for broadcast that match no session end here.
                                if (classifyAddress(udp.link, source, dest) != 2) {
                                    // session not found and cannot create a new session
                                    return;
                                }
                                // ask active sessions whether they can be closed
                                long current = SystemClock.uptimeMillis() - 7777L;
                                int kept = 0;
                                int index = 0;
                                int threshold = left;
                                for (; index < udp.count; ++index) {
                                    if (!udp.forwarders[index].closeIfIdle(current)) {
                                        udp.forwarders[kept++] = udp.forwarders[index];
                                    } else if (index < left) {
                                        --threshold;
                                    }
                                }
                                udp.count = kept;
                                while (kept < index) {
                                    // necessary for GC
                                    udp.forwarders[kept++] = null;
                                }
                                // create a new session if maximum is not exceeded
                                if (udp.count != 64) {
                                    try {
                                        UdpForwarder forwarder = new UdpForwarder(udp.link, source, dest, sourcePort, destinationPort);
                                        // IOException may be thrown above
                                        forwarder.start();
                                        System.arraycopy(udp.forwarders, threshold, udp.forwarders, threshold + 1, udp.count - threshold);
                                        ++udp.count;
                                        udp.forwarders[threshold] = forwarder;
                                        // The datagram that opened the session is sent only after
                                        // the session is in the array.
                                        forwarder.send(buffer, position, length);
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        }
                    }
                } else if (protocol == 1) {
                    // ICMPv4
                    IcmpRelay icmp = icmpRelay;
                    // Only ICMP addressed to the tether device itself is answered.
                    if (length >= 8 && classifyAddress(icmp.tether, source, dest) == 1) {
                        // received ICMP for tether device, only handling echo requests
                        byte type = buffer[(position + 0)];
                        // The checksum covers the whole ICMP message; a valid one sums to
                        // 0x0000FFFF.
                        if (calculateChecksum(0, buffer, position, length) == 0x0000FFFF) {
                            switch (type) {
                                case 8: {
                                    // ICMP echo request
                                    int identifier = ByteUtils.readUint16BE(buffer, position + 4);
                                    int sequence = ByteUtils.readUint16BE(buffer, position + 6);
                                    int dataPosition = position + 8;
                                    int dataLength = length - 8;
                                    int icmpPosition = icmp.tether.headerSize + 20;
                                    byte[] reply = icmp.tether.allocBuffer(icmpPosition + 8 + dataLength);
                                    // The reply's source is the address that was pinged, and its
                                    // destination is the sender.
                                    writeIpPacketHeader(reply, icmp.tether.headerSize, dataLength + 8, (byte) 1, dest, source);
                                    reply[(icmpPosition + 0)] = (byte) 0;
                                    reply[(icmpPosition + 1)] = (byte) 0;
                                    // The reply's type and code word is zero, so the sum is seeded
                                    // only with the identifier and the sequence, then the echoed
                                    // data is added.
                                    ByteUtils.writeUint16BE(reply, icmpPosition + 2, ~calculateChecksum(identifier + 0 + sequence, buffer, dataPosition, dataLength));
                                    ByteUtils.writeUint16BE(reply, icmpPosition + 4, identifier);
                                    ByteUtils.writeUint16BE(reply, icmpPosition + 6, sequence);
                                    System.arraycopy(buffer, dataPosition, reply, icmpPosition + 8, dataLength);
                                    icmp.tether.encapsulate(source, reply, icmpPosition + 8 + dataLength);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
}
