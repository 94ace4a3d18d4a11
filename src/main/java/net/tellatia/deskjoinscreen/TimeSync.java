/*
 * Estimates clock skew and round-trip delay from one four-timestamp exchange, where the receiver
 * stamps a request's send and the reply's arrival, and the sender stamps its own receive and
 * transmit. invalidReason checks the timestamps first, and calculate returns a Sample only when
 * that check passes. Accumulator then keeps the lowest-delay Sample seen until a fixed number of
 * samples has been added.
 */
package net.tellatia.deskjoinscreen;

final class TimeSync {
    private TimeSync() {
    }

    /**
     * Returns null when invalidReason reports anything; for example origin 1000, sender receive
     * 5100, sender transmit 5200, response 1400 gives round trip 400 - 100 = 300 and skew (4100 +
     * -3800) / 2 = 150.
     */
    static Sample calculate(
            long receiverOriginMicros,
            long senderReceiveMicros,
            long senderTransmitMicros,
            long receiverResponseMicros
    ) {
        if (!invalidReason(
                receiverOriginMicros,
                senderReceiveMicros,
                senderTransmitMicros,
                receiverResponseMicros
        ).isEmpty()) {
            return null;
        }

        // Sender processing time is removed, so this is network time only; the earlier checks keep
        // it at zero or above.
        long roundTripMicros = (receiverResponseMicros - receiverOriginMicros)
                - (senderTransmitMicros - senderReceiveMicros);
        try {
            long forwardSkewMicros = Math.subtractExact(senderReceiveMicros, receiverOriginMicros);
            long reverseSkewMicros = Math.subtractExact(senderTransmitMicros, receiverResponseMicros);
            // Long division truncates toward zero, so an odd sum such as -3 yields -1 rather than
            // -2.
            long skewMicros = Math.addExact(forwardSkewMicros, reverseSkewMicros) / 2L;
            return new Sample(skewMicros, roundTripMicros);
        } catch (ArithmeticException exception) {
            return null;
        }
    }

    /**
     * Returns an empty string when every check passes, otherwise the label of the first failing
     * check in this order; calculate depends on the empty result meaning valid.
     */
    static String invalidReason(
            long receiverOriginMicros,
            long senderReceiveMicros,
            long senderTransmitMicros,
            long receiverResponseMicros
    ) {
        if (receiverOriginMicros < 0L) {
            return "negative-receiver-origin";
        }
        if (senderReceiveMicros < 0L) {
            return "negative-sender-receive";
        }
        if (senderTransmitMicros < senderReceiveMicros) {
            return "sender-transmit-before-receive";
        }
        if (receiverResponseMicros < receiverOriginMicros) {
            return "receiver-response-before-request";
        }
        if (senderTransmitMicros - senderReceiveMicros
                > receiverResponseMicros - receiverOriginMicros) {
            return "sender-processing-exceeds-round-trip";
        }
        try {
            long forwardSkewMicros = Math.subtractExact(senderReceiveMicros, receiverOriginMicros);
            long reverseSkewMicros = Math.subtractExact(senderTransmitMicros, receiverResponseMicros);
            Math.addExact(forwardSkewMicros, reverseSkewMicros);
            return "";
        } catch (ArithmeticException exception) {
            return "timestamp-overflow";
        }
    }

    static final class Sample {
        final long senderMinusReceiverMicros;
        final long roundTripMicros;

        Sample(long senderMinusReceiverMicros, long roundTripMicros) {
            this.senderMinusReceiverMicros = senderMinusReceiverMicros;
            this.roundTripMicros = roundTripMicros;
        }
    }

    /**
     * Collects Samples and keeps the one with the smallest round trip, on the basis that the
     * lowest-delay exchange gives the most reliable skew.
     */
    static final class Accumulator {
        private final int requiredSamples;
        private int sampleCount;
        private Sample bestSample;

        Accumulator(int requiredSamples) {
            // A zero or negative count becomes 0, which makes add always refuse and isComplete
            // always false.
            this.requiredSamples = Math.max(0, requiredSamples);
        }

        void reset() {
            sampleCount = 0;
            bestSample = null;
        }

        boolean add(Sample sample) {
            // Once the required count is reached, further samples are refused until reset is
            // called.
            if (sample == null || requiredSamples == 0 || isComplete()) {
                return false;
            }

            sampleCount++;
            // The strict comparison keeps the earlier sample when round trips tie.
            if (bestSample == null
                    || sample.roundTripMicros < bestSample.roundTripMicros) {
                bestSample = sample;
            }
            return true;
        }

        int sampleCount() {
            return sampleCount;
        }

        boolean isComplete() {
            return requiredSamples != 0 && sampleCount >= requiredSamples;
        }

        Sample bestSample() {
            return bestSample;
        }
    }
}
