package bellator.device;

/** Holds the link used to answer ICMP packets received from the tether. */
final class IcmpRelay {
    /**
     * Queue used to send ICMP replies.
     */
    final FrameQueue tether;

    /**
     * Replies always go out through this one queue, since the field is final.
     */
    IcmpRelay(FrameQueue tether) {
        this.tether = tether;
    }
}
