/*
 * Static helpers for the client: unchecked exceptions for bad settings, Gson JSON, a URL-friendly
 * Base64 variant, hex HMAC-SHA1 and SHA-1, tag hashing, and a layered packet format. toPacket runs
 * encode ('2' plus Base64 JSON), then sign ('1', a 40-hex HMAC, the 32-char public key, a
 * millisecond timestamp, the body), then putMetaInfo ('0' plus a 4-letter length). fromPacket
 * reverses this through auth and decode, with the meta prefix already stripped. The remaining
 * helpers pick lengths and bodies out of raw HTTP responses, build a GET request, and validate
 * configuration values.
 */
package io.cylano.outbox;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

class Util
{
    /**
     * Unchecked base of every exception here, so one catch covers all of them.
     */
    public static class OutboxException extends RuntimeException 
    {
        public OutboxException(String message) { super(message); }
    }
    
    public static class BadlyFormedAPIKeyException extends OutboxException
    {
        public BadlyFormedAPIKeyException(String key) { super("API keys must be 32 characters long. Key: " + key + "."); }
    }
    
    public static class BadlyFormedTagException extends OutboxException
    {
        public BadlyFormedTagException(String tag) { super("Tags must be at least 2 characters long and start with a '#'. Tag: " + tag + "."); }        
    }
    
    public static class BadlyFormedUIDException extends OutboxException
    {
        public BadlyFormedUIDException(String uid) { super("UID must be 41 character long and start with a '~'. UID: " + uid + "."); }                
    }
    
    public static class BadlyFormedHostException extends OutboxException
    {
        public BadlyFormedHostException(String host) { super("Host must be an ip or internet address. Host: " + host + "."); }                
    }
    
    public static class BadlyFormedPortException extends OutboxException
    {
        public BadlyFormedPortException(Integer port) { super("Port must be between 1 and 65535. Port: " + port + "."); }                
    }
    
    public static class NullValueException extends OutboxException
    {
        public NullValueException(String message, Object value) { super(message + " Value: " + value + "."); }                
    }

    static final Gson GSON = new Gson();
    
    /**
     * Added to the current milliseconds so calls within the same millisecond still differ.
     */
    static int unique = 0;
    static long unique() { return (new Date()).getTime() + unique++; }
    static String JSONStringify(Object object) { return GSON.toJson(object); }
    static Object JSONParse(String json) { return GSON.fromJson(json, Object.class); }
    
    static String base64Encode(String bytes)
    {
        bytes = Base64.encodeToString(StringUtils.getBytesUtf8(bytes), Base64.NO_WRAP);
        // Swaps '+', '/' and '=' for '-', '_' and '.' so the result can sit in a URL path;
        // base64Decode reverses the swap.
        bytes = bytes.replace('+', '-').replace('/', '_').replace('=', '.');
        return bytes;
    }
    
    static String base64Decode(String bytes)
    {
        bytes = bytes.replace('-', '+').replace('_', '/').replace('.', '=');
        bytes = StringUtils.newStringUtf8(Base64.decode(bytes, Base64.NO_WRAP));
        return bytes;
    }
    
    static String HMACSHA1(String bytes, String key)
    {
        Mac mac;
		try 
        {
            mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            mac.init(secretKey);
            byte[] digest = mac.doFinal(bytes.getBytes ("UTF-8")); 
            // A 20-byte digest becomes 40 hex chars, which fills the hash slot that auth reads.
            return new String(Hex.encodeHex(digest));
		} 
        catch (Exception exception) { throw new RuntimeException(exception); }
	}

