package bellator.device;

/** Holds the link used to answer ICMP packets received from the tether. */
final class EngineHolder {
    /**
     * Queue used to send ICMP replies.
     */
    final FrameQueue tether;

    EngineHolder(FrameQueue tether) {
        this.tether = tether;
    }
}
