/*
 * Parses a license key of five hexadecimal groups separated by dashes and records whether it is
 * valid and when it expires. The last group must equal the low 16 bits of the sum of the first
 * four. The first, second and fourth groups are XORed with the third to recover a generation
 * timestamp and a byte each for trial days and revision. When trial days are nonzero, the expiry
 * date is the generation time plus that many days, compared with the clock once, at construction.
 */
package com.melletor.jurtle;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class LicenseKey {

    /**
     * Must not be null, because parseKey calls equalsIgnoreCase on it straight away.
     */
    public String key;
    public boolean valid;
    /**
     * hasExpiry, expired and expiryDate keep their defaults (false, false, null) unless a valid
     * key carries a nonzero trial-day count.
     */
    public boolean hasExpiry;
    public boolean expired;
    public Date expiryDate;
    public int trialDays;
    public int revision;

    
    public LicenseKey(String key) {
        this.key = key;
        parseKey();
    }

    
    private void parseKey() {
        int         keyA;
        int         keyB;
        int         keyC;
        int         keyD;
        int         keyE;
        String      token;
        
        // valid starts false and becomes true only after the checksum matches. Every early exit
        // and every caught exception leaves the key invalid.
        valid = false;
        
        // This one key string, compared case-insensitively, is rejected before any parsing.
        if (key.equalsIgnoreCase("c3c0-4e4e-c2c0-c2c1-978f")) {
            return;
        }
        
        try {
            // Groups after the fifth are ignored. Fewer than five groups throw
            // NoSuchElementException, and a group that is not hexadecimal throws
            // NumberFormatException; both are swallowed below.
            StringTokenizer  tokenizer = new StringTokenizer(key, "-");

            token = tokenizer.nextToken();
            keyA = Integer.parseInt(token, 16);
            
            token = tokenizer.nextToken();
            keyB = Integer.parseInt(token, 16);
            
            token = tokenizer.nextToken();
            keyC = Integer.parseInt(token, 16);
            
            token = tokenizer.nextToken();
            keyD = Integer.parseInt(token, 16);
            
            token = tokenizer.nextToken();
            keyE = Integer.parseInt(token, 16);
            
            // For example, 0001-0002-0003-0004 sums to 10, so the last group must be 000a. The
            // mask keeps only 16 bits of a larger sum.
            if (keyE == ((keyA + keyB + keyC + keyD) & 0xFFFF)) {
                long         generatedDate;
                
                valid = true;
                keyA ^= keyC;   // high bytes of date
                keyB ^= keyC;   // low bytes of date
                keyD ^= keyC;   // contains revision and trial days
                generatedDate = ((long) keyA << 32) + ((long) keyB << 16) + keyC;
                long result = generatedDate;
                Date         date = new Date(result);
                // For example, an unmasked fourth group of 0x0E03 gives trialDays 14 and revision
                // 3.
                trialDays = (keyD >> 8) & 0xFF;
                revision = keyD & 0xFF;
                if (trialDays != 0) {
                    hasExpiry = true;
                    // The long casts keep the day-to-millisecond product from overflowing int
                    // arithmetic.
                    generatedDate += (long)trialDays * 24L * 60L * 60L * 1000L;
                    expiryDate = new Date(generatedDate);
                    if (generatedDate < System.currentTimeMillis()) {
                        expired = true;
                    }
                }
            }
        }
        catch(NoSuchElementException e) {
        }
        catch(NumberFormatException e) {
        }
    }
}
