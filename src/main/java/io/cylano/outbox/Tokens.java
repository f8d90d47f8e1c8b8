/*
 * Builds and reads the tokens two peers exchange, and tracks which sent messages still await
 * confirmation and which incoming sequences were already accepted. output queues a message under a
 * free index of mine, attaches the peer indexes collected in your (then resets them), and encodes
 * everything into one string. input decodes a token, records the peer's index, raises the edge and
 * prunes the duplicate filter, and accepts the token's sequence only once. When the token carries
 * a newer ticket sequence, input drops the confirmed queue entries and re-encodes every entry
 * still queued for resending. One counter, sequence, numbers tokens, ticket sets and edge probes
 * alike.
 */
package io.cylano.outbox;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Tokens
{
    public String identity;
    public Tickets mine;
    public Tickets your;
    /**
     * Shared counter for token sequences, ticket-set sequences and edge probes; it starts at 1 and
     * only grows.
     */
    public int sequence = 1;
    /**
     * Highest ticket sequence accepted from the peer; starting at 0 lets the first one, at least
     * 1, count as newer.
     */
    public int ticseq = 0;
    public class QueueEntry { public int sequence; public Object message; }
    /**
     * Unconfirmed outgoing messages, keyed by the ticket index they occupy in mine.
     */
    public Map<Integer, QueueEntry> queue = new HashMap<Integer, QueueEntry>();
    /**
     * Used as a set of accepted incoming sequences at or above edge; each key equals its value.
     */
    public Map<Integer,Integer> filter = new HashMap<Integer, Integer>();
    /**
     * Lowest incoming sequence still accepted; cleanSequenceFilter only ever raises it.
     */
    public int edge = 1;
    public int actualSent = 0;
    public int realReceived = 0;
    public int doubleReceived = 0;
    public int resendAppeals = 0;
    public int deniedByTicketSequence = 0;

    /**
     * 160 random bits written in base 32 give at most 32 digits; zeros pad them to the 32 that
     * decode reads.
     */
    public Tokens() { identity = String.format("%32s", new BigInteger(160, new SecureRandom()).toString(32)).replace(' ', '0'); mine = new Tickets(); your = new Tickets(); }

    public String getIdentity() { return identity; }

    public String encode(int edge, int tokseq, int ticseq, int index, Tickets tickets) 
    {
        // Layout: '0', 32 identity chars, then edge, tokseq, ticseq and index in hex, each closed
        // by 'g', then the ticket encoding; hex never contains 'g'. Example: edge 26 and tokseq 5
        // give "1ag5g".
        String ob = "0" + identity;
        ob += Integer.toHexString(edge) + "g";
        ob += Integer.toHexString(tokseq) + "g";
        ob += Integer.toHexString(ticseq) + "g";
        ob += Integer.toHexString(index) + "g";
        ob += tickets.encode();
        return ob;
    }

    public class DecodeResult { public String identity; public int edge, tokseq, ticseq, index; public Tickets tickets; }

    public DecodeResult decode(String token)
    {
        String identity = token.substring(1, 33);
        int g0 = 32;
        // The search starts at 33, past the identity, whose base-32 digits can themselves include
        // 'g'.
        int g1 = token.indexOf("g",g0 + 1);
        int g2 = token.indexOf("g",g1 + 1);
        int g3 = token.indexOf("g",g2 + 1);
        int g4 = token.indexOf("g",g3 + 1);
        int edge = Integer.parseInt(token.substring(g0+1, g1), 16);
        int tokseq = Integer.parseInt(token.substring(g1+1, g2), 16);
        int ticseq = Integer.parseInt(token.substring(g2+1, g3), 16);
        int index = Integer.parseInt(token.substring(g3+1, g4), 16);
        Tickets tickets = new Tickets();
        // Everything after the fourth 'g' belongs to the ticket set.
        tickets.decode(token.substring(g4+1));
        DecodeResult result = new DecodeResult();
        result.identity = identity;
        result.edge = edge;
        result.tokseq = tokseq;
        result.ticseq = ticseq;
        result.index = index;
        result.tickets = tickets;
        return result;
    }

    public int getNextSequence() { return sequence++; }

    /**
     * Returns the smallest queued sequence, or a freshly drawn one if none is smaller; each call
     * consumes a sequence. Example: counter 7, queued 3 and 5 gives 3 and leaves the counter at 8.
     */
    public int getEdgeSequence() 
    { 
        int edge = getNextSequence();
        for (QueueEntry entry : queue.values()) { if (entry.sequence < edge) edge = entry.sequence; }
        return edge;
    }
    
    public void addSequenceToFilter(int sequence) { filter.put(sequence, sequence); }
    
    /**
     * this.edge never falls, but the removal uses the argument, so only entries below the token's
     * edge are pruned.
     */
    public void cleanSequenceFilter(int edge) 
    { 
        if (this.edge < edge) this.edge = edge;      
        Iterator<Integer> filter_values = filter.values().iterator();
        while (filter_values.hasNext()) 
        {
            int sequence = filter_values.next(); 
            if (sequence < edge) filter_values.remove();
       } 
    }
    
    /**
     * A sequence below edge or already in the filter counts as a duplicate.
     */
    public boolean isSequenceRelevant(int sequence) { return edge <= sequence && !filter.containsKey(sequence); }
    
    public class QueueResult { public int index; public int sequence; } 

    /**
     * The entry stays under its index until a peer ticket set confirms that index. With every
     * index awaiting confirmation, it throws and queues nothing.
     */
    public QueueResult queueMessage(Object message) 
    {
        int sequence = getNextSequence();
        int index = mine.getFreeIndex();
        if (index < 0) throw new Util.OutboxException("Every ticket index awaits confirmation.");
        mine.setIndex(index);
        QueueEntry entry = new QueueEntry(); entry.sequence = sequence; entry.message = message;
        queue.put(index, entry);
        QueueResult result = new QueueResult();
        result.index = index;
        result.sequence = sequence;
        return result;
    }
    
    public void clearConfirmedMessages(Tickets tickets)  
    {
        Iterator<Integer> set_indexes = tickets.getSetIndexes().iterator();
        while (set_indexes.hasNext())
        {
            int index = set_indexes.next();
            if (queue.containsKey(index)) queue.remove(index);
        }
        mine.clearConfirmedIndexes(tickets);
    }

    public Map<Integer,QueueEntry> getQueuedMessages() { return queue; }

    public void registerYourIndex(int index) { your.setIndex(index); }
    
    public class TicketsResult { public Tickets tickets; public int sequence; }
    
    /**
     * Hands off the collected peer indexes and starts an empty set, so each index is acknowledged
     * in one ticket set; the set is stamped with a new sequence.
     */
    public TicketsResult getAndResetYourTickets()
    {
        Tickets tickets = your;
        your = new Tickets();
        int sequence = getNextSequence();
        TicketsResult result = new TicketsResult();
        result.tickets = tickets;
        result.sequence = sequence;
        return result;
    }
    
    /**
     * The edge is drawn before queueing. Example from counter 1 with an empty queue: edge 1,
     * tokseq 2, ticseq 3, counter ends at 4; the receiver sets edge 1 and accepts 2.
     */
    public String output(Object message)
    {
        int edge = getEdgeSequence();
        QueueResult result = queueMessage(message);
        TicketsResult your = getAndResetYourTickets();
        int index = result.index, tokseq = result.sequence;
        Tickets tickets = your.tickets;
        int ticseq = your.sequence;        
                
        actualSent++;
        return encode(edge, tokseq, ticseq, index, tickets);        
    }

    public class ResendResult { public String token; public Object message; }
    public class InputResult { public boolean ok; public List<ResendResult> resend;}
 
    public InputResult input(String token)
    {
        boolean ok = false;
        List resend = new ArrayList();
        
        DecodeResult decoded = decode(token);
        int edge = decoded.edge;
        int tokseq = decoded.tokseq;
        int ticseq = decoded.ticseq;
        int index = decoded.index;
        Tickets tickets = decoded.tickets;
        
        // Registered even for duplicates, so a repeated token is acknowledged again.
        registerYourIndex(index);
        // Runs before the relevance check, so the token's own edge already applies to its
        // sequence.
        cleanSequenceFilter(edge);

        if (isSequenceRelevant(tokseq))
        {
            addSequenceToFilter(tokseq);
            ok = true;
            realReceived++;
        }
        else doubleReceived++;
        
        // Stale or repeated ticket sets are ignored and only counted.
        if (this.ticseq < ticseq)
        {
            this.ticseq = ticseq;
            clearConfirmedMessages(tickets);
            tickets = null; // overwrite later with the tickets to send
            // Recomputed after clearing, so resends advertise the oldest sequence still
            // unconfirmed.
            edge = getEdgeSequence();
            Map<Integer,QueueEntry> queued = getQueuedMessages();
            Iterator<Integer> keys = queued.keySet().iterator();
            while (keys.hasNext())
            {
                int queuedIndex = keys.next();
                // Your tickets are taken and reset only when something is resent; every resend
                // token of this call shares that one set and its ticseq.
                if (tickets == null) 
                { 
                    TicketsResult your = getAndResetYourTickets(); 
                    tickets = your.tickets; 
                    ticseq = your.sequence; 
                }
                // Each resend reuses the entry's original sequence, so a receiver that already
                // accepted it counts a duplicate.
                tokseq = queued.get(queuedIndex).sequence;
                ResendResult resendResult = new ResendResult(); 
                resendResult.message = queued.get(queuedIndex).message;
                resendResult.token = encode(edge, tokseq, ticseq, queuedIndex, tickets);
                resend.add(resendResult);
                resendAppeals++;
            }
        }
        else deniedByTicketSequence++;
        
        InputResult result = new InputResult();
        result.ok = ok;
        result.resend = resend;
        return result;
    }
    
    public String dump()
    {
        String ob = "Sent: " + actualSent + "\n";
        ob += "Received: " + realReceived + "\n";
        ob += "Doubles: " + doubleReceived + "\n";
        ob += "Resents: " + resendAppeals + "\n";
        ob += "Ticket deny: " + deniedByTicketSequence + "\n";
        return ob;
    }
}
