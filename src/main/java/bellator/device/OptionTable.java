/*
 * Holds the DHCP options of one message, indexed by option code, and converts them between wire
 * form and typed values. parse walks code-length-value entries, looks each code up in opcodeTypes
 * and stores the value in the array for its kind, merging repeated list options and rejecting
 * malformed or disallowed repeats with IllegalArgumentException. The getters and put methods read
 * and set those arrays directly. serialize writes every present option in ascending code order,
 * then the end code 255. hasContent records presence for every kind and is the only storage for
 * flag options.
 */
package bellator.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class OptionTable
{
    /**
     * Encoding of each option: the low nibble is the value kind
     * (0 flag, 1 boolean, 2 byte, 3 16-bit, 4 32-bit, 5 32-bit pairs,
     * 6 string, 7 raw bytes), 0x10 marks a list, 0x20 allows an empty
     * list and -1 marks an unsupported option.
     */
    private static final byte[] opcodeTypes;

    /**
     * Raw byte values (kind 7) and merged byte lists, held as the parsed or given arrays.
     */
    private final byte[][] byteArrays = new byte[256][];

    /**
     * 16-bit and 32-bit lists; pairs are stored flat, entry n at 2n and 2n + 1.
     */
    private final int[][] intArrays = new int[256][];

    /**
     * Single byte values, such as the message type and overload bits.
     */
    private final byte[] singleBytes = new byte[256];

    /**
     * Booleans as 0 or 1, and single 16-bit (read unsigned) and 32-bit values.
     */
    private final int[] singleInts = new int[256];

    /**
     * String values, one char per wire byte, with a trailing zero removed.
     */
    private final String[] strings = new String[256];

    /**
     * Presence per code; getIntOr and getOverload use it to tell a stored 0 from an absent option.
     */
    private final boolean[] hasContent = new boolean[256];

    OptionTable()
    {}

    /**
     * Only the presence of option 80 is kept or read; it has no value.
     */
    final boolean hasRapidCommit()
    {
        return hasContent[80];
    }

    final void putInt(final int opcode, final int value)
    {
        singleInts[opcode] = value;
        hasContent[opcode] = true;
    }

    final boolean has(final int opcode)
    {
        return hasContent[opcode];
    }

    /**
     * 0 when option 53 is absent, since singleBytes starts zeroed.
     */
    final byte getMessageType()
    {
        return singleBytes[53];
    }

    final void setRapidCommit()
    {
        hasContent[80] = true;
    }

    /**
     * Returns the stored array itself, or null when absent; changes to it change the table.
     */
    final byte[] getBytes(final int opcode)
    {
        return byteArrays[opcode];
    }

    /**
     * Keeps the array by reference, without copying it.
     */
    final void putBytes(final int opcode, final byte[] array)
    {
        byteArrays[opcode] = array;
        hasContent[opcode] = true;
    }

    /**
     * Only meaningful for codes held in singleInts; for other present codes it returns 0 unless
     * putInt stored a value.
     */
    final int getIntOr(final int opcode, final int fallback)
    {
        return hasContent[opcode] ? singleInts[opcode] : fallback;
    }

    /**
     * 0 when absent, so no overload bit is set.
     */
    final byte getOverload()
    {
        return hasContent[52] ? singleBytes[52] : 0;
    }

    final void setMessageType(final byte value)
    {
        singleBytes[53] = value;
        hasContent[53] = true;
    }

    /**
     * For list kinds; serialize writes the array as 16-bit or 32-bit values by the code's kind.
     */
    final void putInts(final int opcode, final int[] array)
    {
        intArrays[opcode] = array;
        hasContent[opcode] = true;
    }

    /**
     * Writes code, length and the values big-endian, 2 or 4 bytes each, and returns the index
     * after them. The entry must fit before end, and the value bytes must fit the one-byte length.
     * Example: three 4-byte values at i = 10 give length 12, fill 12 to 23 and return 24.
     */
    private static int writeIntArray(
        final byte[] buffer, int i, final int end,
        final int opcode, final int[] values, final int elemSize)
    {
        final int totalLength = values.length * elemSize;
        if (totalLength > 255 || i + 2 + totalLength > end)
        {
            throw new IllegalArgumentException();
        }

        buffer[i++] = (byte) opcode;
        buffer[i++] = (byte) totalLength;

        // i jumps to the end first; dst then walks forward from the first value byte until it
        // reaches i.
        i += totalLength;
        for (int src = 0, dst = i - totalLength; i > dst; dst += elemSize, src++)
        {
            if (elemSize == 4)
            {
                ByteUtils.writeInt32BE(buffer, dst, values[src]);
            }
            else
            {
                ByteUtils.writeUint16BE(buffer, dst, values[src]);
            }
        }

        return i;
    }

    /**
     * Writes each present code from 1 to 254 as code, length, value from i, never at or past end,
     * then the end code 255, and returns the index after it. An unsupported code, an over-long
     * value or an option that does not fit throws IllegalArgumentException, leaving the buffer
     * partly written.
     */
    final int serialize(final byte[] buffer, int i, final int end)
    {
        for (int opcode = 0x01; opcode < 255; opcode++)
        {
            if (!hasContent[opcode])
            {
                continue;
            }

            // Codes marked -1 cannot be written.
            final byte typeFlags = opcodeTypes[opcode];
            if (typeFlags < 0)
            {
                throw new IllegalArgumentException();
            }

            final int type;
            final boolean scalar = (typeFlags & 0x10) == 0;
            type = typeFlags & 0x0F;
            switch (type)
            {
                // Flags go out as code and length 0, with no value bytes.
                case 0:
                {
                    if (i + 2 > end)
                    {
                        throw new IllegalArgumentException();
                    }

                    buffer[i++] = (byte) opcode;
                    buffer[i++] = 0;
                    break;
                }

                // Booleans go out as one byte: 1 for any nonzero stored int.
                case 1:
                {
                    if (i + 2 + 1 > end)
                    {
                        throw new IllegalArgumentException();
                    }

                    buffer[i++] = (byte) opcode;
                    buffer[i++] = 1;
                    buffer[i++] = singleInts[opcode] != 0 ? (byte) 1 : 0;
                    break;
                }

                case 2:
                {
                    // Only single bytes can be written; a byte-list code of this kind throws.
                    if (!scalar)
                    {
                        throw new IllegalArgumentException();
                    }

                    if (i + 2 + 1 > end)
                    {
                        throw new IllegalArgumentException();
                    }

                    buffer[i++] = (byte) opcode;
                    buffer[i++] = 1;
                    buffer[i++] = singleBytes[opcode];
                    break;
                }

                case 3:
                    // A single 16-bit value takes 4 bytes: code, length 2, value.
                    if (scalar)
                    {
                        if (i + 2 + 2 > end)
                        {
                            throw new IllegalArgumentException();
                        }

                        buffer[i++] = (byte) opcode;
                        buffer[i++] = 2;

                        ByteUtils.writeUint16BE(
                            buffer, i, singleInts[opcode]);
                        i += 2;
                    }
                    else
                    {
                        i = writeIntArray(buffer, i, end, opcode,
                            intArrays[opcode], 2);
                    }
                    break;

                // Pairs (kind 5) are always lists, held as two ints side by side, so they go out
                // as 32-bit values too.
                case 4:
                case 5:
                    // A single 32-bit value takes 6 bytes: code, length 4, value; lists and flat
                    // pair arrays go through writeIntArray with 4-byte elements.
                    if (scalar)
                    {
                        if (i + 2 + 4 > end)
                        {
                            throw new IllegalArgumentException();
                        }

                        buffer[i++] = (byte) opcode;
                        buffer[i++] = 4;

                        ByteUtils.writeInt32BE(
                            buffer, i, singleInts[opcode]);
                        i += 4;
                    }
                    else
                    {
                        i = writeIntArray(buffer, i, end, opcode,
                            intArrays[opcode], 4);
                    }
                    break;

                case 6:
                case 7:
                {
                    // Strings are encoded as ISO-8859-1, one byte per char, the reverse of how
                    // parse decoded them.
                    final byte[] data = type == 6
                        ? strings[opcode].getBytes(StandardCharsets.ISO_8859_1)
                        : byteArrays[opcode];

                    final int dataLen = data.length;
                    // Values over 255 bytes cannot be expressed in the one-byte length.
                    if (dataLen > 255 || i + 2 + dataLen > end)
                    {
                        throw new IllegalArgumentException();
                    }

                    buffer[i++] = (byte) opcode;
                    buffer[i++] = (byte) dataLen;

                    System.arraycopy(data, 0, buffer, i, dataLen);
                    i += dataLen;
                    break;
                }
            }
        }

        // The end code needs one more byte, so options that fill the buffer exactly still throw.
        if (i >= end)
        {
            throw new IllegalArgumentException();
        }

        buffer[i++] = (byte) 255;

        return i;
    }

    /**
     * Adds data[i..j) to the byte list for this code after bytes from earlier occurrences,
     * skipping any value already kept, even one added earlier in this call. The array is sized for
     * the worst case, then trimmed to what was kept. Example: existing {1, 3} and new bytes {3, 6,
     * 1, 6} give {1, 3, 6}.
     */
    private void appendBytes(final byte[] data, int i, final int j, final int opcode)
    {
        final int existingLen;
        final byte[] existing = byteArrays[opcode];

        final byte[] merged;
        if (existing == null)
        {
            existingLen = 0;

            merged = new byte[j - i];
        }
        else
        {
            existingLen = existing.length;

            merged = new byte[(j - i) + existingLen];

            System.arraycopy(existing, 0, merged, 0, existingLen);
        }

        // Duplicate values are skipped
        int pos = existingLen;
        for (int k = i; k < j; k++)
        {
            final byte value = data[k];

            // Scans kept values backwards; reaching -1 means the value is new.
            int l = pos;
            while (true)
            {
                if (--l < 0)
                {
                    merged[pos++] = value;
                    break;
                }
                else if (merged[l] == value)
                {
                    break;
                }
            }
        }

        byteArrays[opcode] = Arrays.copyOf(merged, pos);
        hasContent[opcode] = true;
    }

    /**
     * Adds count big-endian values of elemSize bytes (2-byte ones read unsigned) from data[i..j)
     * after earlier ones; parse makes j - i equal count * elemSize. A repeated value throws,
     * within this entry or against an earlier one: existing {10} plus {20, 10} throws on the 10.
     * The table changes only after the loop, so a throw leaves it as it was.
     */
    private void appendIntArray(
        final byte[] data, int i, final int j, final int opcode, final int count,
        final int elemSize)
    {
        final int[] existing = intArrays[opcode];
        final int existingLen;
        final int[] merged;
        if (existing == null)
        {
            existingLen = 0;
            merged = new int[count];
        }
        else
        {
            existingLen = existing.length;
            merged = new int[existingLen + count];
            System.arraycopy(existing, 0, merged, 0, existingLen);
        }

        int pos = existingLen;
        for (; i < j; i += elemSize, pos++)
        {
            final int value;
            if (elemSize == 4)
            {
                value = ByteUtils.readInt32BE(data, i);
            }
            else
            {
                value = ByteUtils.readUint16BE(data, i);
            }

            int k = pos;
            while (true)
            {
                if (--k < 0)
                {
                    merged[pos] = value;
                    break;
                }
                else if (merged[k] == value)
                {
                    throw new IllegalArgumentException();
                }
            }
        }

        intArrays[opcode] = merged;
        hasContent[opcode] = true;
    }

    /**
     * Adds count pairs of big-endian 32-bit values, 8 bytes each, stored flat after earlier ones.
     * A pair equal to any kept pair throws; pairs sharing only one half are both kept.
     */
    private void appendIntPairs(
        final byte[] data, int i, final int j, final int opcode,
        final int count)
    {
        final int existingLen;
        final int[] existing = intArrays[opcode];

        final int[] merged;
        if (existing == null)
        {
            existingLen = 0;
            merged = new int[(count * 2)];
        }
        else
        {
            existingLen = existing.length;

            merged = new int[(count * 2) + existingLen];

            System.arraycopy(existing, 0, merged, 0, existingLen);
        }

        int pos = existingLen;
        for (; i < j; pos += 2, i += 4)
        {
            final int entry = ByteUtils.readInt32BE(data, i);

            // The loop step adds the other 4, so each pass consumes 8 bytes.
            i += 4;
            final int entryPrefix = ByteUtils.readInt32BE(data, i);

            int k = pos;
            while (true)
            {
                // k moves by 2, so only whole pairs are compared.
                if ((k -= 2) < 0)
                {
                    merged[pos] = entry;
                    merged[pos + 1] = entryPrefix;
                    break;
                }
                else if (merged[k] == entry
                        && merged[k + 1] == entryPrefix)
                {
                    throw new IllegalArgumentException();
                }
            }
        }

        intArrays[opcode] = merged;
        hasContent[opcode] = true;
    }

    /**
     * Reads code-length-value entries from data[i..j) into the table; further calls on other bytes
     * of the same message merge into it. Code 0 is a one-byte pad, 255 stops, and a missing length
     * byte or a value running past j throws IllegalArgumentException. Codes past the table's end
     * or marked -1 are skipped whole.
     */
    final void parse(final byte[] data, int i, final int j)
    {
        int nextOpcode;
        for ( ; i < j; i = nextOpcode)
        {
            nextOpcode = i + 1;
            final int opcode = data[i] & 0xFF;
            // Pad and end codes have no length byte, so the next entry is one byte on.
            if (opcode <= 0 || opcode >= 255)
            {
                if (opcode == 255)
                {
                    break;
                }

                continue;
            }

            i = nextOpcode;
            if (i >= j)
            {
                throw new IllegalArgumentException();
            }

            nextOpcode = i + 1;
            final int dataLen = data[i] & 0xFF;
            final int valuePos = nextOpcode;

            // Example: a code at 10 with length 4 has its value at 12 to 15 and the next entry at
            // 16; with j = 14 it throws.
            i = valuePos + dataLen;
            if (i > j)
            {
                throw new IllegalArgumentException();
            }

            // From here every path, skipped or stored, resumes after this value.
            nextOpcode = i;

            if (opcode >= opcodeTypes.length)
            {
                continue;
            }

            final byte typeFlags = opcodeTypes[opcode];
            if (typeFlags < 0)
            {
                continue;
            }

            final boolean scalar = (typeFlags & 0x10) == 0;
            // An empty list is skipped when its code carries 0x20 and throws otherwise.
            if (!scalar && dataLen == 0)
            {
                if ((typeFlags & 0x20) == 0)
                {
                    throw new IllegalArgumentException();
                }

                continue;
            }

            int pos;
            switch (typeFlags & 0x0F)
            {
                case 0:
                    // A flag must have length 0 and appear only once.
                    if (!scalar || dataLen != 0
                            || hasContent[opcode])
                    {
                        throw new IllegalArgumentException();
                    }

                    hasContent[opcode] = true;
                    break;

                case 1:
                    // A boolean must be one byte and appear once; any nonzero byte is stored as 1.
                    if (!scalar || dataLen != 1
                            || hasContent[opcode])
                    {
                        throw new IllegalArgumentException();
                    }

                    singleInts[opcode] =
                        data[valuePos] != 0 ? 1 : 0;
                    hasContent[opcode] = true;
                    break;

                case 2:
                    // A single byte needs length 1; a repeat overwrites the earlier value instead
                    // of throwing.
                    if (scalar)
                    {
                        if (dataLen != 1)
                        {
                            throw new IllegalArgumentException();
                        }

                        singleBytes[opcode] = data[valuePos];
                        hasContent[opcode] = true;
                    }
                    else
                    {
                        appendBytes(data, valuePos, i, opcode);
                    }
                    break;

                case 3:
                    if (scalar)
                    {
                        // A single 16-bit value needs exactly 2 bytes and may appear once; a list
                        // needs an even length and holds dataLen / 2 values.
                        if (dataLen != 2
                                || hasContent[opcode])
                        {
                            throw new IllegalArgumentException();
                        }

                        singleInts[opcode] = ByteUtils.readUint16BE(data, valuePos);
                        hasContent[opcode] = true;
                    }
                    else
                    {
                        if ((dataLen & 1) != 0)
                        {
                            throw new IllegalArgumentException();
                        }

                        appendIntArray(data, valuePos, i, opcode,
                            dataLen >> 1, 2);
                    }
                    break;

                case 4:
                    if (scalar)
                    {
                        // A single 32-bit value needs exactly 4 bytes and may appear once; a list
                        // needs a length divisible by 4, so length 12 holds three values.
                        if (dataLen != 4
                                || hasContent[opcode])
                        {
                            throw new IllegalArgumentException();
                        }

                        singleInts[opcode] = ByteUtils.readInt32BE(data, valuePos);
                        hasContent[opcode] = true;
                    }
                    else
                    {
                        if ((dataLen & 3) != 0)
                        {
                            throw new IllegalArgumentException();
                        }

                        appendIntArray(data, valuePos, i, opcode,
                            dataLen >> 2, 4);
                    }
                    break;

                case 5:
                    // Pairs must be lists with a length divisible by 8; length 16 holds two pairs.
                    if (scalar || (dataLen & 7) != 0)
                    {
                        throw new IllegalArgumentException();
                    }

                    appendIntPairs(data, valuePos, i, opcode,
                        dataLen >> 3);
                    break;

                case 6:
                    // The first occurrence of a string wins; later ones are skipped, not merged.
                    if (hasContent[opcode])
                    {
                        continue;
                    }

                    // An empty value throws, but a single zero byte passes and stores an empty
                    // string.
                    if (dataLen == 0)
                    {
                        throw new IllegalArgumentException();
                    }

                    // A zero byte is only allowed as the last one
                    final StringBuilder sb = new StringBuilder(i - valuePos);
                    // Each byte becomes the char of the same value. Example: bytes a, b, 0 give
                    // "ab", while a, 0, b throw.
                    pos = valuePos;
                    while (pos < i)
                    {
                        final int asciiChar = data[pos++] & 0xFF;
                        if (asciiChar != 0)
                        {
                            sb.append((char) asciiChar);
                        }
                        else
                        {
                            if (pos != i)
                            {
                                throw new IllegalArgumentException();
                            }
                        }
                    }

                    strings[opcode] = sb.toString();
                    hasContent[opcode] = true;
                    break;

                case 7:
                    // Raw values must be non-empty and appear once; they are copied out of data,
                    // so later changes to the datagram do not reach them.
                    if (dataLen == 0
                            || hasContent[opcode])
                    {
                        throw new IllegalArgumentException();
                    }

                    final byte[] optData = new byte[dataLen];

                    System.arraycopy(data, valuePos, optData, 0, dataLen);
                    byteArrays[opcode] = optData;
                    hasContent[opcode] = true;
                    break;
            }
        }
    }

    /**
     * 0 when option 54 is absent; callers check has(54) first.
     */
    final int getServerId()
    {
        return singleInts[54];
    }

    static
    {
        // Indexed by option code; parse skips codes at or past its length just as it skips -1
        // entries.
        opcodeTypes = new byte[]
        {
            -1, 0x04, 0x04, 0x14, 0x14, 0x14, 0x14, 0x14,
            0x14, 0x14, 0x14, 0x14, 0x06, 0x03, 0x06, 0x06,
            0x04, 0x06, 0x06, 0x01, 0x01, 0x15, 0x03, 0x02,
            0x04, 0x13, 0x03, 0x01, 0x04, 0x01, 0x01, 0x01,
            0x04, 0x15, 0x01, 0x04, 0x01, 0x02, 0x04, 0x01,
            0x06, 0x14, 0x14, 0x07, 0x14, 0x14, 0x02, 0x06,
            0x14, 0x14, 0x04, 0x04, 0x02, 0x02, 0x04, 0x12,
            0x06, 0x03, 0x04, 0x04, 0x07, 0x07, -1, -1,
            0x06, 0x14, 0x06, 0x06, 0x34, 0x14, 0x14, 0x14,
            0x14, 0x14, 0x14, 0x14, 0x14, -1, -1, -1,
            0x00, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 0x01, -1, 0x04, -1,
            -1, 0x08
        };
    }
}
