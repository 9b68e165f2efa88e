/*
 * Answers DHCP messages on one link from a single cached client configuration. handlePacket checks
 * the fixed BOOTP header and magic cookie and reads the options into an OptionTable, including
 * options overloaded into the file and sname fields. It then picks a reply by message type: an
 * offer or rapid-commit ack for a discover, an ack or nak for a request, or a silent cache clear
 * for a release. Reply options go into a second OptionTable, which is serialized behind a rebuilt
 * header and handed to UdpSession.sendUdp. The cache field is the only state kept between packets.
 */
package bellator.device;

import java.util.Arrays;

final class DhcpHandler
{
    /**
     * Compared with the client's option 60 (vendor class); an exact match adds a fixed option 43
     * to the reply. Set in the static block at the end.
     */
    private static final byte[] vendorClass;

    private final FrameQueue link;

    /**
     * The one client configuration served; a discover from another client replaces it, while a
     * request from another client is ignored as long as it is set.
     */
    private ConfigBlock cache;

    DhcpHandler(final FrameQueue link)
    {
        this.link = link;
    }

    /**
     * Returns the cached block only for the same client: the client identifiers must be equal, two
     * nulls counting as equal, and without an identifier the hardware address must match too. With
     * an identifier present, a changed hardware address still matches.
     */
    private ConfigBlock findCached(final long chaddr, final byte[] clientId)
    {
        final ConfigBlock candidate = this.cache;
        if (candidate == null
            || !Arrays.equals(clientId, candidate.clientId)
            || (clientId == null && chaddr != candidate.hardwareAddress))
        {
            return null;
        }

        return candidate;
    }