    static String SHA1(String bytes) 
    {
        try 
        {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] digest = messageDigest.digest(bytes.getBytes("UTF-8"));
            return new String(Hex.encodeHex(digest));
        }
        catch (Exception exception) { throw new RuntimeException(exception); }
    }
   
    /**
     * A string starting with '#' becomes '~' plus 40 hex chars, 41 in all, the form isUID accepts;
     * any other string, and null, is returned unchanged.
     */
    static String hashIfTag(String string, String key) { return string == null || string.indexOf('#') != 0 ? string : "~" + HMACSHA1(string, key); }
    
    /**
     * Yields '#' followed by the 40-hex SHA-1 of a 130-bit random number written in base 32.
     */
    static String createUniqueTag() { return "#" + Util.SHA1( new BigInteger(130, new SecureRandom()).toString(32)); }

    /**
     * Keeps the low 16 bits, one nibble per letter from 'a' to 'p'; example: 300 is 0x012C, giving
     * "abcm".
     */
    static String pack(long num) 
    {
        char[] chars = new char[4];
    
        chars[0] = (char)(((num & 0xf000) >> 12) + 'a');
        chars[1] = (char)(((num & 0x0f00) >>  8) + 'a');
        chars[2] = (char)(((num & 0x00f0) >>  4) + 'a');
        chars[3] = (char)((num & 0x000f) + 'a');
    
        return new String(chars);
    }
    
    /**
     * Reverses pack: "abcm" gives 0, 1, 2, 12, which is 300.
     */
    static long unpack(String str) 
    {
        int num = str.charAt(0) - 'a';    
        num <<= 4; num |= str.charAt(1) - 'a';
        num <<= 4; num |= str.charAt(2) - 'a';
        num <<= 4; num |= str.charAt(3) - 'a';
        return num;
    }

    static String encode(Object object) 
    {
        String bytes = Util.JSONStringify(object);
        bytes = base64Encode(bytes);
        return '2' + bytes;
    }

    static Object decode(String bytes) 
    {
        bytes = peekBody(bytes);
        bytes = base64Decode(bytes);
        return Util.JSONParse(bytes);
    }

    static String toPacket(Object object, String pblc, String prvt) 
    {
        String bytes = Util.encode(object);
        bytes = Util.sign(bytes, pblc, prvt);
        bytes = Util.putMetaInfo(bytes);
        return bytes;
    }

    static Object fromPacket(String bytes, String pblc, String prvt) { return Util.auth(bytes, pblc, prvt) ? Util.decode(bytes) : null; }

    static String peekHash(String bytes) { return 41 <= bytes.length() && bytes.charAt(0) == '1' ? bytes.substring(1,41) : null; }

    static String peekPublic(String bytes) { return 73 <= bytes.length() && bytes.charAt(0) == '1' ? bytes.substring(41,73) : null; }

    static String peekNonce(String bytes) { return 86 <= bytes.length() && bytes.charAt(0) == '1' ? bytes.substring(73,86) : null; }

    static String peekBody(String bytes) 
    {
        // Strips the 86-char signed header (hash, public key, 13 timestamp digits), then the '2'
        // that encode added.
        if (86 < bytes.length() && bytes.charAt(0) == '1' ) bytes = bytes.substring(86);
        if (1 < bytes.length() && bytes.charAt(0) == '2') bytes = bytes.substring(1);
        return bytes;
    }

    static String sign(String bytes, String pblc, String prvt) 
    {
        // Assumes a 13-digit millisecond timestamp, the width peekNonce reads between positions 73
        // and 86.
        bytes = pblc + (new Date()).getTime() + bytes;
        bytes = HMACSHA1(bytes, prvt) + bytes;
        return '1' + bytes;
    }

    /**
     * Recomputes the HMAC over everything after the hash, so the public key, timestamp and body
     * are all covered; the input must start at the '1', with the meta prefix removed.
     */
    static boolean auth(String bytes, String pblc, String prvt) 
    {
        if (bytes.length() < 73) return false;
        String hash = bytes.substring(1,41);
        String test = bytes.substring(41,73);
        bytes = bytes.substring(41);
        return pblc.equals(test) && hash.equals(HMACSHA1(bytes, prvt));
    }

    /**
     * The length counts only the signed part, not the 5 meta chars.
     */
    static String putMetaInfo(String bytes) { return '0' + pack(bytes.length()) + bytes; }

    static String stripMetaInfo(String bytes) { return bytes.substring(5); }

    /**
     * Returns -1 until the 5 meta chars have arrived.
     */
    static int getPacketLength(String bytes) { return 5 <= bytes.length() ? (int)unpack(bytes.substring(1,5)) : -1; }

    static String stripHeaders(String bytes) { return bytes.substring(bytes.indexOf("\r\n\r\n") + 4); }

    static int getContentLength(String bytes) 
    {
        bytes = bytes.toLowerCase();
        int start = bytes.indexOf("content-length:");
        int stop;
        // Lowercasing makes the header name case-insensitive; a value comes back only once its
        // line and the blank line ending the headers have arrived; 15 is the length of
        // "content-length:".
        if (-1 < start && -1 < (stop = bytes.indexOf("\r\n", start)) && -1 < bytes.indexOf("\r\n\r\n", start)) return Integer.parseInt(bytes.substring(start + 15, stop).trim());
        else return -1;
    }

    /**
     * Finds the zero-size chunk that ends a chunked body; -1 while it has not arrived.
     */
    static int getEndOfChunkedTransferEncoding(String bytes) { return bytes.indexOf("\r\n0\r\n\r\n"); }

    /**
     * Each pass reads a hex size line, takes that many chars after its CRLF, then trims the
     * remainder before the next size line.
     */
    static String decodeChunkedTransferEncoding(String str)
    {
        String res = "";
        while(str.trim().length() != 0)
        {
            int pos = str.indexOf("\r\n");
            int len = Integer.parseInt(str.substring(0, pos), 16);
            res += str.substring(pos + 2, pos + 2 + len);
            str = str.substring(pos + 2 + len);
            str = str.trim();
        }
        return res;
    }

    /**
     * Puts the signed packet, without the meta prefix, into the request path; the swapped Base64
     * alphabet keeps it path-friendly.
     */
    static String renderHTTPRequest(Object object, String pblc, String prvt, String host)
    {        
        String bytes = Util.encode(object);
        bytes = Util.sign(bytes, pblc, prvt);

        return "GET /packet/" + bytes + "?format=packet HTTP/1.1\r\n" +
            "Host: " + host + "\r\n\r\n";
    }

    static boolean isAPIkey(String key) { return key != null && 32 == key.length(); }
    
    /**
     * Requires at least 3 chars, '#' first.
     */
    static boolean isTag(String tag) { return tag != null && 2 < tag.length() && tag.indexOf('#') == 0; }

    static boolean isUID(String uid) { return uid != null && 41 == uid.length() && uid.indexOf('~') == 0; }
    
    static boolean isKeyword(String keyword)  { return "cloud".equals(keyword) || "rest".equals(keyword); }

    static boolean isHost(String host) { return host != null && 0 < host.length(); }
    
    static boolean isPort(Integer port) { return port != null && 1 <= port && port <= 65535; }
    
    static void exceptionIfBadAPIKey(String key) { if (!isAPIkey(key)) throw new BadlyFormedAPIKeyException(key); }

    static void exceptionIfBadTag(String tag) { if (!isTag(tag)) throw new BadlyFormedTagException(tag); }

    static void exceptionIfBadUID(String uid) { if (!isUID(uid)) throw new BadlyFormedUIDException(uid); }
    
    static void exceptionIfBadUIDOrKeyword(String string) { if (!isUID(string) && !isKeyword(string)) throw new OutboxException("Value must be either a UID or a keyword. Value: " + string + "."); }
    
    static void exceptionIfBadHost(String host) { if (!isHost(host)) throw new BadlyFormedHostException(host); }
    
    static void exceptionIfBadPort(Integer port) { if (!isPort(port)) throw new BadlyFormedPortException(port); }

    static void exceptionIfNullValue(Object value, String message) { if (value == null) throw new NullValueException(message, value); }
    
    /**
     * Checks run in this order and the first failure throws; every validator rejects null, so a
     * lookup that yields null fails.
     */
    static void exceptionIfBadOptions(Object options)
    {
        exceptionIfBadUID(DuckTest.get(String.class, options, "user", null));
        exceptionIfBadTag(DuckTest.get(String.class, options, "from", null));
        exceptionIfBadAPIKey(DuckTest.get(String.class, options, "pblc", null));
        exceptionIfBadAPIKey(DuckTest.get(String.class, options, "prvt", null));
        exceptionIfBadHost(DuckTest.get(String.class, options, "host", null));
        exceptionIfBadPort(DuckTest.get(Integer.class, options, "port", null));
    }
}
