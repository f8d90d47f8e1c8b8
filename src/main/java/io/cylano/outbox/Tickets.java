/*
 * Bit set of numbered slots packed into bytes, with byte 0 holding a cursor for where the next
 * free-slot search starts. Slot n lives at bit n+8, so every index method shifts by 8 to skip the
 * cursor. encode and decode carry the whole array as hex, cursor included.
 */
package io.cylano.outbox;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

class Tickets {
    public byte[] ticket;

    public Tickets() {
        this(64);
    }

    public Tickets(int size) {
        // Rounds size up to whole bytes and adds the cursor byte. The default 64 becomes 65, then
        // 65/8+1 = 9 bytes and 64 slots; size 9 becomes 17, then 3 bytes and 16 slots.
        size += 8 - (size - 1) % 8;
        ticket = new byte[size/8 + 1];
    }

    /**
     * Two hex digits a byte, cursor byte included; hex has no 'g', so it can follow a token.
     */
    public String encode() {
        return Hex.encodeHexString(ticket);
    }

    public void decode(String base) {
        ticket = new byte[base.length() / 2];
        for (int i = 0; i < ticket.length; i++) {
            ticket[i] = (byte) Integer.parseInt(base.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public void setIndex(int index) {
        index += 8;
        ticket[index>>3] |= 1<<(index & 7);
    }

    public void clearIndex(int index) {
        index += 8;
        ticket[index>>3] &= ~(1<<(index & 7));
    }

    /**
     * Searches round-robin from the cursor for the first clear slot and stores index+1 as the new
     * cursor, without setting the bit. Example: with cursor 0 and slots 0 and 1 set, it returns 2
     * and leaves cursor 3. When every slot is set it returns -1.
     */
    public int getFreeIndex() {
        int length = (ticket.length - 1) * 8;
        for (int j=0; j < length; j++) {
            int i = 8+((j + ticket[0]) % length);
            int index;
            if (0!=(1 & (~(ticket[i>>3] >> (i & 7))))) {
                index = (8 * (i >> 3)) + (i & 7) - 8;
                ticket[0] = (byte)(index+1);
                return index;
            }
        }
        return -1;
    }

    public List<Integer> getSetIndexes() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i=8; i<ticket.length*8; i++) {
            if (0!=(1&(ticket[i>>3]>>(i & 7)))) {
                indexes.add(8*(i>>3)+(i&7)-8);
            }
        }
        return indexes;
    }

    /**
     * Clears here each slot that is set in the given tickets, starting at bit 8 so the cursor byte
     * is kept.
     */
    public void clearConfirmedIndexes(Tickets tickets) {
        for (int i=8; i<tickets.ticket.length*8; i++) {
            if (0!=(1&(tickets.ticket[i>>3]>>(i & 7)))) {
                ticket[i >> 3] &= ~(1 << (i & 7));
            }
        }
    }

    public String dump() {
        return dump(99);
    }

    /**
     * One line per data byte, most significant bit first, so slot 0 is the last character of the
     * first line; byte 0 is skipped.
     */
    public String dump(int n) {
        String dump = "";
        for (int i=1; i<Math.min(n+1, ticket.length); i++) {
            String bin = Integer.toBinaryString(ticket[i]);
            if (8 < bin.length()) {
                bin = bin.substring(bin.length() - 8);
            }
            dump += String.format("%8s", bin) + "\n";
        }
        return dump.replace(' ', '0');
    }
}