    final void handlePacket(
        final byte[] datagram, final int start, final int len)
    {
        // 44 bytes reach the start of sname and cover every header field read below; the option
        // area needs at least 240, checked further on.
        if (len < 44)
        {
            return;
        }

        // Offsets follow the BOOTP layout: op 0, htype 1, hlen 2, xid 4, flags 10, ciaddr 12,
        // giaddr 24, and the first six chaddr bytes at 28.
        final byte op = datagram[start + 0];
        final byte htype = datagram[start + 1];
        final byte hlen = datagram[start + 2];
        final int xid =
            ByteUtils.readInt32BE(datagram, start + 4);
        final int flags =
            ByteUtils.readUint16BE(datagram, start + 10);
        final int ciaddr = ByteUtils.readInt32BE(datagram, start + 12);
        final int giaddr = ByteUtils.readInt32BE(datagram, start + 24);
        final long chaddr =
            ByteUtils.readUint48BE(datagram, start + 28);

        // Only requests (op 1) with hardware type 1 and 6-byte hardware addresses are handled.
        if (op != 0x01 || htype != 0x01 || hlen != 6)
        {
            return;
        }

        final OptionTable options = new OptionTable();

        // Options follow the 236-byte fixed part and the 4-byte cookie, so len must be at least
        // 240.
        int pos = start + 236;
        int optEnd = start + len;
        if (optEnd - pos < 4)
        {
            return;
        }

        // Any RuntimeException here, including the IllegalArgumentException parse throws on
        // malformed or repeated options, drops the packet without a reply.
        try
        {
            // DHCP magic cookie
            if (ByteUtils.readInt32BE(datagram, pos)
                != 0x63825363)
            {
                return;
            }

            options.parse(datagram, pos + 4, optEnd);

            // Option overload: options continue in the file and/or sname fields
            final byte overload = options.getOverload();
            // Bit 1 puts options in the 128-byte file field (offsets 108 to 236) and bit 2 in the
            // 64-byte sname field (44 to 108). They merge into the same table, so list options add
            // on and repeats follow parse's rules.
            if ((overload & 1) != 0)
            {
                options.parse(datagram, pos - 128, pos);
            }

            if ((overload & 2) != 0)
            {
                options.parse(
                    datagram, (pos - 64) - 128, pos - 128);
            }
        }
        catch (final RuntimeException e)
        {
            return;
        }

        // Without option 53 (message type) the packet is ignored.
        if (!options.has(53))
        {
            return;
        }

        // Keeps the reply size between 576 and link.maxPayload.
        int maxMsgSize = options.getIntOr(57, 576);
        // Example: a client asking for 400 gets 576; one asking for 9000 on a link with maxPayload
        // 1500 gets 1500. The value sizes both the reply buffer and the serialize limit.
        if (maxMsgSize < 576)
        {
            maxMsgSize = 576;
        }

        if (maxMsgSize > link.maxPayload)
        {
            maxMsgSize = link.maxPayload;
        }

        // Option 61; null when absent, so findCached falls back to the hardware address.
        byte[] clientId = options.getBytes(61);

        final OptionTable resp = new OptionTable();

        final int newCiaddr;
        final int yiaddr;
        final int messageType;
        final int nextServer;
        // 1 is discover, 3 request and 7 release; any other type gets no reply. Each replying case
        // assigns all four finals above.
        switch (options.getMessageType())
        {
            case 1:
            {
                // A discover is always answered: a matching cached block is reused so the client
                // is offered the same address again, otherwise a new block replaces whatever was
                // cached.
                ConfigBlock offerCfg = findCached(chaddr, clientId);
                if (offerCfg == null)
                {
                    offerCfg = new ConfigBlock(chaddr, clientId, link.nameServers);
                    this.cache = offerCfg;
                }

                newCiaddr = 0;
                yiaddr = offerCfg.address;
                resp.putInt(54, link.localAddress);

                // Rapid commit (option 80) in the discover skips the offer; the reply is an ack
                // (5) carrying option 80 instead of an offer (2).
                if (options.hasRapidCommit())
                {
                    messageType = 5;
                    resp.setRapidCommit();
                }
                else
                {
                    messageType = 2;
                }

                offerCfg.writeTo(resp);

                nextServer = link.localAddress;
                break;
            }

            case 3:
            {
                // A request from a client other than the cached one is dropped; with nothing
                // cached a fresh block is built, so a client may start with a request.
                ConfigBlock reqCfg = findCached(chaddr, clientId);
                if (reqCfg == null)
                {
                    if (this.cache != null)
                    {
                        return;
                    }

                    reqCfg = new ConfigBlock(chaddr, clientId, link.nameServers);
                    this.cache = reqCfg;
                }

                // With a server identifier, it must name this server; otherwise the client chose
                // another server, the cached block is dropped and nothing is sent. ciaddr must
                // then be 0.
                if (options.has(54))
                {
                    if (options.getServerId() != link.localAddress)
                    {
                        this.cache = null;
                        return;
                    }

                    if (ciaddr != 0)
                    {
                        return;
                    }
                }
                else if (options.has(50) ? ciaddr != 0 : ciaddr == 0)
                {
                    // Reached without a server identifier when option 50 is present and ciaddr is
                    // set, or option 50 is absent and ciaddr is 0.
                    return;
                }

                if (ciaddr == 0)
                {
                    messageType =
                        options.getIntOr(50, 0) == reqCfg.address ? 5 : 6;
                }
                else
                {
                    messageType = ciaddr == reqCfg.address ? 5 : 6;
                }

                resp.putInt(54, link.localAddress);

                // An ack keeps ciaddr and carries the full configuration; a nak falls through with
                // every address 0 and only the server identifier.
                if (messageType == 5)
                {
                    newCiaddr = ciaddr;
                    yiaddr = reqCfg.address;
                    reqCfg.writeTo(resp);
                    nextServer = link.localAddress;
                    break;
                }

                newCiaddr = 0;
                yiaddr = 0;
                nextServer = 0;
                break;
            }

            case 7:
            {
                // A release clears the cache only when it names this server and comes from the
                // cached client; no reply is ever sent.
                final boolean releasedHere =
                    options.getIntOr(54, 0) == link.localAddress;

                if (releasedHere
                    && findCached(chaddr, clientId) != null)
                {
                    this.cache = null;
                }

                return;
            }

            default:
            {
                return;
            }
        }

        resp.setMessageType((byte) messageType);

        // Option 26 (interface MTU) is added only on links whose maxPayload differs from 1500.
        if (link.maxPayload != 1500)
        {
            resp.putInt(26, link.maxPayload);
        }

        // A null option 60 never equals vendorClass, so clients without one get neither option.
        if (Arrays.equals(vendorClass, options.getBytes(60)))
        {
            resp.putBytes(60, vendorClass);

            resp.putBytes(43, new byte[]
            { 0x03, 0x04, 0x00, 0x00, 0x00, 0x01 });
        }

        // The message starts after room for link.headerSize plus 0x14 and 8 bytes, the sizes of an
        // IPv4 header without options and a UDP header.
        int replyStart = link.headerSize + 0x14 + 8;
        final byte[] reply = link.allocBuffer(
            link.headerSize + maxMsgSize);

        // op 2 marks a reply; htype, hlen, xid and flags come from the request, while hops and
        // secs are written as 0.
        reply[replyStart + 0] = 2;
        reply[replyStart + 1] = htype;
        reply[replyStart + 2] = hlen;
        reply[replyStart + 3] = 0;

        ByteUtils.writeInt32BE(reply, replyStart + 4, xid);
        ByteUtils.writeUint16BE(reply, replyStart + 8, 0);
        ByteUtils.writeUint16BE(reply, replyStart + 10, flags);

        ByteUtils.writeInt32BE(reply, replyStart + 12, newCiaddr);
        ByteUtils.writeInt32BE(reply, replyStart + 16, yiaddr);
        ByteUtils.writeInt32BE(reply, replyStart + 20, nextServer);
        ByteUtils.writeInt32BE(reply, replyStart + 24, giaddr);
        // Only six chaddr bytes are written; the rest of that field, sname and file are not
        // written here.
        ByteUtils.writeUint48BE(reply, replyStart + 28, chaddr);

        // replyStart now sits at offset 236, where the cookie goes ahead of the options.
        replyStart += 236;
        ByteUtils.writeInt32BE(reply, replyStart, 0x63825363);

        // The limit keeps headers and options within headerSize + maxMsgSize; if the options do
        // not fit, the IllegalArgumentException from serialize is not caught here.
        optEnd = resp.serialize(
            reply, replyStart + 4, maxMsgSize + link.headerSize);
        int replyLength = optEnd - link.headerSize;

        // Example: serialize stopping at headerSize + 278 (28 header bytes, 240 fixed bytes, 10
        // option bytes) gives 278, rounded up to 280, then 252 bytes of DHCP payload.
        replyLength = replyLength + 3 & -4;
        replyLength -= 28;

        // Relayed replies go to the relay agent, others to the client or broadcast
        final int dstAddress;
        final int dstPort;
        if (giaddr != 0)
        {
            // Relay agents are answered on port 0x43 (67).
            dstAddress = giaddr;
            dstPort = 0x43;
        }
        else
        {
            // Naks, and replies to clients with no ciaddr yet, go to -1, all bits set, the limited
            // broadcast address; client replies use port 0x44 (68).
            dstAddress = messageType == 6
                || newCiaddr == 0 ? -1 : newCiaddr;
            dstPort = 0x44;
        }

        // The source port is always 0x43, the server port.
        UdpSession.sendUdp(link, reply, replyLength,
            link.localAddress, dstAddress, 0x43, dstPort);
    }

    static
    {
        vendorClass = new byte[]
        { 0x4D, 0x53, 0x46, 0x54, 0x20, 0x35, 0x2E, 0x30 };
    }
}
